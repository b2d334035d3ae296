/*
 * Keeps one realm's catalog on disk as two XML files: cache.xml holds a server response wrapped in
 * a cache root, and control.xml records when the last refresh happened. Instances come only from
 * the two createStorage factories: the file-backed one runs initialize to resolve the folder and
 * files, while the other one takes an in-memory Document and a refresh flag. Reads go through
 * getCacheDocument, which parses cache.xml once and keeps the result until saveXmlCache clears it.
 * needsRefresh and setRefreshed both check allowRefresh, so a storage built with it false never
 * asks for a refresh and never records one.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.PulseClientPaths;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Base64;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stores and reads the cached catalog data of a realm.
 */
public class ClientCatalogStorage {
	/**
	 * Resolved against the client configuration directory; each realm gets its own subfolder named
	 * by its numeric id, so realm 7 uses catalog/7/ under it.
	 */
	private static final String BASE_DIRECTORY = "com.privavik.pulse2.client.common.provisioning/catalog/";
	
	private static Logger logger = Logger.getLogger(ClientCatalogStorage.class.getName());
	
	private static final String TAG_REFRESH_CONTROL = "refresh_control";
	private static final String ATT_LAST_REFRESH =  "last_refresh";
	
	
	/**
	 * Builds a storage backed by files; initialize has to run here because needsRefresh,
	 * setRefreshed and the cache reads all use the control and cache files it sets.
	 */
	public static ClientCatalogStorage createStorage(int realmId) {
		ClientCatalogStorage result = new ClientCatalogStorage(realmId);
		result.initialize();
		return result;
	}
	
	/**
	 * Builds a storage over an already loaded document; since cacheDocument is set,
	 * getCacheDocument returns it without looking at disk. With allowRefresh false, needsRefresh
	 * answers false and setRefreshed does nothing.
	 */
	public static ClientCatalogStorage createStorage(int realmId, Document document, boolean allowRefresh) throws CoreException {
		ClientCatalogStorage result = new ClientCatalogStorage(realmId);
		result.cacheDocument = document;
		result.allowRefresh = allowRefresh;
		return result;
	}
	
	private int realm_id = 0;
	private File catalogCacheFolder;
	
	private File controlFile;
	private File cacheFile;
	
	/**
	 * Holds either the parsed cache.xml or the document given to the factory; null means nothing
	 * is loaded yet or the cache was reset after a save.
	 */
	private Document cacheDocument = null;

	/**
	 * Becomes false only when the document-backed factory is given false.
	 */
	private boolean allowRefresh = true;
	
	private ClientCatalogStorage(int realm_id) {
		this.realm_id = realm_id;
	}
	
	public int getCurrentRealm() {
		return realm_id;
	}
	
	/**
	 * Creates the realm folder if it is missing. If an exception is thrown while doing so,
	 * catalogCacheFolder stays null and the base catalog directory is used instead, so the control
	 * and cache files still get a parent folder.
	 */
	private void initialize() {

		File catalogBaseDir = new File(PulseClientPaths.getInstance().getConfigurationDirectory(), 
				BASE_DIRECTORY);
	
		if (!catalogBaseDir.exists()) {
			catalogBaseDir.mkdirs();
		}
		
		try {
			File file = new File(catalogBaseDir, String.valueOf(realm_id));

			if (!catalogBaseDir.exists()) {
				catalogBaseDir.mkdirs();
			}

			if (!file.exists()) {
				file.mkdirs();
			}

			catalogCacheFolder = file;
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to create catalog cache folder", e);
		}
		
		if ( catalogCacheFolder == null )
			catalogCacheFolder = catalogBaseDir;
		
		controlFile = new File(catalogCacheFolder, "control.xml");
		cacheFile = new File(catalogCacheFolder, "cache.xml");
	}
	
	/**
	 * returns the cached catalog UID
	 * @return the catalog UID
	 */
	public int getCatalogUid() {
		try {
			// Any throwable, such as the IllegalStateException for a missing document or an empty
			// or non-numeric uid attribute, ends in 0.
			return Integer.parseInt(getResponseElement().getAttribute("uid"));
		} catch (Throwable e) {
		}
		return 0;
	}
	
