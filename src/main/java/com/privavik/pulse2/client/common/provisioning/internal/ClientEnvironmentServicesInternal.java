package com.privavik.pulse2.client.common.provisioning.internal;

/**
 * Process-wide holder for the current user's identification.
 */
public class ClientEnvironmentServicesInternal {

	/**
	 * Null until setLoggedInUser is called. Passing null clears it again.
	 */
	private static String loggedInUser = null;

	/**
	 * Sets the user identification information of the current user
	 * 
	 * @param user
	 */
	public static void setLoggedInUser(String user) {
		loggedInUser = user;
	}

	/**
	 * Returns the user identification information of the current user
	 * 
	 * @return the information or null if none has been provided
	 */
	public static String getLoggedInUser() {
		return loggedInUser;
	}
}
