/*
 * Stand-in for the outside Maynstall client library (org.eclipse.maynstall.client.core), which no
 * registry serves. Written from the bundle's calls: only the members the bundle uses.
 */
package org.eclipse.maynstall.client.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the client's session with the server.
 */
public class MaynstallActionServices {
	private static final MaynstallActionServices INSTANCE = new MaynstallActionServices();

	private final Map<String, Object> session = new ConcurrentHashMap<String, Object>();

	public static MaynstallActionServices getInstance() {
		return INSTANCE;
	}

	/**
	 * The session values, sent as text with every request. Values the server returns in a reply
	 * (such as "_credentials" after an anonymous login) are put here.
	 */
	public Map<String, Object> getSession() {
		return session;
	}
}
