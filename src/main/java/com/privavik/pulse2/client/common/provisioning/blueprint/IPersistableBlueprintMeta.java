package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.common.util.BundleIdentifier;

import java.util.SortedSet;

/**
 * A blueprint meta whose installed bundles and their signature can be set.
 */
public interface IPersistableBlueprintMeta extends IClientBlueprintMeta {
	/**
	 * Write side of getInstalledBundles and getInstalledBundlesSignature.
	 */
	public void setInstalledBundles(SortedSet<BundleIdentifier> set);
	public void setInstalledBundlesSignature(byte[] sig);
}
