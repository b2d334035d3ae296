package com.privavik.pulse.compatibility;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Hands on to org.eclipse.core.runtime.URIUtil.
 */
public class URIUtil {

	/**
	 * Accepts unencoded text too, such as paths with spaces or Windows file names.
	 */
	public static URI fromString(String uriString) throws URISyntaxException {
		return org.eclipse.core.runtime.URIUtil.fromString(uriString);
	}

	/**
	 * The decoded form, which fromString reads back.
	 */
	public static String toUnencodedString(URI uri) {
		return org.eclipse.core.runtime.URIUtil.toUnencodedString(uri);
	}
}
