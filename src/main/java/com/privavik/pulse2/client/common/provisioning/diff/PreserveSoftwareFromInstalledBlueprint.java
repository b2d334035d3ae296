/*
 * Presents the latest blueprint as a blueprint meta, delegating most queries to it, while
 * re-marking the software resolved for each software requirement. Catalog software IDs listed in
 * softwareToUseInstalledDefinition keep the software resolved for the installed blueprint; other
 * IDs take the catalog's current entry when one exists. getRequirementsByScope does that
 * re-marking and, for the personal scope, can swap in a branding with an overriding title.
 * getMergedRequirements folds every scope together and then adds customizer contributions, which
 * are computed once, lazily, and cached. Installed bundles and their signature can be overridden
 * through setters; otherwise they fall back to the latest blueprint.
 */
package com.privavik.pulse2.client.common.provisioning.diff;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.blueprint.IPersistableBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizer;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizerService;
import com.privavik.pulse2.client.common.provisioning.customizer.ProvisioningCustomizationContext;
import com.privavik.pulse2.common.util.BundleIdentifier;

import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.equinox.p2.metadata.Version;

public class PreserveSoftwareFromInstalledBlueprint
		implements IClientBlueprintMeta, IPersistableBlueprintMeta {

	/**
	 * True only while initializeCustomizations is running customizers, so a getMergedRequirements
	 * call on this object during that run skips the customization step instead of starting
	 * initialization again.
	 */
	private boolean isInTransientCustomization;
	/**
	 * Cached result of running the customizers; null until the first getMergedRequirements call
	 * outside a customization run, then reused by every later call.
	 */
	private ProvisioningCustomizationContext transientCustomization;
	/**
	 * Source of the resolved software for IDs in softwareToUseInstalledDefinition.
	 */
	private IClientBlueprintMeta installedMeta;
	/**
	 * Blueprint that nearly every query delegates to and whose requirements are returned, with
	 * their resolved software re-marked.
	 */
	private ClientBlueprint latestMeta;
	/**
	 * Looked up once for latestMeta; getSoftware falls back to it for the newest definition of a
	 * software ID.
	 */
	private ClientCatalog catalog;
	/**
	 * Override for getInstalledBundles; null means the latest blueprint's set is returned.
	 */
	private SortedSet<BundleIdentifier> installedBundles;
	/**
	 * Override for getInstalledBundlesSignature; null means the latest blueprint's signature is
	 * returned.
	 */
	private byte[] installedBundlesSignature;
	/**
	 * Catalog software IDs that keep the installed blueprint's resolved software; null is treated
	 * like an empty set.
	 */
	private Set<Integer> softwareToUseInstalledDefinition;
	/**
	 * When not null, personal-scope requirements carry a branding whose title and shortcut name
	 * are this value.
	 */
	private String newTitle;

	/**
	 * The catalog is looked up here, so a catalog failure surfaces as a CoreException at
	 * construction rather than later in getSoftware.
	 */
	public PreserveSoftwareFromInstalledBlueprint(
			IClientBlueprintMeta installedMeta, ClientBlueprint latestMeta,
			Set<Integer> softwareToUseInstalledDefinition) throws CoreException {
		this.installedMeta = installedMeta;
		this.latestMeta = latestMeta;
		this.catalog = ClientCatalogServices
				.getCatalogForBlueprint(latestMeta);
		this.softwareToUseInstalledDefinition = softwareToUseInstalledDefinition;
	}

	public boolean containsID(String id) {
		return latestMeta.containsID(id);
	}

	public Set<Integer> getAssociatedFolderIDs() {
		return latestMeta.getAssociatedFolderIDs();
	}

	/**
	 * Taken from the merged requirements, so the personal title override and customizer
	 * contributions both apply; getUncustomizedBranding is the alternative without customizations.
	 */
	public ClientBlueprintBranding getBranding() {
		return getMergedRequirement(ClientBlueprintBranding.class);
	}

	public int getCatalogUID() {
		return latestMeta.getCatalogUID();
	}

	public Version getCompatibilityVersion() {
		return latestMeta.getCompatibilityVersion();
	}

	public String getFilter() {
		return latestMeta.getFilter();
	}

	public SortedSet<BundleIdentifier> getInstalledBundles() {
		if (installedBundles != null) {
			return installedBundles;
		} else {
			return latestMeta.getInstalledBundles();
		}
	}

	/**
	 * No checksum is available for this combined view; any caller gets an IllegalStateException.
	 */
	public byte[] getInstalledBundlesChecksum() {
		throw new IllegalStateException("Not supported.");
	}

	public byte[] getInstalledBundlesSignature() {
		if (installedBundlesSignature != null) {
			return installedBundlesSignature;
		} else {
			return latestMeta.getInstalledBundlesSignature();
		}
	}

	public Version getOmniVersion() {
		return latestMeta.getOmniVersion();
	}

	public String getPrimaryID() {
		return latestMeta.getPrimaryID();
	}

	public int getRealmID() {
		return latestMeta.getRealmID();
	}

	public SortedSet<String> getRepresentedIDs() {
		return latestMeta.getRepresentedIDs();
	}

	public byte[] getRequirementsChecksum() {
		throw new IllegalStateException("Not supported.");
	}

	/**
	 * Unlike the other delegating getters, this always answers null and never consults the latest
	 * blueprint.
	 */
	public byte[] getRequirementsSignature() {
		return null;
	}

	public long getRevision() {
		return latestMeta.getRevision();
	}

	public long getServerRevisionForScope(ClientBlueprintRequirementScope scope) {
		return latestMeta.getServerRevisionForScope(scope);
	}

	public String getTargetEnvironment() {
		return latestMeta.getTargetEnvironment();
	}

	public SortedSet<ClientBlueprintRequirementScope> getUnmodifiableScopes() {
		return latestMeta.getUnmodifiableScopes();
	}

	public int getUserID() {
		return latestMeta.getUserID();
	}

	public org.osgi.framework.Version getVersion() {
		return latestMeta.getVersion();
	}

	public boolean hasQueuedChanges() {
		return latestMeta.hasQueuedChanges();
	}

	public boolean hasUnpersistedChanges() {
		return latestMeta.hasUnpersistedChanges();
	}

	public boolean isOrphanedFromServer() {
		return latestMeta.isOrphanedFromServer();
	}

	public boolean isScopeModifiable(ClientBlueprintRequirementScope scope) {
		return latestMeta.isScopeModifiable(scope);
	}

	public boolean isServerBased() {
		return latestMeta.isServerBased();
	}

	public boolean isShared() {
		// Orphaned blueprints are reported as not shared, whatever the latest blueprint's own
		// sharing flag says.
		if (isOrphanedFromServer()) {
			return false;
		}
		return latestMeta.isShared();
	}

	/**
	 * Writes straight through to the latest blueprint, so the change is visible there as well.
	 */
	public void setTargetEnvironment(String targetEnvironment) {
		latestMeta.setTargetEnvironment(targetEnvironment);
	}

	public SortedSet<ClientBlueprintRequirement> getRequirementsByScope(
			ClientBlueprintRequirementScope scope) {
		SortedSet<ClientBlueprintRequirement> reqs = latestMeta
				.getRequirementsByScope(scope);
		// The resolved software is re-marked on the requirement objects the latest blueprint
		// handed back; no copy is made for this step.
		for (ClientBlueprintRequirement req : reqs) {
			if (req instanceof ClientBlueprintRequiredSoftware) {
				ClientBlueprintRequiredSoftware srs = (ClientBlueprintRequiredSoftware) req;
				ClientCatalogSoftware software = srs
						.retrieveSoftwareFromResolve();
				srs.markSoftwareInResolve(getSoftware(
						srs.getCatalogSoftwareID(), software));
			}
			if (req instanceof ClientBlueprintRelatedSoftware) {
				ClientBlueprintRelatedSoftware srs = (ClientBlueprintRelatedSoftware) req;
				ClientCatalogSoftware software = srs
						.retrieveSoftwareFromResolve();
				srs.markSoftwareInResolve(getSoftware(
						srs.getCatalogSoftwareID(), software));
			}
		}
		// Only the personal scope with a title override gets a new set: any branding is replaced
		// by a clone carrying the new title, or a fresh branding is added if none exists. Every
		// other scope returns the latest blueprint's own set.
		if (scope == ClientBlueprintRequirementScope.PERSONAL
				&& newTitle != null) {
			boolean brandingFound = false;
			SortedSet<ClientBlueprintRequirement> reqsCopy = new TreeSet<ClientBlueprintRequirement>();
			for (ClientBlueprintRequirement req : reqs) {
				if (!(req instanceof ClientBlueprintBranding)) {
					reqsCopy.add(req);
				} else {
					brandingFound = true;
					// Cloning keeps the latest blueprint's branding object at its old title.
					ClientBlueprintBranding cb = (ClientBlueprintBranding) req
							.clone();
					cb.setTitle(newTitle);
					cb.setShortcutName(newTitle);
					reqsCopy.add(cb);
				}
			}
			if (!brandingFound) {
				ClientBlueprintBranding cb = new ClientBlueprintBranding();
				cb.setTitle(newTitle);
				cb.setShortcutName(newTitle);
				reqsCopy.add(cb);
			}
			return reqsCopy;
		}
		return reqs;
	}

	/**
	 * Choice order: for a listed ID, the first of the installed blueprint's merged required or
	 * related software requirements with the same catalog ID and a non-null resolved software;
	 * otherwise the catalog's entry; otherwise the software passed in, which may be null. Example:
	 * if ID 7 is listed and installed with a resolved entry, that entry is returned; if ID 8 is
	 * unlisted and in the catalog, the catalog entry is returned.
	 */
	private ClientCatalogSoftware getSoftware(int softwareId,
			ClientCatalogSoftware software) {
		if (softwareToUseInstalledDefinition != null
				&& softwareToUseInstalledDefinition.contains(softwareId)) {
			// use the version of software resolved for the installed blueprint if possible
			for (ClientBlueprintRequirement req : installedMeta
					.getMergedRequirements(false)) {
				if (req instanceof ClientBlueprintRequiredSoftware) {
					ClientBlueprintRequiredSoftware srs = (ClientBlueprintRequiredSoftware) req;
					if (srs.getCatalogSoftwareID() == softwareId) {
						if (srs.retrieveSoftwareFromResolve() != null) {
							return srs.retrieveSoftwareFromResolve();
						}
					}
				}
				if (req instanceof ClientBlueprintRelatedSoftware) {
					ClientBlueprintRelatedSoftware srs = (ClientBlueprintRelatedSoftware) req;
					if (srs.getCatalogSoftwareID() == softwareId) {
						if (srs.retrieveSoftwareFromResolve() != null) {
							return srs.retrieveSoftwareFromResolve();
						}
					}
				}
			}
		}
		// no other options: replace software with latest only if available
		ClientCatalogSoftware newVersion = catalog
				.getSoftwareByID(softwareId, true);
		if (newVersion != null) {
			return newVersion;
		}
		return software;
	}

	/**
	 * Returns the first instance of the class in the merged set's sorted order, or null if there
	 * is none; the unchecked cast is guarded by isInstance.
	 */
	public <E extends ClientBlueprintRequirement> E getMergedRequirement(
			Class<E> requirementClass) {
		for (ClientBlueprintRequirement requirement : getMergedRequirements(false)) {
			if (requirementClass.isInstance(requirement)) {
				return (E) requirement;
			}
		}
		return null;
	}

	/*
	 * Requirements of every scope of the latest blueprint are combined; a
	 * requirement that merges with one already collected replaces it.
	 * Requirements contributed by customizations are merged the same way.
	 */

	public synchronized SortedSet<ClientBlueprintRequirement> getMergedRequirements(
			boolean refresh) {
		// Scopes are visited in enum declaration order. Each requirement is offered to the already
		// collected ones through mergeWith, and the first non-null result replaces the one it
		// merged with.
		SortedSet<ClientBlueprintRequirement> mergedRequirements = new TreeSet<ClientBlueprintRequirement>();
		for (ClientBlueprintRequirementScope next : ClientBlueprintRequirementScope
				.values()) {
			SortedSet<ClientBlueprintRequirement> ownRequirements = getRequirementsByScope(next);

			for (ClientBlueprintRequirement nextRequirement : ownRequirements) {
				boolean merged = false;
				for (Iterator<ClientBlueprintRequirement> i = mergedRequirements
						.iterator(); i.hasNext();) {
					ClientBlueprintRequirement existing = i.next();

					ClientBlueprintRequirement mergeResult = nextRequirement
							.mergeWith(existing);
					if (mergeResult != null) {
						mergedRequirements.remove(existing);
						mergedRequirements.add(mergeResult);
						merged = true;
						// Leaving the loop right after remove and add is required, because the set
						// has just been modified under its own iterator.
						break;
					}
				}
				if (!merged) {
					mergedRequirements.add(nextRequirement);
				}
			}
		}

		// Customizer requirements are merged with the same first-match replacement as scope
		// requirements. The refresh argument is not read, and the cached context is never cleared
		// here.
		if (!isInTransientCustomization) {
			if (transientCustomization == null) {
				initializeCustomizations();
			}
			Set<ClientBlueprintRequirement> customRequirements = transientCustomization
					.getRequirements();
			if (customRequirements != null) {
				for (ClientBlueprintRequirement nextRequirement : customRequirements) {
					boolean merged = false;
					for (Iterator<ClientBlueprintRequirement> i = mergedRequirements
							.iterator(); i.hasNext();) {
						ClientBlueprintRequirement existing = i.next();

						ClientBlueprintRequirement mergeResult = nextRequirement
								.mergeWith(existing);
						if (mergeResult != null) {
							mergedRequirements.remove(existing);
							mergedRequirements.add(mergeResult);
							merged = true;
							break;
						}
					}
					if (!merged) {
						mergedRequirements.add(nextRequirement);
					}
				}
			}
		}
		return mergedRequirements;
	}

	/**
	 * Synchronized on this like getMergedRequirements, so the nested call re-enters the lock and
	 * the null check inside runs at most one initialization at a time.
	 */
	private synchronized void initializeCustomizations() {
		if (transientCustomization == null) {
			isInTransientCustomization = true;
			try {
				// Customizers work on a context built from the latest blueprint, not on this
				// merged view.
				ProvisioningCustomizationContext customizationContext = new ProvisioningCustomizationContext(
						latestMeta) {
				};
				for (IPulseProvisioningCustomizer next : P2Provider
						.service(IPulseProvisioningCustomizerService.class)
						.getCustomizers()) {
					next.customizeBlueprint(customizationContext);
				}
				// Assigned only after every customizer has returned. If a customizer throws,
				// nothing is cached, the finally block resets the flag, and the next call tries
				// again.
				transientCustomization = customizationContext;
			} finally {
				isInTransientCustomization = false;
			}
		}
	}

	public void setInstalledBundles(SortedSet<BundleIdentifier> installedBundles) {
		this.installedBundles = installedBundles;
	}

	public void setInstalledBundlesSignature(byte[] installedBundlesSignature) {
		this.installedBundlesSignature = installedBundlesSignature;
	}

	/**
	 * Takes effect on the next getRequirementsByScope call for the personal scope; null turns the
	 * override off.
	 */
	public void setPersonalTitle(String newTitle) {
		this.newTitle = newTitle;
	}

	public ClientBlueprintBranding getUncustomizedBranding() {
		// This object is passed, so the service sees the merged view, including the title
		// override.
		return ClientBlueprintServices.getUncustomizedBlueprintBranding(this);
	}

}
