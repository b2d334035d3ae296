/*
 * Checked exception reporting two blueprint requirements that cannot coexist. Its message joins
 * their toString forms with "conflicts with", and both requirements stay available through
 * getters.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

public class ConflictingRequirementsException extends Exception {
	private static final long serialVersionUID = 1L;
	private final ClientBlueprintRequirement requirementOne; 
	private final ClientBlueprintRequirement requirementTwo;
	
	public ConflictingRequirementsException(ClientBlueprintRequirement req1, ClientBlueprintRequirement req2) {
		super(req1 + " conflicts with " + req2);
		requirementOne = req1;
		requirementTwo = req2;
	}

	public ClientBlueprintRequirement getRequirementOne() {
		return requirementOne;
	}

	public ClientBlueprintRequirement getRequirementTwo() {
		return requirementTwo;
	}
}
