/*
 * Adds write access to a client blueprint's metadata. On top of the read view it inherits, it lets
 * callers set the target environment and the personal title, and add or remove requirements within
 * a given scope.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;

public interface IModifiableClientBlueprintMeta extends IClientBlueprintMeta {
	void setTargetEnvironment ( String environment );
	void setPersonalTitle ( String title );
	/**
	 * Declared to fail with distinct exceptions for a conflicting requirement, an invalid
	 * requirement or a scope that cannot be changed.
	 */
	void addRequirement ( ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement ) throws ConflictingRequirementsException, InvalidRequirementException, UnmodifiableScopeException;
	/**
	 * Only the case of a scope that cannot be changed is declared as an exception here; the other
	 * outcomes come back as the boolean.
	 */
	boolean removeRequirement ( ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement ) throws UnmodifiableScopeException;
}
