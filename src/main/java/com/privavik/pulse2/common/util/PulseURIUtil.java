package com.privavik.pulse2.common.util;

import java.net.URI;

public class PulseURIUtil {

	/**
	 * The canonical form of an update site: URI.normalize, then without trailing slashes, so
	 * different spellings of one site compare equal. Idempotent; null gives null. A URI made only
	 * of slashes after its scheme, such as "file:///", keeps them.
	 */
	public static URI normalize(URI uri) {
		if (uri == null) {
			return null;
		}
		URI result = uri.normalize();
		String s = result.toString();
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == '/') {
			end--;
		}
		if (end == s.length() || end == 0 || s.charAt(end - 1) == ':') {
			return result;
		}
		return URI.create(s.substring(0, end));
	}
}
