/*
 * Keeps uncommitted edits on top of a persisted ClientBlueprintSnapshot. Requirement edits are
 * stored per scope as pending additions and removals, and getRequirementsByScope derives the live
 * set as persisted minus removals plus additions. Most other getters return a local override when
 * one is set and otherwise defer to the snapshot. getMergedRequirements folds the live
 * requirements of all scopes into one set, then folds in requirements contributed by provisioning
 * customizers, which are computed once and cached. Any pending requirement change or new target
 * environment raises getRevision by one, and the reported version with it.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.blueprint.IPersistableBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizer;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizerService;
import com.privavik.pulse2.client.common.provisioning.customizer.ProvisioningCustomizationContext;
import com.privavik.pulse2.common.util.BundleIdentifier;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.osgi.framework.Version;

public class ClientBlueprintPendingDeltas implements IClientBlueprintMeta,
		IPersistableBlueprintMeta, IModifiableClientBlueprintMeta {

	/**
	 * Indexes into changes: ADDITIONS holds requirements to add, REMOVALS persisted requirements
	 * to drop.
	 */
	private static final int ADDITIONS = 0;
	private static final int REMOVALS = 1;

	private final ClientBlueprintSnapshot persistedSnapshot;

	/**
	 * Entries are created on first access by getRequirementsByAction, so a scope can map to an
	 * empty set.
	 */
	private final SortedMap<ClientBlueprintRequirementScope, SortedSet<ClientBlueprintRequirement>>[] changes;

	/**
	 * Only ever set to true. hasQueuedChanges also answers true when the snapshot already does.
	 */
	private boolean hasQueuedChanges = false;
	private SortedSet<String> ids = new TreeSet<String>();
	private boolean orphaned = false;
	/**
	 * Distinguishes an explicit setOrphanedFromServer(false) from never having been set, which
	 * falls back to the snapshot.
	 */
	private boolean orphanedSet = false;
	private String targetEnvironment;

	/**
	 * True while customizers run, so that their calls back into getMergedRequirements skip the
	 * customization step instead of recursing.
	 */
	private boolean isInTransientCustomization;
	private ProvisioningCustomizationContext transientCustomization;

	private SortedSet<BundleIdentifier> toPersistInstalledBundles;
	private byte[] toPersistInstalledBundlesSignature;
	private String overriddenID;
	/**
	 * -1 means no override, so setUserID(-1) restores the snapshot's user ID.
	 */
	private int overriddenUserID = -1;
	private SortedSet<ClientBlueprintRequirementScope> overriddenUnmodifiableScopes = null;

	public ClientBlueprintPendingDeltas(ClientBlueprintSnapshot persisted) {
		this.persistedSnapshot = persisted;
		// Java cannot create a generic array, so a raw SortedMap array is made and filled with one
		// TreeMap per action.
		this.changes = new SortedMap[2];
		this.changes[ADDITIONS] = new TreeMap<ClientBlueprintRequirementScope, SortedSet<ClientBlueprintRequirement>>();
		this.changes[REMOVALS] = new TreeMap<ClientBlueprintRequirementScope, SortedSet<ClientBlueprintRequirement>>();
	}

	public String getPrimaryID() {
		if (this.overriddenID != null) {
			return this.overriddenID;
		}
		return this.persistedSnapshot.getPrimaryID();
	}

	public void setPrimaryID(String primaryID) {
		this.overriddenID = primaryID;
	}

	@Deprecated
	public Version getVersion() {
		return new Version(getOmniVersion().toString());
	}

	@Override
	public org.eclipse.equinox.p2.metadata.Version getOmniVersion() {
		// The revision is zero-padded to ten digits, e.g. revision 42 gives 2.0.0.0000000042.
		DecimalFormat df = new DecimalFormat("0000000000");
		return org.eclipse.equinox.p2.metadata.Version
				.parseVersion("2.0.0."
						+ df.format(getRevision()));
	}

	/**
	 * Checks the new requirement against its scope's live set first and throws on the first
	 * conflict before changing anything. If an equal requirement is pending removal, that removal
	 * is cancelled so the persisted copy stays. Otherwise the requirement joins the additions.
	 */
	public void addRequirement(ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement)
			throws ConflictingRequirementsException {
		for (ClientBlueprintRequirement clientBlueprintRequirement : getRequirementsByScope(scope)) {
			if (requirement.conflictsWith(clientBlueprintRequirement)) {
				throw new ConflictingRequirementsException(requirement,
						clientBlueprintRequirement);
			}
		}

		requirement.initialize(scope);

		SortedSet<ClientBlueprintRequirement> adds = getRequirementsByAction(
				scope, ADDITIONS);
		SortedSet<ClientBlueprintRequirement> removes = getRequirementsByAction(
				scope, REMOVALS);
		if (removes.contains(requirement)) {
			removes.remove(requirement);
		} else {
			adds.add(requirement);
		}
	}

	/**
	 * Cancels a pending addition if there is one. Otherwise it schedules removal only when the
	 * snapshot holds the requirement. It returns false for a requirement found in neither place,
	 * with nothing changed.
	 */
	public boolean removeRequirement(ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		SortedSet<ClientBlueprintRequirement> adds = getRequirementsByAction(
				scope, ADDITIONS);
		SortedSet<ClientBlueprintRequirement> removes = getRequirementsByAction(
				scope, REMOVALS);
		if (adds.contains(requirement)) {
			adds.remove(requirement);
			return true;
		}
		if (this.persistedSnapshot.getRequirementsByScope(scope).contains(
				requirement)) {
			removes.add(requirement);
			return true;
		}
		return false;
	}

	/**
	 * Builds a new set on each call, e.g. persisted {a, b} with removal {b} and addition {c} gives
	 * {a, c}. Editing the result leaves the pending changes untouched.
	 */
	public SortedSet<ClientBlueprintRequirement> getRequirementsByScope(
			ClientBlueprintRequirementScope scope) {
		SortedSet<ClientBlueprintRequirement> base = new TreeSet<ClientBlueprintRequirement>();
		base.addAll(this.persistedSnapshot.getRequirementsByScope(scope));
		base.removeAll(getRequirementsByAction(scope, REMOVALS));
		base.addAll(getRequirementsByAction(scope, ADDITIONS));
		return base;
	}

	/**
	 * Returns the stored set itself, creating an empty one if absent, so callers edit the pending
	 * changes in place.
	 */
	private SortedSet<ClientBlueprintRequirement> getRequirementsByAction(
			ClientBlueprintRequirementScope scope, int action) {
		SortedSet<ClientBlueprintRequirement> actionSet = this.changes[action]
				.get(scope);
		if (actionSet == null) {
			actionSet = new TreeSet<ClientBlueprintRequirement>();
			this.changes[action].put(scope, actionSet);
		}
		return actionSet;
	}

	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		// Only the two change maps and the snapshot take part here and in equals. Local overrides
		// such as the primary ID or target environment do not.
		result = prime * result + Arrays.hashCode(this.changes);
		result = prime
				* result
				+ ((this.persistedSnapshot == null) ? 0 : this.persistedSnapshot
						.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ClientBlueprintPendingDeltas other = (ClientBlueprintPendingDeltas) obj;
		if (!Arrays.equals(this.changes, other.changes))
			return false;
		if (this.persistedSnapshot == null) {
			if (other.persistedSnapshot != null)
				return false;
		} else if (!this.persistedSnapshot.equals(other.persistedSnapshot))
			return false;
		return true;
	}

	public boolean isServerBased() {
		return this.persistedSnapshot.isServerBased();
	}

	public boolean hasQueuedChanges() {
		if (this.hasQueuedChanges) {
			return true;
		}
		return this.persistedSnapshot.hasQueuedChanges();
	}

	public boolean isOrphanedFromServer() {
		if (this.orphanedSet) {
			return this.orphaned;
		}
		return this.persistedSnapshot.isOrphanedFromServer();
	}

	public boolean isScopeModifiable(ClientBlueprintRequirementScope scope) {
		return this.persistedSnapshot.isScopeModifiable(scope);
	}

	public SortedSet<ClientBlueprintRequirementScope> getUnmodifiableScopes() {
		if (this.overriddenUnmodifiableScopes != null) {
			return this.overriddenUnmodifiableScopes;
		}
		return this.persistedSnapshot.getUnmodifiableScopes();
	}

	/**
	 * Scopes are checked by content because plain reads create empty entries. A target environment
	 * counts only when it differs from the persisted one. Overrides such as user ID or installed
	 * bundles do not count.
	 */
	public boolean hasUnpersistedChanges() {
		for (ClientBlueprintRequirementScope key : this.changes[ADDITIONS]
				.keySet()) {
			if (!this.changes[ADDITIONS].get(key).isEmpty()) {
				return true;
			}
		}
		for (ClientBlueprintRequirementScope key : this.changes[REMOVALS]
				.keySet()) {
			if (!this.changes[REMOVALS].get(key).isEmpty()) {
				return true;
			}
		}
		return this.targetEnvironment != null
				&& !this.targetEnvironment.equals(this.persistedSnapshot.getTargetEnvironment());
	}

	public void markQueuedChanges() {
		this.hasQueuedChanges = true;
	}

	public boolean containsID(String cbid) {
		if (ids.contains(cbid)) {
			return true;
		}
		return this.persistedSnapshot.containsID(cbid);
	}

	/**
	 * Union of the IDs added here, the snapshot's IDs and the current primary ID, which may be the
	 * overridden one.
	 */
	public SortedSet<String> getRepresentedIDs() {
		SortedSet<String> cbids = new TreeSet<String>();
		cbids.addAll(ids);
		cbids.addAll(this.persistedSnapshot.getRepresentedIDs());
		cbids.add(getPrimaryID());
		return cbids;
	}

	public void addRepresentedID(String cbid) {
		ids.add(cbid);
	}

	public int getUserID() {
		if (this.overriddenUserID != -1) {
			return this.overriddenUserID;
		}
		return this.persistedSnapshot.getUserID();
	}

	public long getRevision() {
		// While any addition, removal or new target environment is pending, the revision reads
		// one higher than the persisted one.
		return this.persistedSnapshot.getRevision()
				+ (hasUnpersistedChanges() ? 1 : 0);
	}

	public long getServerRevisionForScope(
			ClientBlueprintRequirementScope scope) {
		return this.persistedSnapshot.getServerRevisionForScope(scope);
	}

	public int getRealmID() {
		return this.persistedSnapshot.getRealmID();
	}

	public void setOrphanedFromServer(boolean orphaned) {
		this.orphaned = orphaned;
		this.orphanedSet = true;
	}

	public Set<Integer> getAssociatedFolderIDs() {
		return this.persistedSnapshot.getAssociatedFolderIDs();
	}

	public String getFilter() {
		return this.persistedSnapshot.getFilter();
	}

	/**
	 * An orphaned blueprint is never shared. Any group share gives true, and with no member shares
	 * the snapshot decides. Two or more member shares give true, while exactly one gives false.
	 */
	public boolean isShared() {
		if (isOrphanedFromServer()) {
			return false;
		}
		int membCount = 0;
		for (ClientBlueprintRequirement req : getRequirementsByScope(ClientBlueprintRequirementScope.SHARED)) {
			if (req instanceof ClientBlueprintSharedWithGroup) {
				return true;
			} else if (req instanceof ClientBlueprintSharedWithMember) {
				membCount++;
			}
		}
		if (membCount == 0) {
			return this.persistedSnapshot.isShared();
		} else if (membCount > 1) {
			return true;
		}
		return false;
	}

	public int getCatalogUID() {
		return this.persistedSnapshot.getCatalogUID();
	}

	public byte[] getRequirementsSignature() {
		return this.persistedSnapshot.getRequirementsSignature();
	}

	public SortedSet<BundleIdentifier> getInstalledBundles() {
		if ((this.toPersistInstalledBundles != null)) {
			return this.toPersistInstalledBundles;
		}
		return this.persistedSnapshot.getInstalledBundles();
	}

	public byte[] getInstalledBundlesChecksum() {
		return this.persistedSnapshot.getInstalledBundlesChecksum();
	}

	public byte[] getInstalledBundlesSignature() {
		if (this.toPersistInstalledBundlesSignature != null) {
			return this.toPersistInstalledBundlesSignature;
		}
		return this.persistedSnapshot.getInstalledBundlesSignature();
	}

	public byte[] getRequirementsChecksum() {
		return this.persistedSnapshot.getRequirementsChecksum();
	}

	public String getTargetEnvironment() {
		if (this.targetEnvironment != null) {
			return this.targetEnvironment;
		}
		return this.persistedSnapshot.getTargetEnvironment();
	}

	public void setTargetEnvironment(String targetEnvironment) {
		this.targetEnvironment = targetEnvironment;
	}

	public org.eclipse.equinox.p2.metadata.Version getCompatibilityVersion() {
		return this.persistedSnapshot.getCompatibilityVersion();
	}

	/**
	 * Returns the first requirement of the given type in the merged set's sort order,
	 * customizations included, or null when none matches.
	 */
	@SuppressWarnings("unchecked")
	public <E extends ClientBlueprintRequirement> E getMergedRequirement(
			Class<E> requirementType) {
		for (ClientBlueprintRequirement pr : getMergedRequirements(false)) {
			if (requirementType.isInstance(pr)) {
				return (E) pr;
			}
		}

		return null;
	}

	public ClientBlueprintBranding getBranding() {
		return getMergedRequirement(ClientBlueprintBranding.class);
	}

	/**
	 * Scopes are visited in declaration order. Each requirement is merged into the first existing
	 * entry whose mergeWith result is non-null, and that result replaces the entry; unmerged ones
	 * are added as they are. Customizer requirements are then folded in the same way, except
	 * during the customizers' own run.
	 */
	public synchronized SortedSet<ClientBlueprintRequirement> getMergedRequirements(
			boolean customize) {
		SortedSet<ClientBlueprintRequirement> requirements = new TreeSet<ClientBlueprintRequirement>();
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			for (ClientBlueprintRequirement r2 : getRequirementsByScope(scope)) {
				boolean adapted = false;
				for (ClientBlueprintRequirement r1 : requirements) {
					ClientBlueprintRequirement mr = r2.mergeWith(r1);
					if (mr != null) {
						requirements.remove(r1);
						requirements.add(mr);
						adapted = true;
						// Leaving the loop at once is needed, since the set was just changed and
						// its iterator must not be used again.
						break;
					}
				}
				if (!adapted) {
					requirements.add(r2);
				}
			}
		}

		if (!this.isInTransientCustomization) {
			if (this.transientCustomization == null) {
				initializeCustomizations();
			}
			Set<ClientBlueprintRequirement> transientRequirements = this.transientCustomization
					.getRequirements();
			if (transientRequirements != null) {
				for (ClientBlueprintRequirement r2 : transientRequirements) {
					boolean adapted = false;
					for (ClientBlueprintRequirement r1 : requirements) {
						ClientBlueprintRequirement mr = r2.mergeWith(r1);
						if (mr != null) {
							requirements.remove(r1);
							requirements.add(mr);
							adapted = true;
							break;
						}
					}
					if (!adapted) {
						requirements.add(r2);
					}
				}
				return requirements;
			}
		}

		return requirements;
	}

	/**
	 * Runs every registered customizer against a context built on this object, and stores the
	 * context only after all of them return. If one throws, the finally block clears the flag and
	 * the next call tries again. Both this method and getMergedRequirements are synchronized, so a
	 * customizer calling back on the same thread re-enters the lock and sees the flag set.
	 */
	private synchronized void initializeCustomizations() {
		if (this.transientCustomization == null) {
			try {
				this.isInTransientCustomization = true;
				ProvisioningCustomizationContext context = new ProvisioningCustomizationContext(
						this) {
				};
				IPulseProvisioningCustomizerService service = P2Provider
						.service(IPulseProvisioningCustomizerService.class);
				for (IPulseProvisioningCustomizer customizer : service
						.getCustomizers()) {
					customizer.customizeBlueprint(context);
				}
				this.transientCustomization = context;
			} finally {
				this.isInTransientCustomization = false;
			}
		}
	}

	/**
	 * Clears the scope's pending edits, schedules removal of every persisted requirement there and
	 * adds clones of the source's, so the scope's live set becomes the source's.
	 */
	public void replaceRequirementsAtScope(IClientBlueprintMeta sourceProfile,
			ClientBlueprintRequirementScope scope) {
		SortedSet<ClientBlueprintRequirement> adds = getRequirementsByAction(
				scope, ADDITIONS);
		SortedSet<ClientBlueprintRequirement> removes = getRequirementsByAction(
				scope, REMOVALS);
		adds.clear();
		removes.clear();
		removes.addAll(this.persistedSnapshot.getRequirementsByScope(scope));
		for (ClientBlueprintRequirement requirement : sourceProfile
				.getRequirementsByScope(scope)) {
			adds.add(requirement.clone());
		}
	}

	/**
	 * Always throws; a title cannot be set through this object.
	 */
	@Override
	public void setPersonalTitle(String title) {
		throw new IllegalStateException("Can not be called directly on this object");
	}

	public void setInstalledBundles(
			SortedSet<BundleIdentifier> toPersistInstalledBundles) {
		this.toPersistInstalledBundles = toPersistInstalledBundles;
	}

	public void setInstalledBundlesSignature(
			byte[] toPersistInstalledBundlesSignature) {
		this.toPersistInstalledBundlesSignature = toPersistInstalledBundlesSignature;
	}

	public ClientBlueprintBranding getUncustomizedBranding() {
		return ClientBlueprintServices.getUncustomizedBlueprintBranding(this);
	}

	public ClientBlueprintSnapshot getBaseBlueprint() {
		return persistedSnapshot;
	}

	public void setUserID(int userID) {
		this.overriddenUserID = userID;
	}

	public void setUnmodifiableScopes(
			SortedSet<ClientBlueprintRequirementScope> scopes) {
		this.overriddenUnmodifiableScopes = scopes;

	}
	
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		
		result.append("[");
		result.append("{Class:").append(getClass().getName()).append("},");
		
		// This can run the customizers on first use. The count is shown only when the merged set
		// is non-empty.
		SortedSet<ClientBlueprintRequirement> requirements = getMergedRequirements(true);
		if (requirements != null && requirements.size() > 0) {
			result.append("{pendingRequirements:").append(requirements.size()).append("}");
		}
			
		result.append("]");
		
		return result.toString();
	}
}
