package com.privavik.pulse2.client.common.provisioning.user;

/**
 * A group of one of the user's realms, with the user's membership id in that group.
 */
public class ClientGroup {

	private final int groupID;
	private final int memberID;

	public ClientGroup(int groupID, int memberID) {
		this.groupID = groupID;
		this.memberID = memberID;
	}

	public int getGroupID() {
		return groupID;
	}

	public int getMemberID() {
		return memberID;
	}

	/**
	 * Identity is the group id and member id together.
	 */
	public int hashCode() {
		return 31 * groupID + memberID;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ClientGroup))
			return false;
		ClientGroup other = (ClientGroup) obj;
		return groupID == other.groupID && memberID == other.memberID;
	}
}
