package com.privavik.pulse2.model;

import java.util.Comparator;
import java.util.Objects;

/**
 * A requirement-like pattern (namespace, id, version range) naming installable units whose
 * licences a blueprint excludes. Only carried. Ordered and compared by namespace, id and range;
 * null sorts first.
 */
public class ExcludedLicense implements Comparable<ExcludedLicense> {

	private static final Comparator<String> NULLS_FIRST = Comparator.nullsFirst(Comparator.<String> naturalOrder());

	private String id;
	private String namespace;
	private String range;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public int compareTo(ExcludedLicense other) {
		int result = NULLS_FIRST.compare(namespace, other.namespace);
		if (result == 0) {
			result = NULLS_FIRST.compare(id, other.id);
		}
		return result != 0 ? result : NULLS_FIRST.compare(range, other.range);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ExcludedLicense)) {
			return false;
		}
		ExcludedLicense other = (ExcludedLicense) obj;
		return Objects.equals(namespace, other.namespace) && Objects.equals(id, other.id)
				&& Objects.equals(range, other.range);
	}

	@Override
	public int hashCode() {
		return Objects.hash(namespace, id, range);
	}

	@Override
	public String toString() {
		return namespace + "/" + id + "/" + range; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
