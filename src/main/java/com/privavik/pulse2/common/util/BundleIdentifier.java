package com.privavik.pulse2.common.util;

import org.w3c.dom.Element;

/**
 * An installed bundle, named by its id and version. Ordered by id, then version, both compared as
 * strings, in line with equals and hashCode.
 */
public class BundleIdentifier implements Comparable<BundleIdentifier> {

	private final String id;
	private final String version;

	public BundleIdentifier(String id, String version) {
		this.id = id;
		this.version = version;
	}

	public String getId() {
		return id;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Reads the id and version attributes; a missing one reads as an empty string.
	 */
	public static BundleIdentifier fromXML(Element e) {
		return new BundleIdentifier(e.getAttribute("id"), e.getAttribute("version")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Writes what fromXML reads back.
	 */
	public void fillElement(Element e) {
		e.setAttribute("id", id); //$NON-NLS-1$
		e.setAttribute("version", version); //$NON-NLS-1$
	}

	public int compareTo(BundleIdentifier other) {
		int result = id.compareTo(other.id);
		return result != 0 ? result : version.compareTo(other.version);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BundleIdentifier)) {
			return false;
		}
		BundleIdentifier other = (BundleIdentifier) obj;
		return id.equals(other.id) && version.equals(other.version);
	}

	@Override
	public int hashCode() {
		return 31 * id.hashCode() + version.hashCode();
	}

	@Override
	public String toString() {
		return id + "_" + version; //$NON-NLS-1$
	}
}
