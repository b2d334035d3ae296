/*
 * Callbacks from a group; a listener passed as the source is not called.
 */
package com.privavik.pulse2.client.common.provisioning.changes;

public interface ISelectableGroupListener {
	public void itemsUpdated(ClientBlueprintSelectableGroup group,
			Object source);

	public void groupUpdated(ClientBlueprintSelectableGroup group,
			Object source);
}
