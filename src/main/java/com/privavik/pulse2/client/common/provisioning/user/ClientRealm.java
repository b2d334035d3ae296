package com.privavik.pulse2.client.common.provisioning.user;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

/**
 * A realm of the user, from a {@code <realm id="7" memberId="12">} element of the aboutMe reply,
 * whose {@code <group id="3" memberId="15"/>} children are the user's groups in that realm.
 */
public class ClientRealm {

	private String id;
	private ClientUser user;
	private int memberID;
	private Set<ClientGroup> groups = new HashSet<ClientGroup>();

	public ClientRealm(String id, ClientUser user) {
		this.id = id;
		this.user = user;
	}

	/**
	 * Replaces the member id and the groups with those of the element. A missing or non-numeric
	 * memberId or group id throws NumberFormatException.
	 */
	public void updateForResponse(Element el) {
		memberID = Integer.parseInt(el.getAttribute("memberId"));
		Set<ClientGroup> newGroups = new HashSet<ClientGroup>();
		for (Element groupEl : MaynstallElements.findChildren(el, "group")) {
			newGroups.add(new ClientGroup(Integer.parseInt(groupEl.getAttribute("id")),
					Integer.parseInt(groupEl.getAttribute("memberId"))));
		}
		groups = newGroups;
	}

	public String getID() {
		return id;
	}

	public ClientUser getUser() {
		return user;
	}

	/**
	 * The user's membership id in this realm.
	 */
	public int getMemberID() {
		return memberID;
	}

	public Collection<ClientGroup> getGroups() {
		return groups;
	}
}
