package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * Provides access to the actual requirement behind a facade.
 */
public interface IClientBlueprintRequirementFacade {
	
	/**
	 * Returns the requirement this facade wraps.
	 */
	public ClientBlueprintRequirement getActualRequirement();

}
