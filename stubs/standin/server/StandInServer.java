/*
 * Stand-in for the Maynstall server the bundle talks to, which can't be had here. Written from the
 * requests the bundle builds and the replies its readers parse.
 */
package standin.server;

import static org.eclipse.maynstall.common.util.MaynstallElements.createElement;
import static org.eclipse.maynstall.common.util.MaynstallElements.encodeText;
import static org.eclipse.maynstall.common.util.MaynstallElements.extractText;
import static org.eclipse.maynstall.common.util.MaynstallElements.findChildren;
import static org.eclipse.maynstall.common.util.MaynstallElements.findFirstChild;
import static org.eclipse.maynstall.common.util.MaynstallElements.getElementAsString;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HexFormat;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small server on localhost that answers the bundle's actions from a data folder, whose files
 * are its whole state (blueprints/&lt;id&gt;.xml, catalogs/&lt;realmId&gt;.xml, users/&lt;id&gt;.xml,
 * userProperties/&lt;id&gt;.xml; it writes reports/&lt;n&gt;.xml and profileEntries/&lt;rmb&gt;.xml).
 * Requests are handled one at a time.
 * <p>
 * Wire format: the client POSTs (any path) its request data element, named "request", with the
 * attribute action="&lt;action&gt;" added and a first child
 * &lt;session&gt;&lt;value key="k"&gt;text&lt;/value&gt;...&lt;/session&gt;. The server takes both off again and
 * answers with status 200 and either &lt;response ...&gt; (the response data; a &lt;session&gt; child in
 * it holds values for the client's session) or &lt;error message="text"/&gt; when it refuses the
 * action. A request it can't read gets status 500.
 */
public class StandInServer {
	private final File data;
	private final HttpServer http;
	private final KeyPair keys;

	/**
	 * Starts serving dataDirectory on localhost; port 0 takes a free port.
	 */
	public static StandInServer start(File dataDirectory, int port) throws IOException {
		return new StandInServer(dataDirectory, port);
	}

	private StandInServer(File data, int port) throws IOException {
		this.data = data;
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keys = generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getURL() {
		return "http://localhost:" + getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	/**
	 * args: dataDir [port]
	 */
	public static void main(String[] args) throws IOException {
		StandInServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("Stand-in server for " + new File(args[0]).getAbsolutePath() + " at " + server.getURL());
	}

	/** A refused action; the message goes to the client. */
	private static class Refused extends Exception {
		private static final long serialVersionUID = 1L;

		Refused(String message) {
			super(message);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			String action = request.getAttribute("action");
			request.removeAttribute("action");
			Element session = findFirstChild(request, "session");
			if (session != null)
				request.removeChild(session);
			Element reply;
			try {
				reply = answer(action, request);
			} catch (Refused e) {
				reply = newElement("error");
				reply.setAttribute("message", e.getMessage());
			}
			body = getElementAsString(reply).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private Element answer(String action, Element request) throws Exception {
		switch (action) {
		case "retrieveBlueprintDefinition":
			return retrieveBlueprintDefinition(request);
		case "duplicateBlueprint":
			return duplicateBlueprint(request);
		case "getCatalog":
			return getCatalog(request);
		case "aboutMe":
			return stored("users", request.getAttribute("id"), "Unknown user ");
		case "getUserProperties":
			return getUserProperties(request);
		case "getPublicKey":
			return getPublicKey();
		case "loginAnonymously":
			return loginAnonymously(request);
		case "recordProfileEntry":
			return recordProfileEntry(request);
		case "reportError":
			write(request, file("reports", String.valueOf(nextNumber("reports", ""))));
			return newResponse();
		default:
			throw new Refused("Unknown action " + action);
		}
	}

	/**
	 * The stored snapshot. A sync's operations are applied to its SHARED and PERSONAL scopes,
	 * removals first, which raises the changed scopes' and the blueprint's revisions. Without
	 * operations, and with the client's scope revisions all current, the answer is update="false".
	 */
	private Element retrieveBlueprintDefinition(Element request) throws Exception {
		String id = request.getAttribute("blueprint_id");
		// rb-<sid>-<represented>: the realm blueprint rb-<sid> answers for it
		if (!file("blueprints", id).isFile() && id.startsWith("rb-") && id.lastIndexOf('-') > 3)
			id = id.substring(0, id.lastIndexOf('-'));
		Element blueprint = stored("blueprints", id, "Unknown blueprint ");
		boolean sentOperations = false, current = true, changed = false;
		for (Element sent : findChildren(request, "scope")) {
			String name = sent.getAttribute("name");
			Element scope = scope(blueprint, name);
			current &= revision(sent) == revision(scope);
			boolean scopeChanged = false;
			for (String type : new String[] { "remove", "add" }) {
				for (Element operation : findChildren(sent, "operation")) {
					if (!type.equals(operation.getAttribute("type")))
						continue;
					for (Element requirement : findChildren(operation, "requirement")) {
						sentOperations = true;
						if (!"SHARED".equals(name) && !"PERSONAL".equals(name))
							continue;
						Element match = find(scope, requirement);
						if ("remove".equals(type) && match != null) {
							scope.removeChild(match);
							scopeChanged = true;
						} else if ("add".equals(type) && match == null) {
							scope.appendChild(scope.getOwnerDocument().importNode(requirement, true));
							scopeChanged = true;
						}
					}
				}
			}
			if (scopeChanged)
				scope.setAttribute("revision", String.valueOf(Math.max(revision(scope), 0) + 1));
			changed |= scopeChanged;
		}
		if (changed) {
			blueprint.setAttribute("revision", String.valueOf(Math.max(revision(blueprint), 0) + 1));
			write(blueprint, file("blueprints", id));
		}
		File catalog = file("catalogs", blueprint.getAttribute("realmID"));
		if (catalog.isFile())
			blueprint.setAttribute("cataloguid", read(catalog).getAttribute("uid"));
		if (sentOperations || !current || findChildren(request, "scope").isEmpty())
			return blueprint;
		Element reply = newResponse();
		reply.setAttribute("update", "false");
		reply.setAttribute("cataloguid", blueprint.getAttribute("cataloguid"));
		return reply;
	}

	/** The named scope of a stored blueprint, added when it has none. */
	private static Element scope(Element blueprint, String name) {
		for (Element scope : findChildren(blueprint, "scope")) {
			if (name.equals(scope.getAttribute("name")))
				return scope;
		}
		Element scope = createElement(blueprint, "scope");
		scope.setAttribute("name", name);
		return scope;
	}

	/** The revision attribute; -1 when missing or not a number. */
	private static long revision(Element e) {
		try {
			return Long.parseLong(e.getAttribute("revision"));
		} catch (NumberFormatException x) {
			return -1;
		}
	}

	/**
	 * The stored requirement that the sent one serialises: every stored attribute (the class
	 * included) has the same value in the sent one, which may add the defaults the client writes,
	 * and the child elements and text are the same.
	 */
	private static Element find(Element scope, Element sent) {
		candidates: for (Element stored : findChildren(scope, "requirement")) {
			NamedNodeMap attributes = stored.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Node attribute = attributes.item(i);
				if (!sent.hasAttribute(attribute.getNodeName()) || !attribute.getNodeValue().equals(sent.getAttribute(attribute.getNodeName())))
					continue candidates;
			}
			if (content(stored).equals(content(sent)))
				return stored;
		}
		return null;
	}

	/** The children of e as text, with sorted attributes and trimmed text. */
	private static String content(Element e) {
		StringBuilder b = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Text) {
				b.append(n.getNodeValue().trim());
			} else if (n instanceof Element) {
				TreeMap<String, String> attributes = new TreeMap<String, String>();
				for (int i = 0; i < n.getAttributes().getLength(); i++)
					attributes.put(n.getAttributes().item(i).getNodeName(), n.getAttributes().item(i).getNodeValue());
				b.append('<').append(n.getNodeName()).append(attributes).append(content((Element) n)).append('>');
			}
		}
		return b.toString();
	}

	/**
	 * Stores a copy of blueprint rmb-&lt;blueprint&gt; as rmb-&lt;n&gt;, n one above the highest rmb
	 * number, titled name when one is sent.
	 */
	private Element duplicateBlueprint(Element request) throws Exception {
		Element copy = stored("blueprints", "rmb-" + request.getAttribute("blueprint"), "Unknown blueprint ");
		int n = nextNumber("blueprints", "rmb-");
		copy.setAttribute("id", "rmb-" + n);
		for (Element represented : findChildren(copy, "representedID"))
			copy.removeChild(represented);
		if (request.hasAttribute("name")) {
			for (Element scope : findChildren(copy, "scope")) {
				for (Element requirement : findChildren(scope, "requirement")) {
					if ("ClientBlueprintBranding".equals(requirement.getAttribute("class")))
						requirement.setAttribute("title", request.getAttribute("name"));
				}
			}
		}
		write(copy, file("blueprints", "rmb-" + n));
		Element reply = newResponse();
		reply.setAttribute("blueprint", String.valueOf(n));
		return reply;
	}

	private Element getCatalog(Element request) throws Exception {
		Element catalog = stored("catalogs", request.getAttribute("realm_id"), "Unknown realm ");
		if (!catalog.getAttribute("uid").equals(request.getAttribute("uid")))
			return catalog;
		Element reply = newResponse();
		reply.setAttribute("uid", catalog.getAttribute("uid"));
		reply.setAttribute("message", "You already have the latest catalog");
		return reply;
	}

	/**
	 * The stored properties after taking off the sent &lt;remove&gt; keys and setting the sent
	 * &lt;add&gt; ones.
	 */
	private Element getUserProperties(Element request) throws Exception {
		File file = file("userProperties", request.getAttribute("userId"));
		Element reply = file.isFile() ? read(file) : newResponse();
		Element properties = findFirstChild(reply, "userProperties");
		if (properties == null)
			properties = createElement(reply, "userProperties");
		boolean changed = false;
		for (String type : new String[] { "remove", "add" }) {
			for (Element sent : findChildren(findFirstChild(request, type), "property")) {
				for (Element property : findChildren(properties, "property")) {
					if (property.getAttribute("key").equals(sent.getAttribute("key")))
						properties.removeChild(property);
				}
				if ("add".equals(type))
					properties.appendChild(reply.getOwnerDocument().importNode(sent, true));
				changed = true;
			}
		}
		if (changed)
			write(reply, file);
		return reply;
	}

	private Element getPublicKey() throws Exception {
		RSAPublicKey key = (RSAPublicKey) keys.getPublic();
		Element reply = newResponse();
		reply.setAttribute("public_key", key.getModulus().toString(16) + ":" + key.getPublicExponent().toString(16));
		return reply;
	}

	/**
	 * Needs a password that decrypts with the private key; stores a new anonymous user and gives
	 * the client its id and credentials.
	 */
	private Element loginAnonymously(Element request) throws Exception {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
			cipher.doFinal(Base64.getMimeDecoder().decode(request.getAttribute("password")));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new Refused("Anonymous login refused: the password does not decrypt");
		}
		int id = nextNumber("users", "");
		Element user = newResponse();
		user.setAttribute("anonymous", "true");
		user.setAttribute("freelance", "NEVER");
		user.setAttribute("displayname", request.getAttribute("display_name"));
		user.setAttribute("totalEnablements", "0");
		user.setAttribute("remainingEnablements", "0");
		write(user, file("users", String.valueOf(id)));

		Element reply = newResponse();
		createElement(reply, "user").setAttribute("id", String.valueOf(id));
		Element value = createElement(createElement(reply, "session"), "value");
		value.setAttribute("key", "_credentials");
		encodeText(value, id + ":" + UUID.randomUUID());
		return reply;
	}

	/**
	 * Stores the entry and signs its bundles: SHA-256 of the sorted "name/version" lines of the
	 * &lt;iu isBundle="true"&gt; elements.
	 */
	private Element recordProfileEntry(Element request) throws Exception {
		write(request, file("profileEntries", request.getAttribute("rmb")));
		TreeSet<String> bundles = new TreeSet<String>();
		for (Element iu : findChildren(request, "iu")) {
			if ("true".equals(iu.getAttribute("isBundle")))
				bundles.add(iu.getAttribute("name") + "/" + iu.getAttribute("version") + "\n");
		}
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.join("", bundles).getBytes(StandardCharsets.UTF_8));
		Element reply = newResponse();
		encodeText(createElement(reply, "signature"), HexFormat.of().formatHex(digest));
		return reply;
	}

	private File file(String folder, String name) {
		return new File(new File(data, folder), name + ".xml");
	}

	/** The root element of folder/name.xml; refused with notFound + name when it is missing. */
	private Element stored(String folder, String name, String notFound) throws Exception {
		File file = file(folder, name);
		if (!file.isFile())
			throw new Refused(notFound + name);
		return read(file);
	}

	/** One more than the highest n of the files folder/&lt;prefix&gt;&lt;n&gt;.xml; 1 when there are none. */
	private int nextNumber(String folder, String prefix) {
		int highest = 0;
		String[] names = new File(data, folder).list();
		for (String name : names == null ? new String[0] : names) {
			String number = name.startsWith(prefix) && name.endsWith(".xml") ? name.substring(prefix.length(), name.length() - 4) : "";
			if (number.matches("\\d+"))
				highest = Math.max(highest, Integer.parseInt(number));
		}
		return highest + 1;
	}

	private static Element read(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
	}

	private static Element newResponse() throws Exception {
		return newElement("response");
	}

	private static Element newElement(String tag) throws Exception {
		return createElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument(), tag);
	}

	private static void write(Element root, File file) throws Exception {
		file.getParentFile().mkdirs();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(root), new StreamResult(file));
	}
}
