/*
 * Records that a blueprint is shared with one member, holding a member ID, a display name and a
 * set of member permissions. fromXML and toXML map the ID and name to attributes and each
 * permission to a permission child element whose id is the enum name. Any two member shares with
 * the same ID conflict, while equals and hashCode look only at the ID and permissions. validate
 * always returns OK, and determineInstallState reports NOTAPPLICABLE.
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
 * Shares a blueprint with a member, with a set of permissions
 * 
 * 
 */

public class ClientBlueprintSharedWithMember extends ClientBlueprintRequirement
		{
	/**
	 * Stays -1 until setMemberID or fromXML assigns an ID.
	 */
	private int memberID = -1;
	private String displayedAs = null;
	private Set<Permission> permissions = new HashSet<Permission>();

	public void setMemberID(int memberID) {
		this.memberID = memberID;
	}

	public int getMemberID() {
		return memberID;
	}

	public void setDisplayedAs(String displayedAs) {
		this.displayedAs = displayedAs;
	}

	public String getDisplayedAs() {
		return displayedAs;
	}

	/**
	 * Returns the live set; changes through it alter equality and the hash.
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
	 * Stores the given set by reference, not as a copy.
	 */
	public void setPermissions(Set<Permission> permissions) {
		this.permissions = permissions;
	}

	/**
	 * Permissions play no part; only the member ID decides a conflict.
	 */
	public boolean conflictsWith(ClientBlueprintRequirement req) {
		if (req instanceof ClientBlueprintSharedWithMember
				&& ((ClientBlueprintSharedWithMember) req).memberID == memberID)
			return true;
		return false;
	}

	public IStatus validate(Set<ClientBlueprintRequirement> reqs) {
		return Status.OK_STATUS;
	}

	/**
	 * displayedAs is not compared, matching hashCode.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof ClientBlueprintSharedWithMember))
			return false;
		ClientBlueprintSharedWithMember r = (ClientBlueprintSharedWithMember) obj;
		if (!permissions.equals(r.getPermissions()))
			return false;
		if (memberID != r.getMemberID())
			return false;
		return true;
	}

	public int hashCode() {
		// Example: member 2 holding only EDIT hashes to 2*69 + EDIT.hashCode().
		return memberID * 69 + permissions.hashCode();
	}

	public String toString() {
		return "SharedWithMember [" + "memberID=" + memberID
				+ "; displayedAs=" + displayedAs + "; permissions="
				+ permissions + "]";
	}

	/**
	 * Copies the permission set so the clone can change independently; scope, lock and install
	 * state start fresh.
	 */
	public ClientBlueprintRequirement clone() {
		ClientBlueprintSharedWithMember r = new ClientBlueprintSharedWithMember();
		r.memberID = memberID;
		r.permissions = new HashSet<Permission>(permissions);
		r.displayedAs = displayedAs;
		return r;
	}

	public void fromXML(Element ele) {
		// Without a memberID attribute, parseInt receives null and throws NumberFormatException.
		memberID = Integer.parseInt(getAttr(ele, "memberID"));
		displayedAs = getAttr(ele, "displayedAs");
		// Empties the existing set object in place before refilling it.
		permissions.clear();

		for (Iterator<?> perms = MaynstallElements.findChildren(ele,
				"permission").iterator(); perms.hasNext();) {
			Element permEle = (Element) perms.next();
			// An unknown id makes valueOf throw IllegalArgumentException.
			permissions.add(Permission.valueOf(permEle.getAttribute("id")));
		}
	}

	public void toXML(Element ele) {
		setAttr(ele, "memberID", String.valueOf(memberID));
		// A null or blank display name removes the attribute.
		setAttr(ele, "displayedAs", displayedAs);

		for (Permission i : permissions) {
			Element permEle = MaynstallElements
					.createElement(ele, "permission");
			permEle.setAttribute("id", i.name());
		}
	}

	public enum Permission {
		EDIT, OWNER, RESHARE
	}

	@Override
	protected RequirementInstallState determineInstallState(IClientBlueprintMeta meta, IProfile profile) {
		return RequirementInstallState.NOTAPPLICABLE;
	}

	@Override
	public String toPrettyString() {
		return "shared with member " + displayedAs;
	}

}
