/*
 * Keeps one shared properties object per numeric user id for the whole process and loads it on
 * first request.
 */
package com.privavik.pulse2.client.common.provisioning.user.properties;

import com.privavik.pulse2.client.common.provisioning.user.properties.internal.ClientUserPropertiesServerLookup;

import java.util.HashMap;
import java.util.Map;

public class ClientUserPropertiesServices {

	private static Map<Integer, ClientUserProperties> userProperties = new HashMap<Integer, ClientUserProperties>();
	
	/**
	 * Synchronized so concurrent first requests cause a single lookup; a null lookup result is
	 * stored but still counts as a miss next time.
	 */
	public static synchronized ClientUserProperties getPropertiesForUser(int userId, boolean syncOnMisses) {
		if (userProperties.get(userId) == null) {
			ClientUserProperties props = ClientUserPropertiesServerLookup.lookupProperties(userId, syncOnMisses);
			userProperties.put(userId, props);
			return props;
		}
		return userProperties.get(userId);
	}

	
}
