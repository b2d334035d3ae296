package com.privavik.pulse2.model.properties;

/**
 * The scope of a realm blueprint. toString gives its primary ID, "rb-&lt;id&gt;".
 */
public class RealmBlueprintScope extends PropertyScope {

	private final int realmBlueprintId;

	public RealmBlueprintScope(int realmBlueprintId) {
		this.realmBlueprintId = realmBlueprintId;
	}

	public int getRealmBlueprintId() {
		return realmBlueprintId;
	}

	@Override
	public String toString() {
		return "rb-" + realmBlueprintId; //$NON-NLS-1$
	}
}
