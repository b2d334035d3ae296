package com.privavik.pulse2.client.common.offlineinstaller;

import com.privavik.pulse2.client.common.DelegatingPropertyService;

/**
 * Whether the client runs as an offline installer: only when the system property
 * com.privavik.pulse.client.offline.installer.enabled is "true".
 */
public class OfflineInstallerBundleService {

	private static final OfflineInstallerBundleService INSTANCE = new OfflineInstallerBundleService();

	public static OfflineInstallerBundleService getInstance() {
		return INSTANCE;
	}

	public boolean isEnabled() {
		return DelegatingPropertyService.getInstance().getBooleanProperty(
				"com.privavik.pulse.client.offline.installer.enabled", false); //$NON-NLS-1$
	}
}
