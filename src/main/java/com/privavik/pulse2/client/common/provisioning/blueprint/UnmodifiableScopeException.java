/*
 * Signals that a blueprint cannot be modified on a scope. Its message names the blueprint's
 * primary ID and the scope constant, so neither argument may be null.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

public class UnmodifiableScopeException extends Exception {

	private static final long serialVersionUID = 5263785487963495130L;

	public UnmodifiableScopeException(IClientBlueprintMeta blueprint, ClientBlueprintRequirementScope scope) {
		super("Blueprint [" + blueprint.getPrimaryID() + "] is not modifiable on scope [" + scope.name() + "]");
	}

}
