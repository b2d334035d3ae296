/*
 * Owner of groups; a group calls itemsUpdated after its items or state change.
 */
package com.privavik.pulse2.client.common.provisioning.changes;

public interface ISelectableItemsParent {

	public void itemChanged(ClientBlueprintSelectableItem item);

	public void itemsUpdated(ClientBlueprintSelectableGroup group);
}
