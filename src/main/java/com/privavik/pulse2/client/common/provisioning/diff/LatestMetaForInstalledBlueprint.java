/*
 * Presents an installed blueprint's metadata updated to its latest server blueprint: identity,
 * catalog, versions and most settings come from the latest blueprint, while shared and personal
 * requirements and their server revisions come from the installed one. Software referenced in any
 * scope's requirements is re-pointed at a chosen catalog definition. getMergedRequirements folds
 * every scope into one set by pairwise mergeWith, then folds in requirements added by provisioning
 * customizers, which run once, lazily, against the latest blueprint and are cached. Setters
 * override the installed bundles, their signature and the personal title shown in branding.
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

public class LatestMetaForInstalledBlueprint implements IClientBlueprintMeta,
        IPersistableBlueprintMeta {

    /**
     * Source of SHARED and PERSONAL requirements and revisions, of installed bundles when not
     * overridden, and of software definitions for IDs in softwareToUseInstalledDefinition.
     */
    private IClientBlueprintMeta installedMeta;
    private ClientBlueprint latestMeta;
    private ClientCatalog catalog;
    /**
     * Both the bundle set and its signature stay null until set, and the getters fall back to
     * installedMeta while they are null.
     */
    private SortedSet<BundleIdentifier> installedBundles;
    private byte[] installedBundlesSignature;
    /**
     * Catalog software IDs whose definition is taken from the installed blueprint rather than the
     * latest catalog; null means none.
     */
    private Set<Integer> softwareToUseInstalledDefinition;
    /**
     * Set through setPersonalTitle and applied to branding only in the PERSONAL scope.
     */
    private String newTitle;
    /**
     * True only while initializeCustomizations runs customizers; getMergedRequirements then skips
     * the customization pass.
     */
    private boolean isInTransientCustomization;
    /**
     * Null until the first customization pass completes, after which it is reused for every later
     * merge.
     */
    private ProvisioningCustomizationContext transientCustomization; //transient copy of customization

    public LatestMetaForInstalledBlueprint(IClientBlueprintMeta installedMeta,
            ClientBlueprint latestMeta,
            Set<Integer> softwareToUseInstalledDefinition) throws CoreException {
        this.installedMeta = installedMeta;
        this.latestMeta = latestMeta;
        // The catalog is resolved once here from the latest blueprint; a failed lookup surfaces as
        // the CoreException and no instance is built.
        catalog = ClientCatalogServices.getCatalogForBlueprint(latestMeta);
        this.softwareToUseInstalledDefinition = softwareToUseInstalledDefinition;
    }

    public boolean containsID(String id) {
        return latestMeta.containsID(id);
    }

    public Set<Integer> getAssociatedFolderIDs() {
        return latestMeta.getAssociatedFolderIDs();
    }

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
        if (installedBundles != null)
            return installedBundles;
        return installedMeta.getInstalledBundles();
    }

    /**
     * The checksum is not available from this merged view; callers must not ask for it.
     */
    public byte[] getInstalledBundlesChecksum() {
        throw new IllegalStateException("Not supported.");
    }

    public byte[] getInstalledBundlesSignature() {
        if (installedBundlesSignature != null)
            return installedBundlesSignature;
        return installedMeta.getInstalledBundlesSignature();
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
     * Always null, since the merged requirements carry no signature.
     */
    public byte[] getRequirementsSignature() {
        return null;
    }

    public long getRevision() {
        return latestMeta.getRevision();
    }

    /**
     * SHARED and PERSONAL revisions must match the installed requirements that
     * getRequirementsByScope returns for those scopes; every other scope follows the latest
     * blueprint.
     */
    public long getServerRevisionForScope(ClientBlueprintRequirementScope scope) {
        switch (scope) {
        case SHARED:
        case PERSONAL:
            return installedMeta.getServerRevisionForScope(scope);
        default:
            return latestMeta.getServerRevisionForScope(scope);
        }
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
        // An orphaned blueprint is reported as not shared even if the latest blueprint says it is.
        if (this.isOrphanedFromServer())
            return false;
        return latestMeta.isShared();
    }

    public void setTargetEnvironment(String targetEnvironment) {
        latestMeta.setTargetEnvironment(targetEnvironment);
    }

    /**
     * Takes SHARED and PERSONAL requirements from the installed blueprint and all others from the
     * latest, re-points every required and related software entry through getSoftware, and, for
     * PERSONAL with a title set, returns a new set with that title applied to branding.
     */
    public SortedSet<ClientBlueprintRequirement> getRequirementsByScope(
            ClientBlueprintRequirementScope scope) {
        SortedSet<ClientBlueprintRequirement> requirements;
        switch (scope) {
        case SHARED:
        case PERSONAL:
            requirements = installedMeta.getRequirementsByScope(scope);
            break;
        default:
            requirements = latestMeta.getRequirementsByScope(scope);
        }
        // replace all software definitions with the latest catalog's
        for (ClientBlueprintRequirement requirement : requirements) {
            if (requirement instanceof ClientBlueprintRequiredSoftware) {
                ClientBlueprintRequiredSoftware software = (ClientBlueprintRequiredSoftware) requirement;
                ClientCatalogSoftware resolve = software
                        .retrieveSoftwareFromResolve();
                // The chosen definition is recorded on the requirement object itself, passing its
                // current resolved software as the last fallback.
                software.markSoftwareInResolve(
                        getSoftware(software.getCatalogSoftwareID(), resolve));
            }
            if (requirement instanceof ClientBlueprintRelatedSoftware) {
                ClientBlueprintRelatedSoftware software = (ClientBlueprintRelatedSoftware) requirement;
                ClientCatalogSoftware resolve = software
                        .retrieveSoftwareFromResolve();
                software.markSoftwareInResolve(
                        getSoftware(software.getCatalogSoftwareID(), resolve));
            }
        }
        // The other scopes, or PERSONAL with no title set, return the requirement set without
        // copying it.
        if (scope == ClientBlueprintRequirementScope.PERSONAL
                && newTitle != null) {
            // need to substitute the new title if there is a branding in the
            // list
            boolean updated = false;
            SortedSet<ClientBlueprintRequirement> updatedList = new TreeSet<ClientBlueprintRequirement>();
            for (ClientBlueprintRequirement requirement : requirements) {
                if (requirement instanceof ClientBlueprintBranding) {
                    // The branding is cloned before the title is changed, so the requirement held
                    // by the source blueprint keeps its own title.
                    ClientBlueprintBranding newRequirement = (ClientBlueprintBranding) requirement
                            .clone();
                    // The personal title replaces both the display title and the shortcut name.
                    newRequirement.setTitle(newTitle);
                    newRequirement.setShortcutName(newTitle);
                    updatedList.add(newRequirement);
                    updated = true;
                } else {
                    updatedList.add(requirement);
                }
            }
            // With no branding in the PERSONAL scope, a bare branding carrying only the title is
            // added so the title still reaches getBranding.
            if (!updated) {
                ClientBlueprintBranding newBranding = new ClientBlueprintBranding();
                newBranding.setTitle(newTitle);
                newBranding.setShortcutName(newTitle);
                updatedList.add(newBranding);
            }
            return updatedList;
        }
        return requirements;
    }

    /**
     * Picks a definition in three steps: for IDs listed in softwareToUseInstalledDefinition, the
     * first resolved match in the installed blueprint's merged requirements; otherwise the latest
     * catalog's entry; otherwise the passed resolved software, which may be null.
     */
    private ClientCatalogSoftware getSoftware(int catalogSoftwareID,
            ClientCatalogSoftware resolvedSoftware) {
        if (softwareToUseInstalledDefinition != null
                && softwareToUseInstalledDefinition.contains(catalogSoftwareID)) {
            // A listed ID whose installed entry has no resolved software is not returned here and
            // falls through to the catalog lookup.
            for (ClientBlueprintRequirement req : installedMeta
                    .getMergedRequirements(false)) {
                if (req instanceof ClientBlueprintRequiredSoftware) {
                    ClientBlueprintRequiredSoftware required = (ClientBlueprintRequiredSoftware) req;
                    if (required.getCatalogSoftwareID() == catalogSoftwareID
                            && required.retrieveSoftwareFromResolve() != null) {
                        return required.retrieveSoftwareFromResolve();
                    }
                }
                if (req instanceof ClientBlueprintRelatedSoftware) {
                    ClientBlueprintRelatedSoftware related = (ClientBlueprintRelatedSoftware) req;
                    if (related.getCatalogSoftwareID() == catalogSoftwareID
                            && related.retrieveSoftwareFromResolve() != null) {
                        return related.retrieveSoftwareFromResolve();
                    }
                }
            }
        }
        ClientCatalogSoftware cachedCatalogSoftware = catalog
                .getSoftwareByID(catalogSoftwareID, true);
        // A catalog entry takes priority over the software the requirement already had resolved.
        if (cachedCatalogSoftware != null)
            return cachedCatalogSoftware;
        return resolvedSoftware;
    }

    /**
     * Returns the first requirement of the given type in the merged set's sort order, or null if
     * none; the unchecked cast holds because isInstance was tested first.
     */
    public <E extends ClientBlueprintRequirement> E getMergedRequirement(
            Class<E> requirementClass) {
        for (ClientBlueprintRequirement requirement : getMergedRequirements(false))
            if (requirementClass.isInstance(requirement))
                return (E) requirement;
        return null;
    }

    /**
     * The boolean argument is not read. Each requirement, taken scope by scope in enum order, is
     * offered to the existing results through mergeWith; the first non-null result replaces that
     * entry, otherwise the requirement is added as is. For example, with result {A} and a new B
     * where B.mergeWith(A) returns C, result becomes {C}; if it returns null, result becomes {A,
     * B}.
     */
    public synchronized SortedSet<ClientBlueprintRequirement> getMergedRequirements(boolean ignored) {
        SortedSet<ClientBlueprintRequirement> result = new TreeSet<ClientBlueprintRequirement>();

        //merge to pick up everything found in the traditional requirements
        for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope
                .values()) {
            SCOPE: for (ClientBlueprintRequirement requirement : getRequirementsByScope(scope)) {
                for (Iterator<ClientBlueprintRequirement> it = result.iterator(); it
                        .hasNext();) {
                    ClientBlueprintRequirement current = it
                            .next();
                    ClientBlueprintRequirement mergeResult = requirement
                            .mergeWith(current);
                    if (mergeResult != null) {
                        // After remove and add, the loop continues with the next outer requirement
                        // at once, so the iterator is never advanced over a set it no longer
                        // matches.
                        it.remove();
                        result.add(mergeResult);
                        continue SCOPE;
                    }
                }
                result.add(requirement);
            }
        }

        //merge again to pick up (and customize) all the stuff that's made it through customizers
        CUSTOMIZATION: if (!this.isInTransientCustomization) {
            if (this.transientCustomization == null)
                this.initializeCustomizations();
            Set<ClientBlueprintRequirement> requirements = this.transientCustomization
                    .getRequirements();
            // A context with no requirements leaves the scope merge unchanged.
            if (requirements == null)
                break CUSTOMIZATION;
            // Customization requirements merge by the same first-match rule as the scope pass,
            // after all scope requirements are already in the result.
            REQUIREMENT: for (ClientBlueprintRequirement requirement : requirements) {
                for (Iterator<ClientBlueprintRequirement> it = result.iterator(); it
                        .hasNext();) {
                    ClientBlueprintRequirement current = it
                            .next();
                    ClientBlueprintRequirement mergeResult = requirement
                            .mergeWith(current);
                    if (mergeResult != null) {
                        it.remove();
                        result.add(mergeResult);
                        continue REQUIREMENT;
                    }
                }
                result.add(requirement);
            }
        }

        return result;
    }

    /**
     * The early return keeps customizers from running twice when two threads reach an unset
     * context.
     */
    private synchronized void initializeCustomizations() {
        if (this.transientCustomization != null)
            return;

        this.isInTransientCustomization = true; //to prevent recursion
        try {
            // The context is built from the latest blueprint, not from this merged view, so
            // customizers see the server definition.
            ProvisioningCustomizationContext context = new ProvisioningCustomizationContext(
                    this.latestMeta) {
            };
            // Every registered customizer changes the same context in turn, in the order the
            // service returns them.
            IPulseProvisioningCustomizerService service = P2Provider
                    .service(IPulseProvisioningCustomizerService.class);
            for (IPulseProvisioningCustomizer customizer : service
                    .getCustomizers()) {
                customizer.customizeBlueprint(context);
            }
            // The context is cached only after all customizers finish; if one throws, the field
            // stays null and the next merge runs the whole pass again, while finally still clears
            // the flag.
            this.transientCustomization = context;
        } finally {
            this.isInTransientCustomization = false;
        }
    }

    public void setInstalledBundles(SortedSet<BundleIdentifier> installedBundles) {
        // Once set, these bundles replace the installed blueprint's in getInstalledBundles;
        // setting null restores the fallback.
        this.installedBundles = installedBundles;
    }

    public void setInstalledBundlesSignature(byte[] installedBundlesSignature) {
        this.installedBundlesSignature = installedBundlesSignature;
    }

    public void setPersonalTitle(String personalTitle) {
        // Takes effect on the next PERSONAL requirement read, where it becomes the branding title
        // and shortcut name.
        this.newTitle = personalTitle;
    }

    public ClientBlueprintBranding getUncustomizedBranding() {
        // The service receives this merged view, so it sees the substituted requirements rather
        // than either source blueprint alone.
        return ClientBlueprintServices.getUncustomizedBlueprintBranding(this);
    }

}
