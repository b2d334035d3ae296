/*
 * A client blueprint that persists to the in-memory store of TestingService rather than to disk,
 * so tests can save it, reload its snapshot and add requirements directly.
 */
package com.privavik.pulse2.client.common.provisioning.internal;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintPendingDeltas;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class TestingClientBlueprint extends ClientBlueprint {

	public TestingClientBlueprint(ClientBlueprintSnapshot persisted) {
		super(persisted);
	}

	@Override
	public IStatus persist(IProgressMonitor monitor) {
		// Storing must come before the lookup on the next line; otherwise no snapshot would exist
		// for this primary ID and persistedMeta would become null.
		TestingService.setTestingBlueprint(this);
		this.persistedMeta = TestingService.getTestingBlueprint(getPrimaryID());
		// Pending deltas are rebuilt from the reloaded snapshot, replacing the previous delta
		// object.
		this.pendingDeltas = new ClientBlueprintPendingDeltas(persistedMeta);
		return Status.OK_STATUS;
	}

	/**
	 * Writes the folder IDs straight into the persisted snapshot instead of recording them as a
	 * pending delta.
	 */
	public void setFolderIDs(Set<Integer> folderIDs) {
		persistedMeta.setAssociatedFolderIDs(folderIDs);
	}

	/**
	 * The requirement is checked against those already in the scope, and only ERROR severity is
	 * rejected, so warnings pass; the clone, not the argument itself, is added to the pending
	 * deltas.
	 */
	public void addTestingRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement) throws InvalidRequirementException, ConflictingRequirementsException {
		IStatus result = requirement.validate(getRequirementsByScope(scope));
		if( result.getSeverity() == IStatus.ERROR )
			throw new InvalidRequirementException(requirement, result);
		ClientBlueprintRequirement newReq = requirement.clone();
		pendingDeltas.addRequirement(scope, newReq);
	}
}
