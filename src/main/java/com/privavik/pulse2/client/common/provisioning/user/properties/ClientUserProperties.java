/*
 * Holds one user's properties as a sorted in-memory map, keyed by a string user id. Each set or
 * clear changes the map first, then rewrites the local cache file, then notifies registered
 * listeners. Server sync is handed to the lookup helper.
 */
package com.privavik.pulse2.client.common.provisioning.user.properties;

import com.privavik.pulse2.client.common.provisioning.user.properties.internal.ClientUserPropertiesServerLookup;
import com.privavik.pulse2.client.common.provisioning.user.properties.internal.ClientUserPropertiesStorage;
import com.privavik.pulse2.common.util.SortedProperties;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

// cache API for client
public class ClientUserProperties {
	
	private String userId;
	
	protected Properties userProperties = new SortedProperties();
	
	/**
	 * A hash set, so adding the same listener twice registers it once and notification order is
	 * unspecified.
	 */
	private Set<IClientUserPropertiesListener> listeners = new HashSet<IClientUserPropertiesListener>();
		
	protected ClientUserProperties(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
	
	public void addListener(IClientUserPropertiesListener listener) {
		this.listeners.add(listener);
	}
	
	public void removeListener(IClientUserPropertiesListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Returns a sorted, read-only snapshot that later edits do not change; each key is cast to
	 * String.
	 */
	public Set<String> keySet() {
		Set<String> result = new TreeSet<String>();
		for (Iterator<?> iter = userProperties.keySet().iterator(); iter.hasNext();) {
			String element = (String) iter.next();
			result.add(element);
		}		
		return Collections.unmodifiableSet(result);
	}

	public String getProperty(String key) {
		return userProperties.getProperty(key);
	}

	public String getProperty(String key,
			String defaultValue) {
		return userProperties.getProperty(key, defaultValue);
	}
	
	/**
	 * Persisting before notifying means listeners already find the new value in the local cache
	 * file.
	 */
	public void setProperty(String key, String value) {
		userProperties.setProperty(key, value);
		localPersist();
		fireChange();
	}
	
	/**
	 * Still persists and notifies when the key was absent.
	 */
	public void clearProperty(String key) {
		userProperties.remove(key);
		localPersist();
		fireChange();
	}
	
	protected void localPersist() {
		ClientUserPropertiesStorage.serializeUserProperties(this, ClientUserPropertiesStorage.StorageScope.LOCAL);
	}
	
	public void syncWithServer() {
		ClientUserPropertiesServerLookup.syncWithServer(this);
	}
	
	/**
	 * Iterates the live listener set, so a listener must not add or remove listeners inside its
	 * callback.
	 */
	protected void fireChange() {
		for (IClientUserPropertiesListener listener : this.listeners) {
			listener.propertiesChanged(ClientUserProperties.this);
		}
	}

	public boolean containsKey(String key) {
		return userProperties.containsKey(key);
	}
	
	/**
	 * Returns a copy, so edits to it do not reach this object or its cache.
	 */
	public Properties toProperties() {
		Properties result = new SortedProperties();
		result.putAll(this.userProperties);
		return result;
	}

	/**
	 * Parses the string id, so "42" gives 42; a non-numeric id throws NumberFormatException.
	 */
	public int getUserIdInt() {
		return Integer.valueOf(getUserId());
	}
}
