/*
 * Checked exception pairing a requirement with the IStatus that rejected it, such as a result of
 * validate. Its message combines both toString forms.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import org.eclipse.core.runtime.IStatus;

public class InvalidRequirementException extends Exception {

	private static final long serialVersionUID = 1L;
	private final ClientBlueprintRequirement requirement;
	private IStatus status;
	
	public InvalidRequirementException(ClientBlueprintRequirement requirement, IStatus status) {
		super(requirement + " is invalid due to " + status);
		this.requirement = requirement;
		this.status = status;
	}

	public ClientBlueprintRequirement getRequirement() {
		return requirement;
	}
	
	public IStatus getStatus() {
		return status;
	}

}
