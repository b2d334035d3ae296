/*
 * Converts a legacy installed profile, found by its blueprint id, into a new-style blueprint
 * snapshot with pending deltas. migrateBlueprint first tries the server copy and falls back to a
 * local snapshot carrying the profile's user id. It then records personal-scope requirements and
 * update sites read from the profile's addons.xml. For snapshots that are not server-based it also
 * adds base-scope branding, arguments, capabilities, a required pulse version and update sites,
 * taken from legacy branding and the cached resolve response. The deltas are saved through
 * ClientBlueprintStorage and the latest snapshot is read back; all members are static and only
 * constants are kept.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapabilityFlag;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredPulseVersion;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintTouchpointData;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.internal.legacy.LegacyBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.internal.legacy.LegacyBlueprintBrandingRegistry;
import com.privavik.pulse2.client.common.provisioning.internal.legacy.LegacyCommandLineArgument;
import com.privavik.pulse2.client.common.provisioning.internal.legacy.LegacyLocalSoftwareDefinition;
import com.privavik.pulse2.client.common.provisioning.internal.legacy.LegacyRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.internal.legacy.LegacyResolveResponse;
import com.privavik.pulse2.client.common.provisioning.internal.legacy.LegacyUpdateSiteReference;
import com.privavik.pulse2.common.util.PulseURIUtil;
import com.privavik.pulse2.model.ExcludedLicense;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IRequirement;

@SuppressWarnings("restriction")
public class LegacyBlueprintMigrator {

    private static final String COMMONEXEC_ID = "com.privavik.pulse2.client.common.exec";

    /**
     * Resolved against the profile's install folder, e.g.
     * <installFolder>/configuration/com.privavik.pulse2.client.common.exec/addons.xml.
     */
    private static final String STORAGE_DIRECTORY_SUFFIX = "configuration/" //$NON-NLS-1$
            + COMMONEXEC_ID + "/addons.xml"; //$NON-NLS-1$

    /**
     * True only when a profile carries this id in its pulse.blueprintid property and the legacy
     * branding registry also knows the id; either one alone gives false.
     */
    public static boolean hasBlueprint(String id) {
        IProfile profile = getProfile(id);
        if (profile != null
                && LegacyBlueprintBrandingRegistry.hasBrandingFor(id))
            return true;
        return false;
    }

    /**
     * Migrates the profile whose pulse.blueprintid equals id and returns the snapshot reloaded
     * from storage after the deltas are saved. Throws CoreException when no such profile exists,
     * when the server lookup fails with IOException, when a local-only migration has no cached
     * resolve response, or when saving or reloading fails. A CoreException from the server lookup
     * is not fatal; it switches to the local path.
     */
    public static ClientBlueprintSnapshot migrateBlueprint(String id)
            throws CoreException {
        IProfile profile = getProfile(id);
        if (profile == null)
            throw new CoreException(createFailure(
                    "Unable to migrate blueprint; unknown blueprint " + id));
        ClientBlueprintSnapshot snapshot = null;
        try {
            snapshot = ClientBlueprintServerLookup
                    .lookupBlueprint(id);
            // A server snapshot is reset to revision 0 and tagged with the legacy id as a
            // represented id, then cached as the server snapshot before any deltas are applied.
            snapshot.setRevision(0);
            snapshot.addRepesentedID(id);
            ClientBlueprintStorage
                    .saveCachedServerSnapshot(snapshot);
        } catch (CoreException e) {
            Logger.getLogger(LegacyBlueprintMigrator.class.getName()).log(
                    Level.WARNING,
                    "Unable to retreieve server snapshot; migrating using local data",
                    e.getStatus().getException());
            snapshot = new ClientBlueprintSnapshot(id, null, false);
            // getUserID yields -2 for a profile id it cannot split and -1 for none or zero, so
            // anything not positive is stored as -1; e.g. profile id "bp-42-x" gives 42, "bp--1-x"
            // gives -1.
            int userId = getUserID(profile);
            if (userId > 0)
                snapshot.setUserID(userId);
            else
                snapshot.setUserID(-1);
        } catch (IOException e) {
            throw new CoreException(new Status(IStatus.ERROR,
                    "com.privavik.pulse2.client.common.provisioning",
                    "Unable to retrieve server snapshot", e));
        }
        // Deltas are built over whichever snapshot was obtained; every later step adds to them and
        // nothing is written until saveLatestSnapshot at the end.
        ClientBlueprintPendingDeltas deltas = new ClientBlueprintPendingDeltas(
                snapshot);
        deltas.markQueuedChanges();
        // capture user changes
        ClientBlueprintRequirementScope scope = ClientBlueprintRequirementScope.PERSONAL;
        // Normalized update-site URIs already added; shared by the capability sites and the
        // services sites below, so each site is added once even when several entries point at it.
        Set<URI> archivesRequested = new HashSet<URI>();
        // addons.xml under the profile install folder; when it is missing, no personal-scope
        // requirements are migrated.
        File file = getPersistenceFile(profile);
        if (file.exists()) {
            LegacyLocalSoftwareDefinition lsd = new LegacyLocalSoftwareDefinition(
                    profile, file);
            // required capabilities
            for (LegacyRequiredCapability lrc : lsd.getRequiredCapabilities()) {
                // capture capability
                ClientBlueprintRequiredCapability rc = new ClientBlueprintRequiredCapability();
                rc.setName(lrc.getName());
                rc.setNamespace(lrc.getNamespace());
                LegacyUpdateSiteReference us = lrc.getUpdateSiteReference();
                if (us != null) {
                    // The capability records the normalized URI, the same form used as the key in
                    // archivesRequested.
                    URI uri = PulseURIUtil.normalize(us.getURI());
                    rc.setUpdateSiteURI(uri);
                    if (!archivesRequested.contains(uri)) {
                        archivesRequested.add(uri);
                        ClientBlueprintUpdateSite site = new ClientBlueprintUpdateSite();
                        site.setAlias(us.getName());
                        site.setUpdateSiteURI(uri);
                        site.setArtifacts(true);
                        site.setMetadata(true);
                        try {
                            // Conflicting requirements are dropped silently so one clash does not
                            // stop the migration; the same holds for every addRequirement call
                            // below.
                            deltas.addRequirement(scope, site);
                        } catch (ConflictingRequirementsException e) {
                        }
                    }

                }
                try {
                    deltas.addRequirement(scope, rc);
                } catch (ConflictingRequirementsException e) {
                }
            }
            // pulse archive links
            LegacyLocalSoftwareDefinition.PulseServicesLocalSoftwareDefinition pssd = lsd
                    .getPulseServicesLocalSoftwareDefinition();
            for (IRequirement req : pssd.getServicesRequiredCapabilities()) {
                // The cast requires every services requirement to be an IRequiredCapability; any
                // other kind throws ClassCastException.
                IRequiredCapability lrc = (IRequiredCapability) req;
                // capture capability
                ClientBlueprintRequiredCapability rc = new ClientBlueprintRequiredCapability();
                rc.setName(lrc.getName());
                rc.setNamespace(lrc.getNamespace());
                // Only the first parameter of the match expression is kept, as its string form.
                if (lrc.getFilter() != null)
                    rc.setFilter(lrc.getFilter().getParameters()[0].toString());
                rc.setOmniRange(lrc.getRange());
                // Requirements from the services definition carry the
                // NEEDS_MIGRATION_TO_REALM_SOFTWARE flag; the capabilities read above from
                // addons.xml do not.
                rc.setFlag(ClientBlueprintRequiredCapabilityFlag.NEEDS_MIGRATION_TO_REALM_SOFTWARE);
                try {
                    deltas.addRequirement(scope, rc);
                } catch (ConflictingRequirementsException e) {
                }
            }
            // capture source update sites
            pssd.getServicesUpdateSites();
            for (URI link : pssd.getServicesUpdateSites()) {
                link = PulseURIUtil.normalize(link);
                if (!archivesRequested.contains(link)) {
                    archivesRequested.add(link);
                    ClientBlueprintUpdateSite site = new ClientBlueprintUpdateSite();
                    // Services sites have no name of their own, so the alias is the unencoded URI
                    // text.
                    site.setAlias(URIUtil.toUnencodedString(link));
                    site.setUpdateSiteURI(link);
                    site.setArtifacts(true);
                    site.setMetadata(true);
                    site.setFlag(ClientBlueprintUpdateSite.ClientBlueprintUpdateSiteFlag.NEEDS_MIGRATION_TO_REALM_SOFTWARE);
                    try {
                        deltas.addRequirement(scope, site);
                    } catch (ConflictingRequirementsException e) {
                    }
                }
            }
        }
        // Base-scope data is rebuilt from legacy sources only when the snapshot is not
        // server-based; a server-based snapshot gets just the personal-scope deltas above.
        if (!snapshot.isServerBased()) {
            // legacy branding supplies realm, provider and presentation data
            LegacyBlueprintBranding legacyBlueprintBranding = LegacyBlueprintBrandingRegistry
                    .lookupBlueprint(id);
            // gather remaining data from the cached base response
            LegacyResolveResponse cachedResolveResponse = LegacyResolveResponse
                    .getCachedResolveResponse(profile);
            // Branding alone is not enough: product, licenses, arguments, capabilities, pulse
            // version and repositories all come from the cached response, so its absence aborts
            // the migration before anything is saved.
            if (cachedResolveResponse == null) {
                throw new CoreException(new Status(
                        IStatus.ERROR,
                        "com.privavik.pulse2.client.common.provisioning",
                        "No cached resolve response available for " + id
                                + "; unable to migrate profile"));
            }
            snapshot.setRealmID(legacyBlueprintBranding.getRealmId());
            // translate cached data into new snapshot entry
            // to be collected along with delta-based entries in lsd
            ClientBlueprintBranding bb = new ClientBlueprintBranding();
            bb.setAudience(legacyBlueprintBranding.getAudience());
            bb.setDescription(legacyBlueprintBranding.getDescription());
            // Copied into a TreeSet, with an empty set in place of null, so the branding never
            // holds a null license set.
            if (cachedResolveResponse.getExcludedLicenses() != null)
                bb.setExcludedLicenses(new TreeSet<ExcludedLicense>(cachedResolveResponse.getExcludedLicenses()));
            else
                bb.setExcludedLicenses(new TreeSet<ExcludedLicense>());
            bb.setImage(legacyBlueprintBranding.getIconData());
            bb.setInstallDirectoryName(legacyBlueprintBranding
                    .getBaseProductName());
            bb.setProduct(cachedResolveResponse.getProduct());
            bb.setProductBundle(legacyBlueprintBranding.getProductBundle());
            bb.setProgramGroupName(null);
            bb.setProvider(legacyBlueprintBranding.getProvider());
            bb.setShortcutName(null);
            bb.setTitle(legacyBlueprintBranding.getTitle());
            bb.setWorkspaceName(legacyBlueprintBranding.getBaseProductName());
            // Only positive ids are recorded; e.g. 17 adds the represented id rcb-17.
            if (cachedResolveResponse.getRealmCustomizedBlueprintID() > 0) {
                deltas.addRepresentedID("rcb-"
                        + cachedResolveResponse.getRealmCustomizedBlueprintID());
            }
            try {
                deltas.addRequirement(ClientBlueprintRequirementScope.BASE, bb);
            } catch (ConflictingRequirementsException e) {
                // ignore
            }
            // collect VM and command line arguments
            migrateArguments(deltas, cachedResolveResponse);
            // collect requirements from cached resolve response
            migrateRequiredCapability(deltas, cachedResolveResponse);
            // add required pulse version
            migrateRequiredPulseVersion(deltas, cachedResolveResponse);
            // consolidate and add update sites
            migrateUpdateSites(deltas, cachedResolveResponse);
        }
        // finish up and return latest blueprint snapshot
        try {
            // Save then reload, so the caller gets the snapshot as storage holds it rather than
            // the in-memory deltas.
            ClientBlueprintStorage.saveLatestSnapshot(deltas);
        } catch (IOException e) {
            e.printStackTrace();
            throw new CoreException(new Status(
                    IStatus.ERROR,
                    "com.privavik.pulse2.client.common.provisioning",
                    "Failure saving latest blueprint snapshot", e));
        }
        try {
            return ClientBlueprintStorage.getLatestSnapshot(id, false);
        } catch (IOException e) {
            throw new CoreException(new Status(
                    IStatus.ERROR,
                    "com.privavik.pulse2.client.common.provisioning",
                    "Failure loading latest blueprint snapshot", e));
        }
    }

    /**
     * Turns the cached program and VM argument strings into one osgi touchpoint data entry: each
     * argument gets a configure action that adds it and a matching unconfigure action that removes
     * it. The entry is added to base scope only when at least one argument was found, so empty
     * argument strings add nothing.
     */
    private static void migrateArguments(ClientBlueprintPendingDeltas deltas,
            LegacyResolveResponse cachedResolveResponse) {
        ClientBlueprintTouchpointData td = new ClientBlueprintTouchpointData();
        td.setTouchpointType("org.eclipse.equinox.p2.osgi");
        boolean argumentsAdded = false;
        for (LegacyCommandLineArgument arg : LegacyCommandLineArgument
                .listFromString(cachedResolveResponse.getCommandLineArguments())) {
            td.addAction("configure", "addProgramArg(programArg:"
                    + arg.toString() + ")");
            td.addAction("unconfigure", "removeProgramArg(programArg:"
                    + arg.toString() + ")");
            argumentsAdded = true;
        }
        for (LegacyCommandLineArgument arg : LegacyCommandLineArgument
                .listFromString(cachedResolveResponse.getVmArguments())) {
            td.addAction("configure", "addJVMArg(jvmArg:" + arg.toString() + ")");
            td.addAction("unconfigure", "removeJVMArg(jvmArg:"
                    + arg.toString() + ")");
            argumentsAdded = true;
        }
        if (argumentsAdded) {
            try {
                deltas.addRequirement(ClientBlueprintRequirementScope.BASE, td);
            } catch (ConflictingRequirementsException e) {
                // ignore
            }
        }
    }

    /**
     * Adds a base-scope required pulse version only when the cached response names one; the range
     * is copied unchanged.
     */
    private static void migrateRequiredPulseVersion(
            ClientBlueprintPendingDeltas deltas,
            LegacyResolveResponse cachedResolveResponse) {
        if (cachedResolveResponse.getRequiredPulseVersion() != null) {
            ClientBlueprintRequiredPulseVersion prv = new ClientBlueprintRequiredPulseVersion();
            prv.setOmniRange(cachedResolveResponse.getRequiredPulseVersion());
            try {
                deltas.addRequirement(ClientBlueprintRequirementScope.BASE, prv);
            } catch (ConflictingRequirementsException e) {
                // ignore
            }
        }
    }

    /**
     * Every cached required capability becomes a base-scope requirement with name, namespace,
     * range, the first filter parameter when a filter exists, and the
     * NEEDS_MIGRATION_TO_REALM_SOFTWARE flag. Each entry is cast to IRequiredCapability, so the
     * list must hold only that kind.
     */
    private static void migrateRequiredCapability(
            ClientBlueprintPendingDeltas deltas,
            LegacyResolveResponse cachedResolveResponse) {
        for (IRequirement req : cachedResolveResponse
                .getRequiredCapabilities()) {
            IRequiredCapability rc1 = (IRequiredCapability) req;
            // migrate every requirement, keeping its filter
            ClientBlueprintRequiredCapability rc2 = new ClientBlueprintRequiredCapability();
            rc2.setName(rc1.getName());
            rc2.setNamespace(rc1.getNamespace());
            if (rc1.getFilter() != null) {
                rc2.setFilter(rc1.getFilter().getParameters()[0].toString());
            }
            rc2.setOmniRange(rc1.getRange());
            rc2.setFlag(ClientBlueprintRequiredCapabilityFlag.NEEDS_MIGRATION_TO_REALM_SOFTWARE);
            try {
                deltas.addRequirement(ClientBlueprintRequirementScope.BASE, rc2);
            } catch (ConflictingRequirementsException e) {
                // ignore
            }
        }
    }

    /**
     * Merges artifact and metadata repositories into one update site per distinct URI, flagging
     * which roles it serves. E.g. artifacts [A] and metadata [A, B] give A with both flags and B
     * with metadata only. URIs are not normalized here, so only exactly equal URIs merge.
     */
    private static void migrateUpdateSites(
            ClientBlueprintPendingDeltas deltas,
            LegacyResolveResponse cachedResolveResponse) {
        List<URI> artifactRepositories = Arrays.asList(cachedResolveResponse
                .getArtifactRepositories());
        List<URI> metadataRepositories = Arrays.asList(cachedResolveResponse
                .getMetadataRepositories());
        Set<URI> all = new HashSet<URI>(artifactRepositories);
        all.addAll(metadataRepositories);
        for (URI uri : all) {
            ClientBlueprintUpdateSite bus = new ClientBlueprintUpdateSite();
            bus.setUpdateSiteURI(uri);
            bus.setArtifacts(artifactRepositories.contains(uri));
            bus.setMetadata(metadataRepositories.contains(uri));
            bus.setAlias(URIUtil.toUnencodedString(uri));
            try {
                deltas.addRequirement(ClientBlueprintRequirementScope.BASE, bus);
            } catch (ConflictingRequirementsException e) {
                // ignore
            }
        }
    }

    /**
     * Builds an ERROR status under the provisioning plug-in id with no exception attached.
     */
    private static IStatus createFailure(String message) {
        return new Status(IStatus.ERROR,
                "com.privavik.pulse2.client.common.provisioning", message);
    }

    /**
     * Scans every registered profile and returns the first whose pulse.blueprintid property equals
     * id, or null when none does; id must not be null.
     */
    private static IProfile getProfile(String id) {
        IProfileRegistry reg = P2Provider
                .service(IProfileRegistry.class);
        for (IProfile profile : reg.getProfiles()) {
            String blueprintId = profile.getProperty("pulse.blueprintid");
            if (id.equals(blueprintId))
                return profile;
        }
        return null;
    }

    /**
     * Resolves STORAGE_DIRECTORY_SUFFIX against the profile's org.eclipse.equinox.p2.installFolder
     * property; the returned file may not exist.
     */
    private static File getPersistenceFile(IProfile profile) {
        String installFolder = profile.getProperty("org.eclipse.equinox.p2.installFolder");
        File location = new File(installFolder);
        return new File(location, STORAGE_DIRECTORY_SUFFIX);
    }
    
    /**
     * Returns -2 when no profile matches, otherwise the profile-based result below.
     */
    public static int getUserID(String id) {
        IProfile profile = getProfile(id);
        if (profile == null)
            return -2 /* invalid */;
        return getUserID(profile);
    }

    /**
     * Result codes: a positive user id, -1 when none is known (zero or unparseable text), or -2
     * when the profile id cannot be split. The pulse.userid property wins; the profile id is
     * parsed only when that property is absent.
     */
    public static int getUserID(IProfile profile) {
        String userId = profile.getProperty("pulse.userid");
        if (userId == null) {
            // without pulse.userid, attempt to parse the user id out of the
            // profile id
            // (profile id is of format <blueprint_id>-<user_id>-<hash> or
            // <blueprint_id>--1-<hash> when no user id available
            String id = profile.getProfileId();
            // dashline is the index just after the first dash. If the next character is another
            // dash the user id is negative: in "bp--1-h" the search for the closing dash starts
            // one further, so "-1" is taken whole, while "bp-42-h" yields "42".
            int dashline = id.indexOf('-') + 1;
            int end;
            if (id.charAt(dashline) == '-')
                end = id.indexOf('-', dashline + 1);
            else
                end = id.indexOf('-', dashline);
            // With no closing dash indexOf gives -1, which is below dashline and yields -2.
            if (end < dashline)
                return -2 /* invalid */;
            userId = id.substring(dashline, end);
        }
        try {
            int resultId = Integer.parseInt(userId);
            // Zero is treated as no user, the same as an unparseable value.
            return (resultId != 0) ? resultId : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
