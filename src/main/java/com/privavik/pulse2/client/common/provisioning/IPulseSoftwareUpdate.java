package com.privavik.pulse2.client.common.provisioning;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Defines the minimal set of operations that later match up with the software updates
 * operations performed. 
 *
 */
public interface IPulseSoftwareUpdate {
	/**
	 * The unit after the update; getOldIU returns the unit it replaces.
	 */
	public IInstallableUnit getNewIU();
	public IInstallableUnit getOldIU();
	public String getId();
}
