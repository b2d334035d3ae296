package com.privavik.pulse2.client.common.provisioning;

import com.privavik.pulse2.client.common.provisioning.internal.ClientEnvironmentServicesInternal;

/**
 * The client-side environment services.
 * 
 */
public class ClientEnvironmentServices {

	/**
	 * Only static methods, which delegate to ClientEnvironmentServicesInternal; never
	 * instantiated.
	 */
	private ClientEnvironmentServices() {
	}
	
	/**
	 * Retrieve the username of the logged in user.
	 * @return
	 */
	public static String getLoggedInUser() {
		return ClientEnvironmentServicesInternal.getLoggedInUser();
	}

}
