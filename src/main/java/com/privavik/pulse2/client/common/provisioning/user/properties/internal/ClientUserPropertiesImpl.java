/*
 * Concrete properties class whose package-private methods let storage and lookup code swap the
 * backing map wholesale.
 */
package com.privavik.pulse2.client.common.provisioning.user.properties.internal;

import com.privavik.pulse2.client.common.provisioning.user.properties.ClientUserProperties;

import java.util.Properties;

public class ClientUserPropertiesImpl extends ClientUserProperties {
		
	public ClientUserPropertiesImpl(String userId) {
		super (userId);		
	}
	
	public ClientUserPropertiesImpl(int userId) {
		super (String.valueOf(userId));		
	}

	/**
	 * Adopts the given map without copying and notifies listeners, but writes no cache file.
	 */
	void setUserProperties(Properties props) {
		this.userProperties = props;
		fireChange();
	}

	/**
	 * Afterwards both objects share one map; the argument must be this subclass or the cast fails.
	 */
	void replaceWith(ClientUserProperties properties) {
		this.userProperties = ((ClientUserPropertiesImpl)properties).userProperties;
		fireChange();
	}				

}