	/**
	 * returns the catalog element from the cache
	 * @return catalog
	 */
	 public Element getCatalogFromCache() {
			 return MaynstallElements.findFirstChild(getResponseElement(), "catalog");
	}
	
	 /**
	  * get response element from the cached document
	  * @return response element
	  */
	 public Element getResponseElement( ) {
		 // Throws when no document was supplied and cache.xml is missing or could not be parsed;
		 // getCompatibilityVersion calls hasCachedCatalog first to avoid this.
		 Document document = getCacheDocument();
		 if ( document == null )
			 throw new IllegalStateException ( "Unable to find document for catalog " + realm_id );
		 return MaynstallElements.findFirstChild( document.getDocumentElement(), "response");
	 }
	 
	 /**
	  * Scans the icon elements under the response's icons child for one whose id matches, then
	  * decodes its text with the MIME Base64 decoder, which ignores line breaks in the encoded
	  * text. If no icon matches, or every match fails to decode (each failure is logged), the
	  * result is an empty array rather than null.
	  */
	 public byte[] getIconBytes ( String iconId ) {
		 byte bytes[] = {};
		 NodeList icons = MaynstallElements.findFirstChild(getResponseElement(), "icons").getElementsByTagName("icon");
		 int numIcons = icons.getLength();
		 for (int i = 0; i < numIcons;i++) {
			 Element icon = (Element) icons.item(i);
			 if ( !icon.getAttribute("id").equals(iconId) )
				 continue;
             try {
				Base64.Decoder base64decoder = Base64.getMimeDecoder();
				return base64decoder.decode(icon.getTextContent());
			} catch (Exception e) {
				logger.log(Level.WARNING, "Unable to decode image from cache iconId:" + icon.getAttribute("id"), e);
			}
		 }
		 return bytes;
	 }

