/*
 * Loads a user's properties from the local cache or, failing that, from the server, and pushes
 * local edits back to the server. Two cache files per user are used: LOCAL is the working copy and
 * SERVER is the last state the server returned. A sync diffs LOCAL against SERVER, sends the added
 * and removed entries, and adopts the server's reply, rewriting both files.
 */
package com.privavik.pulse2.client.common.provisioning.user.properties.internal;

import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserProperties;
import com.privavik.pulse2.common.util.SortedProperties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

public class ClientUserPropertiesServerLookup {

	public static ClientUserProperties lookupProperties(int userId, boolean syncWithServerIfFound) {
		// A local cache hit skips the server entirely unless a sync is requested.
		ClientUserProperties result = ClientUserPropertiesStorage.readUserCacheProperties(userId, ClientUserPropertiesStorage.StorageScope.LOCAL);
		if (result != null) {
			if (syncWithServerIfFound)
				syncWithServer(result);
			return result;
		}
		MaynstallActionRequest lookupRequest = new MaynstallActionRequest();
		lookupRequest.setAction("getUserProperties");
		Element requestData = lookupRequest.getRequestData();
		requestData.setAttribute("userId", String.valueOf(userId));
		try {
			MaynstallActionResponse response = lookupRequest.execute();
			result = getClientUserPropertiesFromResponse(userId, response);
		} catch (Exception e) {
			Logger.getLogger(ClientUserPropertiesServerLookup.class.getName())
			.log(Level.WARNING,
					"Can't speak with the server trying to get user Properties",
					e);
			
			// On any failure the user starts empty, and an empty SERVER snapshot is written so a
			// later sync sends every local property as an addition.
			result = new ClientUserPropertiesImpl(userId);
			ClientUserPropertiesStorage.serializeUserProperties(result, ClientUserPropertiesStorage.StorageScope.SERVER);
		}
		// Runs on success and on failure; when the response had no data the result is null,
		// storage returns an error status, and null is returned.
		ClientUserPropertiesStorage.serializeUserProperties(result, ClientUserPropertiesStorage.StorageScope.LOCAL);
		return result;
	}

	/**
	 * Reads the property children under the userProperties element into a sorted map and also
	 * records that map as the SERVER snapshot; returns null when the response has no data.
	 */
	private static ClientUserProperties getClientUserPropertiesFromResponse(
			int userId, MaynstallActionResponse response) {
		Element responseData = response.getResponseData();
		if (responseData != null) {
			Element userProperties = MaynstallElements.findFirstChild(responseData, "userProperties");
			ClientUserPropertiesImpl result = new ClientUserPropertiesImpl(userId);
			Properties properties = new SortedProperties();
			for(Iterator<?> iter = MaynstallElements.findChildren(userProperties, "property").iterator(); iter.hasNext();) {
				Element element= (Element) iter.next();
				String key = element.getAttribute("key");
				String value = MaynstallElements.extractText(element);
				if (key != null && value != null) {
					properties.put(key, value);
				}
			}
			result.setUserProperties(properties);
			ClientUserPropertiesStorage.serializeUserProperties(result, ClientUserPropertiesStorage.StorageScope.SERVER);
			return result;
		}
		return null;
	}

	/**
	 * Sends only the differences. On a usable reply the current object's map is replaced, which
	 * notifies its listeners, and LOCAL is rewritten; any failure is logged and leaves the current
	 * object as it was.
	 */
	public static void syncWithServer(ClientUserProperties current) {
		Map<String, Properties> differences = getDifferences(current);
		if (differences == null || differences.isEmpty()) return;
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("getUserProperties");
		Element requestData = request.getRequestData();
		requestData.setAttribute("userId", current.getUserId());
		for (String type : differences.keySet()) {
			// Empty groups are skipped, so with no SERVER snapshot only an add element is sent.
			if (!differences.get(type).isEmpty()) {
				Element typeElement = requestData.getOwnerDocument().createElement(type);
				requestData.appendChild(typeElement);
				for (Object key : differences.get(type).keySet()) {
					Element property = requestData.getOwnerDocument().createElement("property");
					property.setAttribute("key", key.toString());
					MaynstallElements.encodeText(property, differences.get(type).getProperty(key.toString()));
					typeElement.appendChild(property);
				}
			}
		}
		try {
			MaynstallActionResponse response = request.execute();
			// Parsing the reply also rewrites the SERVER snapshot, so the next diff starts from
			// the server's answer.
			ClientUserProperties result = getClientUserPropertiesFromResponse(current.getUserIdInt(),response);
			if (result != null) {
				((ClientUserPropertiesImpl)current).replaceWith(result);
				ClientUserPropertiesStorage.serializeUserProperties(current, ClientUserPropertiesStorage.StorageScope.LOCAL);
			}
		} catch (Exception e) {
			Logger.getLogger(ClientUserPropertiesServerLookup.class.getName())
			.log(Level.SEVERE,
					"Can't sync user properties",
					e);
		}
	}

	/**
	 * Compares the current keys with the SERVER snapshot: snapshot {a=1, b=2} and current {a=1,
	 * b=3, c=4} give add {b=3, c=4} and remove {b=2}, so a changed value appears in both groups.
	 * Returns null when nothing differs.
	 */
	private static Map<String, Properties> getDifferences(ClientUserProperties current) {
		ClientUserProperties serverSide = ClientUserPropertiesStorage.readUserCacheProperties(current.getUserIdInt(), ClientUserPropertiesStorage.StorageScope.SERVER);
		// With no snapshot the map always holds an add group, even an empty one, so the caller
		// still sends a request.
		if (serverSide == null) {
			Properties added = new SortedProperties();
			for (String key : current.keySet()) {
				added.put(key, current.getProperty(key));
			}
			Map<String, Properties> result = new HashMap<String, Properties>();
			result.put("add", added);
			return result;
		}
		Properties added = new Properties();
		for (String key : current.keySet()) {
			if (!serverSide.containsKey(key)) {
				added.put(key, current.getProperty(key));
			}
			if (serverSide.containsKey(key) && !serverSide.getProperty(key).equals(current.getProperty(key))) {
				added.put(key, current.getProperty(key));
			}
		}
		Properties removed = new Properties();
		for (String key : serverSide.keySet()) {
			if (!current.containsKey(key)) {
				removed.put(key, serverSide.getProperty(key));
			}
			if (current.containsKey(key) && !current.getProperty(key).equals(serverSide.getProperty(key))) {
				removed.put(key, serverSide.getProperty(key));
			}
		}
		if (added.isEmpty() && removed.isEmpty()) return null;
		Map<String,Properties> result = new HashMap<String, Properties>();
		result.put("add",added);
		result.put("remove", removed);
		return result;
	}
	
}
