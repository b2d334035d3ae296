package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.w3c.dom.Element;

/**
 * Represents a capability/piece of information. Each type represents one
 * individual type of information.
 * 
 */

public abstract class ClientBlueprintRequirement implements
		Comparable<ClientBlueprintRequirement> {
	/**
	 * Set only through lock(). Only methods that call checkUpdateOK() refuse changes afterwards;
	 * the others stay writable.
	 */
	private boolean locked = false;
	/**
	 * When non-null, this wins over calculatedInstallState in isInstalled().
	 */
	private RequirementInstallState overrideInstallState = null;
	/**
	 * Filled in on the first isInstalled() call and never recomputed, even if a later call passes
	 * another meta or profile.
	 */
	private RequirementInstallState calculatedInstallState = null;
	private ClientBlueprintRequirementScope scope;

	/**
	 * Checks whether this requirement conflicts with the given requirement.
	 * Conflicts occur when the two requirements cannot be met at the same time.
	 * 
	 * @param req
	 *            the requirement to check conflicts with
	 * @return true if there is a conflict
	 */
	public boolean conflictsWith(ClientBlueprintRequirement req) {
		return false;
	}

	/**
	 * Merges this requirement with the given requirement.
	 * 
	 * @param req
	 *            the requirement to merge with
	 * @return the merged requirement, or null if the merge could not happen
	 */
	public ClientBlueprintRequirement mergeWith(ClientBlueprintRequirement req) {
		return null;
	}

	/**
	 * Validates that this requirement can be met (is installable) based on the
	 * current configuration. The provided blueprint is scanned for any other
	 * requirements that make this requirement invalid. Example: invalid
	 * combination which make this requirement not installable.
	 * 
	 * @param blueprintToValidate
	 *            provided blueprint to validate against
	 * @return the status of the validation
	 */
	public abstract IStatus validate(
			Set<ClientBlueprintRequirement> blueprintToValidate);

	/**
	 * Clones the current status of this requirement. Must be overridden by
	 * subclasses to ensure it produces a copy of the requirement.
	 * 
	 * @return a duplicate of this requirement
	 */
	abstract public ClientBlueprintRequirement clone();

	/**
	 * Locks this requirement
	 */
	void lock() {
		locked = true;
	}

	/**
	 * Throws an exception if this element is locked and this update op should
	 * be prevented
	 */
	protected void checkUpdateOK() {
		if (locked) {
			throw new IllegalStateException(
					"Requirement is locked; no updates allowed: "
							+ this.toString());
		}
	}

	/**
	 * @return true if this requirement can be modified
	 */
	public boolean isModifiable() {
		return locked == false;
	}

	/**
	 * Null, "" and whitespace-only strings all count as empty.
	 */
	protected boolean isEmpty(String s) {
		return s == null || s.length() == 0 || s.trim().length() == 0;
	}

	/**
	 * All blank strings are equal to each other. Non-blank ones are compared exactly, so " a" and
	 * "a" differ.
	 */
	protected boolean eq(String s1, String s2) {
		if (isEmpty(s1) && isEmpty(s2))
			return true;
		if (isEmpty(s1))
			return false;
		if (isEmpty(s2))
			return false;
		return s1.equals(s2);
	}

	protected boolean eq(Long l1, Long l2) {
		if (l1 == null && l2 == null)
			return true;
		if (l1 == null)
			return false;
		// l2 may still be null here; equals(null) then gives false.
		return l1.equals(l2);
	}

	protected boolean eq(URI u1, URI u2) {
		if (u1 == null && u2 == null)
			return true;
		if (u1 == null)
			return false;
		if (u2 == null)
			return false;
		return u1.equals(u2);
	}

	/**
	 * Null is treated as emptyRange, so null and emptyRange compare equal.
	 */
	protected boolean eq(VersionRange range1, VersionRange range2) {
		if (range1 == null)
			range1 = VersionRange.emptyRange;
		if (range2 == null)
			range2 = VersionRange.emptyRange;
		return range1.equals(range2);
	}

	protected boolean eq(Enum<?> e1, Enum<?> e2) {
		if (e1 == null && e2 == null)
			return true;
		if (e1 == null)
			return false;
		if (e2 == null)
			return false;
		return e1.equals(e2);
	}

	protected boolean eq(Collection<?> c1, Collection<?> c2) {
		if (c1 == null && c2 == null)
			return true;
		if (c1 == null)
			return false;
		if (c2 == null)
			return false;
		return c1.equals(c2);
	}

	protected boolean eq(Map<?, ?> c1, Map<?, ?> c2) {
		if (c1 == null && c2 == null)
			return true;
		if (c1 == null)
			return false;
		if (c2 == null)
			return false;
		return c1.equals(c2);
	}

	/**
	 * A null value leaves the hash unchanged, so null and an absent field hash alike. Example:
	 * hash 3 with "a" (hashCode 97) gives 3*7+97 = 118.
	 */
	protected int addToHash(int hash, String s) {
		if (s != null)
			hash = hash * 7 + s.hashCode();
		return hash;
	}

	protected int addToHash(int hash, URI u) {
		if (u != null)
			hash = hash * 7 + u.hashCode();
		return hash;
	}

	protected int addToHash(int hash, Collection<?> c) {
		if (c != null)
			hash = hash * 7 + c.hashCode();
		return hash;
	}

	protected int addToHash(int hash, Map<?, ?> c) {
		if (c != null)
			hash = hash * 7 + c.hashCode();
		return hash;
	}

	protected int addToHash(int hash, byte[] d) {
		if (d != null)
			hash = hash * 7 + Arrays.hashCode(d);
		return hash;
	}

	/**
	 * Returns the smallest range covering both inputs. Example: [1.0,2.0) with (1.5,3.0] gives
	 * [1.0,3.0]. A null input yields the other one unchanged.
	 */
	protected VersionRange merge(VersionRange r1, VersionRange r2) {
		if (r1 == null)
			return r2;
		if (r2 == null)
			return r1;
		Version min = null;
		boolean minInclude = false;
		Version max = null;
		boolean maxInclude = false;

		int cmp = r1.getMinimum().compareTo(r2.getMinimum());
		if (cmp == 0) {
			min = r1.getMinimum();
			// On equal bounds the result is inclusive if either side includes that bound.
			minInclude = r1.getIncludeMinimum() || r2.getIncludeMinimum();
		} else if (cmp < 0) {
			min = r1.getMinimum();
			minInclude = r1.getIncludeMinimum();
		} else {
			min = r2.getMinimum();
			minInclude = r2.getIncludeMinimum();
		}
		cmp = r1.getMaximum().compareTo(r2.getMaximum());
		if (cmp == 0) {
			max = r1.getMaximum();
			maxInclude = r1.getIncludeMaximum() || r2.getIncludeMaximum();
		} else if (cmp > 0) {
			max = r1.getMaximum();
			maxInclude = r1.getIncludeMaximum();
		} else {
			max = r2.getMaximum();
			maxInclude = r2.getIncludeMaximum();
		}

		return new VersionRange(min, minInclude, max, maxInclude);
	}

	protected String getAttr(Element ele, String name) {
		if (ele.hasAttribute(name))
			return ele.getAttribute(name);
		return null;
	}

	/**
	 * With default true, any value except exactly "false" reads as true. With default false, only
	 * exactly "true" does.
	 */
	protected boolean getAttr(Element ele, String name, boolean defaultValue) {
		if (ele.hasAttribute(name)) {
			if (defaultValue)
				return false == "false".equals(ele.getAttribute(name));
			return true == "true".equals(ele.getAttribute(name));
		}
		return defaultValue;
	}

	protected void setAttr(Element ele, String name, String val) {
		// Blank values remove the attribute, so getAttr() later returns null rather than the blank
		// string.
		if (isEmpty(val)) {
			ele.removeAttribute(name);
		} else {
			ele.setAttribute(name, val);
		}
	}

	protected void setAttr(Element ele, String name, boolean val) {
		ele.setAttribute(name, String.valueOf(val));
	}

	abstract public void toXML(Element ele);

	abstract public void fromXML(Element ele);

	/**
	 * A facade is unwrapped first. Different classes are ordered by class name and the same class
	 * by toString(), so toString() must tell instances apart.
	 */
	public int compareTo(ClientBlueprintRequirement other) {
		if (other instanceof IClientBlueprintRequirementFacade) {
			other = ((IClientBlueprintRequirementFacade) other)
					.getActualRequirement();
		}
		if (this == other)
			return 0;
		if (!other.getClass().equals(getClass()))
			return getClass().getName().compareTo(other.getClass().getName());
		return toString().compareTo(other.toString());
	}

	public int compareForDisplay(ClientBlueprintRequirement other) {
		if (other instanceof IClientBlueprintRequirementFacade) {
			other = ((IClientBlueprintRequirementFacade) other)
					.getActualRequirement();
		}
		// Here a subclass counts as the same type as its superclass, unlike compareTo().
		if (!areSameRequirementType(other))
			return getClass().getName().compareTo(other.getClass().getName());
		return toPrettyString().compareTo(other.toPrettyString());
	}

	private boolean areSameRequirementType(ClientBlueprintRequirement other) {
		if (getClass().equals(other.getClass()))
			return true;
		if (getClass().isAssignableFrom(other.getClass())
				|| other.getClass().isAssignableFrom(getClass()))
			return true;
		return false;
	}

	public enum RequirementInstallState {
		INSTALLED, NOTINSTALLED, REMOVED, NOTAPPLICABLE, NEEDSUPDATE
	}

	/**
	 * Returns whether or not this requirement has been installed to the given
	 * profile. An overridden state takes precedence; otherwise the state is
	 * determined once and cached.
	 * 
	 * @return the install state of this requirement
	 */
	public final RequirementInstallState isInstalled(IClientBlueprintMeta meta,
			IProfile profile) {
		// isInstalled() never calls determineInstallState() while an override is set.
		if (overrideInstallState != null)
			return overrideInstallState;
		if (calculatedInstallState == null)
			calculatedInstallState = determineInstallState(meta, profile);
		return calculatedInstallState;
	}

	public void overrideInstallState(RequirementInstallState installState) {
		this.overrideInstallState = installState;
	}

	abstract protected RequirementInstallState determineInstallState(
			IClientBlueprintMeta meta, IProfile profile);

	public void initialize(ClientBlueprintRequirementScope scope) {
		this.scope = scope;
	}

	public ClientBlueprintRequirementScope getScopeIfKnown() {
		return scope;
	}

	abstract public String toPrettyString();

	/**
	 * The requirement can indicate that some other requirement is similar
	 * enough to this one to be placed adjacent to it to make a more aesthetic
	 * result.
	 */
	public boolean isSimilarTo(ClientBlueprintRequirement similarTo) {
		return false;
	}

	/**
	 * An unknown scope on either side means not similar. Known scopes must be the same constant.
	 */
	protected boolean areScopesSimilar(ClientBlueprintRequirement similarTo) {
		ClientBlueprintRequirementScope scope1 = getScopeIfKnown();
		if (scope1 == null)
			return false;
		ClientBlueprintRequirementScope scope2 = similarTo.getScopeIfKnown();
		if (scope2 == null)
			return false;
		if (scope1 != scope2)
			return false;
		return true;
	}

	public boolean isEmpty() {
		return false;
	}

	public boolean equivalent(ClientBlueprintRequirement other) {
		return this.equals(other);
	}

}
