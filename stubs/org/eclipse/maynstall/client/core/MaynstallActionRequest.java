/*
 * Stand-in for the outside Maynstall client library (org.eclipse.maynstall.client.core), which no
 * registry serves. Written from the bundle's calls: only the members the bundle uses.
 */
package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * One action sent to the server at the URL in the system property "maynstall.server.url". The
 * wire format is described in standin.server.StandInServer.
 */
public class MaynstallActionRequest {
	private final Element requestData;
	private String action;

	public MaynstallActionRequest() {
		requestData = MaynstallElements.createElement(newDocument(), "request");
	}

	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * The request's payload; its attributes and children are sent as they are.
	 */
	public Element getRequestData() {
		return requestData;
	}

	/**
	 * POSTs the action, the session values and the request data, and returns the reply. Session
	 * values in the reply are stored into the session.
	 * 
	 * @throws MaynstallActionException when the server refuses the action, with its text
	 * @throws HttpErrorResponse when the HTTP status is not 200
	 * @throws IOException when the server can't be reached or the reply can't be read
	 */
	public MaynstallActionResponse execute() throws IOException, MaynstallActionException {
		String url = System.getProperty("maynstall.server.url");
		if (url == null)
			throw new IOException("The system property maynstall.server.url is not set");
		Element call = (Element) requestData.cloneNode(true);
		call.setAttribute("action", action);
		Element session = (Element) call.insertBefore(requestData.getOwnerDocument().createElement("session"), call.getFirstChild());
		for (Map.Entry<String, Object> entry : MaynstallActionServices.getInstance().getSession().entrySet()) {
			Element value = MaynstallElements.createElement(session, "value");
			value.setAttribute("key", entry.getKey());
			MaynstallElements.encodeText(value, String.valueOf(entry.getValue()));
		}

		HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(MaynstallElements.getElementAsString(call).getBytes(StandardCharsets.UTF_8));
		}
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new HttpErrorResponse(connection.getResponseCode(), connection.getResponseMessage());
		Element reply;
		try (InputStream in = connection.getInputStream()) {
			reply = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (SAXException | ParserConfigurationException e) {
			throw new IOException("Unreadable reply from " + url, e);
		}

		if ("error".equals(reply.getTagName()))
			throw new MaynstallActionException(reply.getAttribute("message"));
		if (!"response".equals(reply.getTagName()))
			return new MaynstallActionResponse(null);
		Element replySession = MaynstallElements.findFirstChild(reply, "session");
		if (replySession != null) {
			for (Element value : MaynstallElements.findChildren(replySession, "value"))
				MaynstallActionServices.getInstance().getSession().put(value.getAttribute("key"), MaynstallElements.extractText(value));
			reply.removeChild(replySession);
		}
		return new MaynstallActionResponse(reply);
	}

	private static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}
