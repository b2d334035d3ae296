/*
 * Holds one required capability (name, namespace, optional filter, version range, and the
 * multiple, optional and greedy flags), read from and written back to a DOM element. The Element
 * constructor and toXML are the two sides of that XML form. The three-argument constructor builds
 * a capability directly, with no filter and all flags false. Equality treats null, empty and blank
 * strings alike, and hashCode skips those same values, which keeps the two consistent.
 */
package com.privavik.pulse2.client.common.provisioning.catalog;

import org.eclipse.equinox.p2.metadata.VersionRange;
import org.w3c.dom.Element;

public class ClientCatalogSoftwareRequiredCapability {
	private String name;

	private String namespace;

	private String filter;

	private boolean multiple;

	private boolean optional;

	private boolean greedy;

	private VersionRange range;

	protected ClientCatalogSoftwareRequiredCapability() {
	}

	/**
	 * Absent name, namespace or filter attributes become null through getAttr. multiple and
	 * optional are true only when the attribute reads "true", ignoring case, and are false when it
	 * is missing. greedy is never read from the element.
	 */
	public ClientCatalogSoftwareRequiredCapability(Element element) {
		this.name = getAttr(element, "name");
		this.namespace = getAttr(element, "namespace");
		this.filter = getAttr(element, "filter");
		this.multiple = Boolean.parseBoolean(element.getAttribute("multiple"));
		this.optional = Boolean.parseBoolean(element.getAttribute("optional"));
		this.greedy = false;
		this.range = new VersionRange(element.getAttribute("range"));
	}

	public ClientCatalogSoftwareRequiredCapability(String namespace,
			String name, VersionRange range) {
		this.name = name;
		this.namespace = namespace;
		this.range = range;
		this.filter = null;
		this.multiple = false;
		this.optional = false;
		this.greedy = false;
	}

	/**
	 * Checks hasAttribute first, so a missing attribute yields null rather than whatever
	 * getAttribute returns for it.
	 */
	protected String getAttr(Element entry, String attr) {
		if (entry.hasAttribute(attr))
			return entry.getAttribute(attr);
		else
			return null;
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getFilter() {
		// An empty filter is reported as null, matching the absent case.
		if (filter != null && filter.length() == 0) {
			return null;
		}
		return filter;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public boolean isOptional() {
		return optional;
	}

	public boolean isGreedy() {
		return greedy;
	}

	/**
	 * Converts to the older resolver range type through its string form; a null range maps to that
	 * type's emptyRange.
	 */
	@Deprecated
	public org.eclipse.osgi.service.resolver.VersionRange getRange() {
		if (range == null) {
			return org.eclipse.osgi.service.resolver.VersionRange.emptyRange;
		}
		return new org.eclipse.osgi.service.resolver.VersionRange(
				range.toString());
	}

	public VersionRange getOmniRange() {
		return range;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ClientCatalogSoftwareRequiredCapability)) {
			return false;
		}
		ClientCatalogSoftwareRequiredCapability other = (ClientCatalogSoftwareRequiredCapability) obj;
		// Strings compare through eq, so null, empty and whitespace-only values all match one
		// another. The range uses its own eq, where two nulls match but null and a real range do
		// not.
		return eq(this.filter, other.getFilter()) &&
				this.greedy == other.isGreedy() &&
				this.multiple == other.isMultiple() &&
				eq(this.name, other.getName()) &&
				eq(this.namespace, other.getNamespace()) &&
				eq(this.range, other.getOmniRange()) &&
				this.optional == other.isOptional();
	}

	/**
	 * Hashes only filter, name and namespace, skipping null and blank ones as equals does. Example:
	 * filter null, name "a" (97), namespace "b" (98) gives 97*7+98 = 777.
	 */
	@Override
	public int hashCode() {
		int hash = 0;

		hash = addToHash(hash, filter);
		hash = addToHash(hash, name);
		hash = addToHash(hash, namespace);

		return hash;
	}

	private boolean isEmpty(String str) {
		return ((str == null) || (str.length() == 0) || (str.trim().length() == 0));
	}

	/**
	 * Example: null and "  " are equal, while "" and "x" are not. Otherwise this is plain equals,
	 * so case and surrounding spaces count.
	 */
	private boolean eq(String s1, String s2) {
		if (isEmpty(s1) && isEmpty(s2)) {
			return true;
		}
		if (isEmpty(s1)) {
			return false;
		}
		if (isEmpty(s2)) {
			return false;
		}
		return s1.equals(s2);
	}

	private boolean eq(VersionRange s1, VersionRange s2) {
		if ((s1 == null) && (s2 == null)) {
			return true;
		}
		if (s1 == null) {
			return false;
		}
		if (s2 == null) {
			return false;
		}
		return s1.equals(s2);
	}

	private int addToHash(int hash, String value) {
		if (!isEmpty(value)) {
			hash = hash * 7 + value.hashCode();
		}
		return hash;
	}

	public void toXML(Element capabilityElement) {
		capabilityElement.setAttribute("name", name);
		capabilityElement.setAttribute("namespace", namespace);
		if (filter != null)
			capabilityElement.setAttribute("filter", filter);
		capabilityElement.setAttribute("multiple", String.valueOf(multiple));
		capabilityElement.setAttribute("optional", String.valueOf(optional));
		this.greedy = false;
		// The range attribute is left out when null; reading the element back yields range 0.0.0.
		if (range != null)
			capabilityElement.setAttribute("range", range.toString());
	}
}
