package com.privavik.pulse2.client.common.provisioning.customizer;

/**
 * Passed to confirmInstallationCancel to tell which part of the flow asks.
 */
public enum InstallationCancelSource {

	/**
	 * While showing the license
	 */
	LICENSE_PAGE,
	/**
	 * When the window is closed
	 */
	WINDOW_CLOSE,

	/**
	 * When selecting the modules that are already installed
	 */
	ALREADY_INSTALLED_PAGE

}