	private Document getCacheDocument() {
		// Parses only while nothing is held and the file exists. A parse failure is logged and
		// leaves null, so the next call tries again.
		if ( cacheDocument == null && cacheFile.exists() )
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				cacheDocument = db.parse(cacheFile);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Unable do a catalog cache file " + cacheFile.getAbsolutePath(), e);
			}
		return cacheDocument;
	}
	
	/**
	 * Returns true if last refresh was done more than
	 * an hour ago.
	 * @return true if last refresh is older than one hour
	 */
	public boolean needsRefresh() {
		if ( !allowRefresh )
			return false;
		// A missing control file, a root tag other than refresh_control, or any exception while
		// reading counts as stale.
		if ( !controlFile.exists() )
			return true;
		Document document = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			document = db.parse(controlFile);
			Element root = document.getDocumentElement();
			if ( !root.getNodeName().equals(TAG_REFRESH_CONTROL))
				return true;
			// An absent attribute comes back from the DOM as an empty string, so it reaches
			// parseLong, throws there and is treated as stale by the catch below.
			if ( root.getAttribute(ATT_LAST_REFRESH) == null )
				return true;
			long lastRefresh = Long.parseLong(root.getAttribute(ATT_LAST_REFRESH));
			Calendar cal = Calendar.getInstance();
			// 3600000 ms is one hour. A last refresh stored as 1000 is stale from 3601000 on,
			// because the test uses >=.
			if ( cal.getTimeInMillis() >= lastRefresh + 3600000 )
				return true;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to determine if catalog needs refresh. Realm: " + realm_id, e );
			return true;
		}
		return false;
	}
	
	/**
	 * saves the response node from the server into a local xml cache
	 * @param response
	 * @throws CoreException
	 */
	public void saveXmlCache( Element response) throws CoreException {

		OutputStreamWriter output = null;
		try {
			// Deletes and recreates cache.xml before writing, so an error later in this method can
			// leave the file empty.
			File file = cacheFile;
			if (file.exists())
				file.delete();
			file.createNewFile();

			DocumentBuilderFactory docFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.newDocument();

			Element cacheElement = doc.createElement("cache");
			// The element is imported because it belongs to the response's own document.
			// getResponseElement later looks for a response child under this cache root.
			cacheElement.appendChild(doc.importNode(response, true));
			doc.appendChild(cacheElement);

			output = new OutputStreamWriter(
					new FileOutputStream(file), "UTF-8");
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(output);
			Transformer xformer = TransformerFactory.newInstance()
					.newTransformer();
			xformer.setOutputProperty(OutputKeys.INDENT, "yes");
			xformer.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount", "4");
			xformer.transform(source, result);

			// The writer is closed here and set to null so that finally does not close it twice.
			// resetCacheDocument drops the old parsed document so the next read parses the new
			// file.
			output.close();
			output = null;
			resetCacheDocument();
		} catch (Exception e) {
			throw new CoreException ( new Status ( Status.ERROR, "com.privavik.pulse2.client.common.provisioning", "Unable to save local xml cache file.", e ) );
		} finally {
			if (output != null)
				try {
					output.close();
				} catch (IOException e) {
				}
		}
	}
	
	private void resetCacheDocument() {
		cacheDocument = null;
	}

	/**
	 * Writes a refresh_control root whose last_refresh attribute holds the current time in
	 * milliseconds; needsRefresh compares this value with the one-hour window. FileOutputStream
	 * truncates the existing file, so each refresh replaces the earlier time.
	 */
	public void setRefreshed() throws CoreException {
		if ( !allowRefresh )
			return;
		
		File file = controlFile;
		if (!file.exists())
			try {
				file.createNewFile();
			} catch (IOException e) {
				throw new CoreException ( 
					new Status ( Status.ERROR, "com.privavik.pulse2.client.common.provisioning", "Unable to create control file for catalog cache.", e ));
			}
		// The control file is rewritten on every refresh with the time of this one.
		OutputStream output = null;
		try {
			output = new BufferedOutputStream(
					new FileOutputStream(file));

			DocumentBuilderFactory docFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document document = docBuilder.newDocument();

			Element controlElement = document.createElement(TAG_REFRESH_CONTROL);
			document.appendChild(controlElement);

			controlElement.setAttribute(ATT_LAST_REFRESH,
					Long.toString(Calendar.getInstance().getTimeInMillis()));

			DOMSource source = new DOMSource(document);
			StreamResult result = new StreamResult(output);

			Transformer xformer = TransformerFactory.newInstance()
					.newTransformer();
			xformer.setOutputProperty(OutputKeys.INDENT, "yes");
			xformer.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount", "4");
			xformer.transform(source, result);

			output.close();
			output = null;
		} catch (Exception e) {
			throw new CoreException ( 
				new Status ( Status.ERROR, "com.privavik.pulse2.client.common.provisioning", "Unable to create control file for catalog cache.", e ));				
		} finally {
			if (output != null)
				try {
					output.close();
				} catch (IOException e) {
				}
		}
	}
	
	/**
	 * Calling this can trigger the parse of cache.xml as a side effect.
	 */
	public boolean hasCachedCatalog() {
		return getCacheDocument() != null;
	}
	
	/**
	 * Falls back to 2.5.0 when there is no cache, when the attribute is empty or when it cannot be
	 * parsed. That value is below MIN_COMPATIBILITY_VERSION of 3.0.0, so determineUID sends uid 0
	 * in each of these cases.
	 */
	public Version getCompatibilityVersion() {
		if ( !hasCachedCatalog() )
			return Version.createOSGi(2, 5, 0);
		String rawCV = getResponseElement().getAttribute("compatibilityVersion");
		if ( rawCV == null || rawCV.length() < 1 )
			return Version.createOSGi(2, 5, 0);
		try {
			return Version.parseVersion(rawCV);
		} catch (Throwable e) {
			return Version.createOSGi(2, 5, 0);
		}
	}
	
	public boolean willAllowRefresh ( ) {
		return allowRefresh;
	}
}
