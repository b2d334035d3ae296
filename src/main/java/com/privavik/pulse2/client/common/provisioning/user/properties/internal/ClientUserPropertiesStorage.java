/*
 * Saves and loads one user's properties as an XML file under the client's configuration directory,
 * with one file per user and scope. Writing builds one property element per key and serializes it
 * to a temporary file, which then replaces the target. Failures come back as an error status on
 * write and as null on read.
 */
package com.privavik.pulse2.client.common.provisioning.user.properties.internal;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserProperties;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClientUserPropertiesStorage {

	private static final String BASE_DIRECTORY = "com.privavik.pulse2.client.common.provisioning/userProperties/";

	private static File baseDirectory = new File(
			PulseClientPaths.getInstance().getConfigurationDirectory(),
			BASE_DIRECTORY);

	/**
	 * Returns an error status instead of throwing for any failure, including a non-numeric user
	 * id, and OK otherwise.
	 */
	public static IStatus serializeUserProperties(
			ClientUserProperties properties, StorageScope scope) {
		OutputStream os = null;
		try {
			if (!baseDirectory.exists()) {
				baseDirectory.mkdirs();
			}
			File targetFile = getCacheFile(properties.getUserIdInt(), scope);
			// Writing to a sibling .new file first leaves the existing cache untouched until the
			// new content is complete.
			File tempFile = new File(targetFile.getParentFile(), targetFile.getName() + ".new");

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.newDocument();

			Element root = document.createElement("userProperties");
			document.appendChild(root);
			// Keys come from the sorted key set, so entries are written in key order.
			for (String key : properties.keySet()) {
				Element property = document.createElement("property");
				root.appendChild(property);
				property.setAttribute("key", key);
				String value = properties.getProperty(key);
				MaynstallElements.encodeText(property, value);
			}
			os = new BufferedOutputStream(new FileOutputStream(
					tempFile));
			DOMSource domSource = new DOMSource(document);
			StreamResult streamResult = new StreamResult(os);

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer serializer = tf.newTransformer();

			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			serializer.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount", "4");
			serializer.transform(domSource, streamResult);
			// Closed before the delete and rename so buffered bytes reach the file; clearing the
			// field stops the finally block from closing it again.
			os.close();
			os = null;
			//switch file: drop the old cache and move the new one in place
			targetFile.delete();
			tempFile.renameTo(targetFile);
		} catch (Exception e) {
			return new Status(IStatus.ERROR,
					"com.privavik.pulse2.client.common.provisioning",
					"Can't serialize user properties", e);
		} finally {
			// Only has an open stream when an exception came before the explicit close; a failure
			// to close here is ignored.
			if (os != null)
				try {
					os.close();
				} catch (IOException e) {
				}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Returns null when the directory or file is missing or the XML cannot be parsed; the parse
	 * error is logged.
	 */
	public static ClientUserProperties readUserCacheProperties(int userId, StorageScope scope) {
		if (!baseDirectory.exists()) {
			return null;
		}
		File cacheFile = getCacheFile(userId, scope);
		if (!cacheFile.exists()) {
			return null;
		}
		Document document = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A file with a DOCTYPE declaration fails to parse and so reads as null.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			document = factory.newDocumentBuilder().parse(cacheFile);
		} catch (Exception e) {
			Logger
					.getLogger(ClientUserPropertiesStorage.class.getName())
					.log(Level.SEVERE,
							"Can't read user properties file", e);
			e.printStackTrace();
		}
		if (document == null) {
			return null;
		}
		ClientUserPropertiesImpl result = new ClientUserPropertiesImpl(userId);
		Properties properties = new SortedProperties();
		// Only direct property children of the root are read; entries with a null key or value are
		// dropped.
		for (Iterator<?> iter = MaynstallElements.findChildren(document
				.getDocumentElement(), "property").iterator(); iter.hasNext();) {
			Element property = (Element) iter.next();
			String key = property.getAttribute("key");
			String value = MaynstallElements.extractText(property);
			if (key != null && value != null) {
				properties.put(key, value);
			}
		}
		result.setUserProperties(properties);
		return result;
	}

	private static File getCacheFile(int userId, StorageScope scope) {
		// User 42 gives 42.userProps for LOCAL and 42.server.userProps for SERVER; a null scope
		// gets the LOCAL name.
		return new File(baseDirectory, userId + (StorageScope.SERVER.equals(scope) ? ".server" : "")  + ".userProps");
	}
	
	/**
	 * LOCAL is the working copy the client edits; SERVER is the last set the server returned and
	 * serves as the diff base.
	 */
	public static enum StorageScope {
		LOCAL,
		SERVER
	}

}
