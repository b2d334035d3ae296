/*
 * Base context handed to customizers. It holds the blueprint in use and a set of blueprint
 * requirements that customizers add to.
 */
package com.privavik.pulse2.client.common.provisioning.customizer;

import com.privavik.pulse2.client.common.provisioning.ClientEnvironmentServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.internal.ClientEnvironmentServicesInternal;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;

import java.util.HashSet;
import java.util.Set;

public abstract class ProvisioningCustomizationContext {

	protected String workspaceDirectory = null;
	private final IClientBlueprintMeta blueprint;
	private Set<ClientBlueprintRequirement> requirements = new HashSet<ClientBlueprintRequirement>();

	protected ProvisioningCustomizationContext(IClientBlueprintMeta blueprint) {
		this.blueprint = blueprint;
		
		// When nobody is logged in yet and the blueprint carries a positive user ID, that user is
		// loaded and its authenticated email becomes the logged-in user that getLoggedInUser then
		// returns. A zero or negative ID leaves it unset.
		if (ClientEnvironmentServices.getLoggedInUser() == null) {
			if (blueprint != null) {
				int userID = blueprint.getUserID();
				if (userID > 0) {
					ClientUser user = new ClientUser(userID);
					user.refreshUser();
					
					ClientEnvironmentServicesInternal.setLoggedInUser(user.getAuthenticatedEmail());
				}
			}
		}
	}

	public IClientBlueprintMeta getBlueprint() {
		return blueprint;
	}

	public String getLoggedInUser() {	
		return ClientEnvironmentServices.getLoggedInUser();	
	}

	public void addRequirement(ClientBlueprintRequirement requirement) {
		this.requirements.add(requirement);
	}

	/**
	 * Returns the set itself, so changes made by the caller show in this context.
	 */
	public Set<ClientBlueprintRequirement> getRequirements() {
		return this.requirements;
	}
	
}
