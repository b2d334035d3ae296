package com.privavik.pulse2.client.common;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * Whether the server named by the system property maynstall.server.url accepted a connection
 * lately. The server is probed with a socket connect (2 s timeout) at most once a minute per
 * address, and the answer is kept for that minute.
 */
public class OnlineStatusService {

	private static final long MAX_AGE = 60 * 1000;
	private static final int CONNECT_TIMEOUT = 2000;

	private static String checkedURL;
	private static long checkedAt;
	private static boolean online;

	/**
	 * False when the property is unset.
	 */
	public static synchronized boolean wasRecentlyOnline() {
		String url = System.getProperty("maynstall.server.url"); //$NON-NLS-1$
		if (url == null)
			return false;
		long now = System.currentTimeMillis();
		if (!url.equals(checkedURL) || now - checkedAt >= MAX_AGE) {
			online = probe(url);
			checkedURL = url;
			checkedAt = now;
		}
		return online;
	}

	private static boolean probe(String url) {
		try (Socket socket = new Socket()) {
			URI uri = new URI(url);
			int port = uri.getPort();
			if (port < 0)
				port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80; //$NON-NLS-1$
			socket.connect(new InetSocketAddress(uri.getHost(), port), CONNECT_TIMEOUT);
			return true;
		} catch (Exception e) {
			// unreachable, refused or not a usable address
			return false;
		}
	}
}
