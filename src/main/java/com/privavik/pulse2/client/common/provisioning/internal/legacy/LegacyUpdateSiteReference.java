/*
 * Holds an update site's URI, a name and a managed flag, and takes its identity from the URI
 * alone.
 */
package com.privavik.pulse2.client.common.provisioning.internal.legacy;

import java.net.URI;

public class LegacyUpdateSiteReference {

	private final URI uri;
	private final String name;
	private final boolean managed;

	/**
	 * A null URI is rejected here, which lets equals and hashCode dereference uri without checks.
	 */
	public LegacyUpdateSiteReference(URI uri, String name, boolean managed) {
		if (uri == null) {
			throw new IllegalArgumentException("url must be specified"); //$NON-NLS-1$
		}
		this.uri = uri;
		this.name = name;
		this.managed = managed;
	}

	public URI getURI() {
		return uri;
	}

	public String getName() {
		return name;
	}

	public boolean isManaged() {
		return managed;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		// Only the URI is compared, so two references with different names or managed flags are
		// equal.
		if (obj instanceof LegacyUpdateSiteReference) {
			LegacyUpdateSiteReference updateSite = (LegacyUpdateSiteReference) obj;
			return uri.equals(updateSite.uri);
		}

		return false;
	}
	
	@Override
	public int hashCode() {
		// Derived from the URI alone, so it agrees with equals; the added 13 does not change which
		// objects collide.
		return uri.hashCode()+13;
	}
}
