/*
 * Gathers installed units as id-and-version identifiers in a TreeSet, so they stay sorted by
 * BundleIdentifier's ordering and equal pairs appear only once. A byte signature is stored next to
 * them through its own setter.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.common.util.BundleIdentifier;

import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class InstalledBundleRegister {
	private SortedSet<BundleIdentifier> installedBundles = new TreeSet<BundleIdentifier>();
	private byte[] signature;

	public void add(IInstallableUnit unit) {
		installedBundles.add(
				new BundleIdentifier(unit.getId(), unit.getVersion().toString()));
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	/**
	 * Returns the internal set itself, so changes made by callers change this register too.
	 */
	public SortedSet<BundleIdentifier> getInstalledBundles() {
		return installedBundles;
	}

	public byte[] getSignature() {
		return signature;
	}

}
