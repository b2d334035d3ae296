package com.privavik.pulse2.model.properties;

/**
 * The scope of a realm member's blueprint. toString gives its primary ID, "rmb-&lt;id&gt;".
 */
public class RealmMemberBlueprintScope extends PropertyScope {

	private final int realmMemberBlueprintId;

	public RealmMemberBlueprintScope(int realmMemberBlueprintId) {
		this.realmMemberBlueprintId = realmMemberBlueprintId;
	}

	public int getRealmMemberBlueprintId() {
		return realmMemberBlueprintId;
	}

	@Override
	public String toString() {
		return "rmb-" + realmMemberBlueprintId; //$NON-NLS-1$
	}
}
