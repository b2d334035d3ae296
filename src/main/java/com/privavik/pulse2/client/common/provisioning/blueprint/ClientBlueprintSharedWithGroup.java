/*
 * Records that a blueprint is shared with one group, holding a group ID, a display name and a set
 * of group permissions. The requirement is read from and written to an XML element, where each
 * permission becomes a child element carrying the enum name. Two instances conflict when they name
 * the same group, and equality and hashing use only the ID and permissions. validate always
 * returns OK, and determineInstallState reports NOTAPPLICABLE.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

/**
 * Shares a blueprint with a group, with a set of permissions
 * 
 * 
 */

public class ClientBlueprintSharedWithGroup extends ClientBlueprintRequirement {
	/**
	 * Stays -1 until setGroupID or fromXML assigns an ID; toXML would then write "-1".
	 */
	private int groupID = -1;
	private String displayedAs = null;
	private Set<Permission> permissions = new HashSet<Permission>();

	public void setGroupID(int groupID) {
		this.groupID = groupID;
	}

	public int getGroupID() {
		return groupID;
	}

	public void setDisplayedAs(String displayedAs) {
		this.displayedAs = displayedAs;
	}

	public String getDisplayedAs() {
		return displayedAs;
	}

	/**
	 * Returns the live set, so a caller adding to it changes this requirement and its hash code.
	 */
	public Set<Permission> getPermissions() {
		return permissions;
	}

	public void addPermission(Permission permission) {
		permissions.add(permission);
	}

	public void removePermission(Permission permission) {
		permissions.remove(permission);
	}

	/**
	 * Keeps the caller's set itself rather than copying it.
	 */
	public void setPermissions(Set<Permission> permissions) {
		this.permissions = permissions;
	}

	/**
	 * Same group ID means a conflict, whatever the permissions.
	 */
	public boolean conflictsWith(ClientBlueprintRequirement req) {
		if (req instanceof ClientBlueprintSharedWithGroup
				&& ((ClientBlueprintSharedWithGroup) req).groupID == groupID)
			return true;
		return false;
	}

	public IStatus validate(Set<ClientBlueprintRequirement> reqs) {
		return Status.OK_STATUS;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ClientBlueprintSharedWithGroup))
			return false;
		ClientBlueprintSharedWithGroup r = (ClientBlueprintSharedWithGroup) obj;
		// displayedAs is left out here and in hashCode, so shares differing only in display name
		// are equal.
		if (!permissions.equals(r.getPermissions()))
			return false;
		if (groupID != r.getGroupID())
			return false;
		return true;
	}

	public int hashCode() {
		// Example: group 3 with no permissions hashes to 3*69 + 0 = 207, since an empty HashSet
		// hashes to 0.
		return groupID * 69 + permissions.hashCode();
	}

	public String toString() {
		return "SharedWithGroup [" + "groupID=" + groupID + "; displayedAs="
				+ displayedAs + "; permissions=" + permissions + "]";
	}

	/**
	 * The permission set is copied so edits on the clone leave the original alone; scope, lock and
	 * install state are not carried over.
	 */
	public ClientBlueprintRequirement clone() {
		ClientBlueprintSharedWithGroup r = new ClientBlueprintSharedWithGroup();
		r.groupID = groupID;
		r.permissions = new HashSet<Permission>(permissions);
		r.displayedAs = displayedAs;
		return r;
	}

	public void fromXML(Element ele) {
		// A missing groupID attribute makes getAttr return null, and parseInt then throws
		// NumberFormatException.
		groupID = Integer.parseInt(getAttr(ele, "groupID"));
		displayedAs = getAttr(ele, "displayedAs");
		// Clears in place, so a set passed earlier to setPermissions is emptied too.
		permissions.clear();

		for (Iterator<?> perms = MaynstallElements.findChildren(ele,
				"permission").iterator(); perms.hasNext();) {
			Element permEle = (Element) perms.next();
			// An id that is not a Permission name makes valueOf throw IllegalArgumentException.
			permissions.add(Permission
					.valueOf(permEle.getAttribute("id")));
		}
	}

	public void toXML(Element ele) {
		setAttr(ele, "groupID", String.valueOf(groupID));
		// A null or blank display name removes the attribute instead of writing it.
		setAttr(ele, "displayedAs", displayedAs);

		// Children follow the HashSet's iteration order.
		for (Permission i : permissions) {
			Element permEle = MaynstallElements
					.createElement(ele, "permission");
			permEle.setAttribute("id", i.name());
		}
	}

	public enum Permission {
		EVERYONE_EDIT, EVERYONE_OWNER, EVERYONE_RESHARE, GROUPADMIN_EDIT, GROUPADMIN_OWNER, GROUPADMIN_RESHARE
	}

	@Override
	protected RequirementInstallState determineInstallState(IClientBlueprintMeta meta, IProfile profile) {
		return RequirementInstallState.NOTAPPLICABLE;
	}

	@Override
	public String toPrettyString() {
		return "shared with group " + displayedAs;
	}

}
