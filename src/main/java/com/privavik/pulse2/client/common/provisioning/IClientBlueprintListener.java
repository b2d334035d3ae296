package com.privavik.pulse2.client.common.provisioning;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

/**
 * A listener for various change events in the structure of the blueprint model.
 * 
 */
public interface IClientBlueprintListener {
	public void clientBlueprintChanged(ClientBlueprint blueprint);
	public void clientBlueprintRemoved(ClientBlueprint blueprint);
	public void clientBlueprintAdded(ClientBlueprint blueprint);
	/**
	 * oldID is the ID the blueprint had before the change; the blueprint itself carries the new
	 * one.
	 */
	public void clientBlueprintIDUpdated(ClientBlueprint blueprint, String oldID );
}
