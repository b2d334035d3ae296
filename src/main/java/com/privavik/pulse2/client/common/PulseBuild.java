package com.privavik.pulse2.client.common;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class PulseBuild {

	/**
	 * The Bundle-Version of the first of the named bundles that is resolved in the running
	 * framework; {@link Version#emptyVersion} (0.0.0) when none is.
	 */
	public static Version getVersion(String[] bundleIds) {
		for (String id : bundleIds) {
			Bundle bundle = Platform.getBundle(id);
			if (bundle != null)
				return bundle.getVersion();
		}
		return Version.emptyVersion;
	}
}
