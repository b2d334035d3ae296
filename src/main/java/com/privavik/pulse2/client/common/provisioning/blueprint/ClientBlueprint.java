/*
 * Wraps a stored blueprint snapshot with a layer of pending deltas, so requirement and identity
 * reads reflect edits that have not been saved yet. Edits go through addRequirement,
 * removeRequirement and replaceRequirementsAtScope into the deltas, and persist writes them to
 * local storage. Unless the blueprint is orphaned or offline-installer mode is on, persist then
 * syncs with the server and rebuilds both fields from the stored result. Installation state comes
 * from the blueprint registry entry, checked against the install folder and the p2 profile
 * registry, and is reset to NOT_INSTALLED when they disagree. Other methods diff the blueprint
 * against the installed snapshot or p2 profile, record applied installs, move IDs and users into
 * config.ini, and append to a per-blueprint audit log.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.OnlineStatusService;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRegistry.ClientBlueprintInstallState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRegistry.ClientBlueprintRegistryEntry;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizer;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizerService;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizerV2;
import com.privavik.pulse2.client.common.provisioning.customizer.ProvisioningCustomizationContext;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffCalculator;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffEntry;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffs;
import com.privavik.pulse2.client.common.provisioning.internal.Activator;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintPendingDeltas;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintServerLookup;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;
import com.privavik.pulse2.client.common.provisioning.internal.services.IModifiableClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.internal.services.InstalledBundleRegister;
import com.privavik.pulse2.client.common.provisioning.internal.services.RecordProfileEntryService;
import com.privavik.pulse2.client.common.provisioning.internal.services.RecordingDisabledException;
import com.privavik.pulse2.common.util.BundleIdentifier;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.RealmBlueprintScope;
import com.privavik.pulse2.model.properties.RealmMemberBlueprintScope;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.query.IUProfilePropertyQuery;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.MatchQuery;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.osgi.framework.Version;

/**
 * A blueprint: a set of requirements, grouped by scope, kept in sync between the client and the server.
 *
 */
@SuppressWarnings("restriction")
public class ClientBlueprint implements IClientBlueprintMeta, IModifiableClientBlueprintMeta {
    /**
     * Pattern used both for audit-log lines and for the detected installation time:
     * year.month.day, the literal word "at", 24-hour time, then the time zone. A new
     * SimpleDateFormat is created at each use rather than shared, since SimpleDateFormat instances
     * are not thread-safe.
     */
    private static final String DATE_FORMAT_FOR_AUDIT_LOG = "yyyy.MM.dd 'at' HH:mm:ss z";

    /**
     * Used only by the last fallback query in getProfileIU, which picks any IU whose ID starts
     * with this prefix.
     */
    private static final String PROFILE_ID_PREFIX = "com.poweredbypulse.profile-";
    /**
     * Marks the blueprint's root IU; getProfileIU looks for it with the value "true", first as an
     * IU property and then as a profile-level IU property.
     */
    private static final String BLUEPRINT_ROOT_IU_PROPERTY = "com.poweredbypulse.blueprint-root-iu";

    /**
     * Character class of backslash, slash, colon, asterisk, question mark, double quote, angle
     * brackets and pipe. The trailing + makes a run of them collapse into one replacement, so
     * "a//b" becomes "a_b" rather than "a__b".
     */
    private static final String ILLEGAL_FILENAME_CHARACTERS_REGEX = "[\\\\\\/\\:\\*\\?\\\"\\<\\>\\|]+"; //$NON-NLS-1$
    private static final String ILLEGAL_FILENAME_CHARACTERS_REPLACEMENT = "_"; //$NON-NLS-1$

    /**
     * Static, so that every instance shares one lock; two instances for the same primary ID write
     * the same audit file, and an audit write must not interleave with the rename in
     * primaryIDUpdatedFrom.
     */
    private static final Object AUDIT_MUTEX = new Object();

    /**
     * The last persisted snapshot we received
     */
    protected ClientBlueprintSnapshot persistedMeta;
    /**
     * All pending changes that have been made to this blueprint.
     */
    protected ClientBlueprintPendingDeltas pendingDeltas;
    
    /**
     * Message set by markSyncFailure and returned by hadSyncFailure; null means no failure was
     * recorded on this instance.
     */
    private String syncFailure = null;

    //customization state (lazily set)
    private transient boolean isInTransientCustomization = false;
    /**
     * Customizations are built once by initializeCustomizations and then reused; revert, persist
     * and the other field resets here leave them in place. While they are being built,
     * isInTransientCustomization is true so that a customizer calling getMergedRequirements on
     * this blueprint gets only the scope requirements and does not re-enter
     * initializeCustomizations.
     */
    protected transient ProvisioningCustomizationContext transientCustomization = null;

    //last profile read that was not a placeholder (non-zero timestamp)
    private IProfile lastNonPlaceholderProfile;

    /**
     * Create a ClientBlueprint instance wrapping a persisted snapshot.
     * @param snapshot the snapshot to wrap
     */
    public ClientBlueprint (ClientBlueprintSnapshot snapshot) {
        // The deltas start empty over the snapshot, so a new instance has no pending changes until
        // an edit is made.
        this.persistedMeta = snapshot;
        pendingDeltas = new ClientBlueprintPendingDeltas(this.persistedMeta);
    }

    /**
     * Wrap a pending delta instance.
     * @param deltas to wrap.
     */
    public ClientBlueprint (ClientBlueprintPendingDeltas deltas) {
        // Takes the persisted snapshot from the deltas so that both fields share one base; reads
        // and revert then agree on what "stored" means.
        this.pendingDeltas = deltas;
        this.persistedMeta = deltas.getBaseBlueprint();
    }

    @Override
    public String getPrimaryID() {
        // Read through the deltas rather than the snapshot, so the ID reflects a persisted
        // migration as soon as persist has rebuilt the deltas.
        return pendingDeltas.getPrimaryID();
    }

    /*
     * Whether the ID is one of the IDs represented by the current blueprint
     */
    @Override
    public boolean containsID (String id) {
        return pendingDeltas.containsID(id);
    }

    @Override
    @Deprecated
    public Version getVersion() {
        // Builds an OSGi version from the p2 version text; a revision of 42 gives
        // "2.0.0.0000000042", which parses with that qualifier.
        return new Version(getOmniVersion().toString());
    }

    @Override
    public org.eclipse.equinox.p2.metadata.Version getOmniVersion() {
        // The ten-digit zero padding keeps qualifiers in numeric order when compared as strings:
        // revision 9 gives 0000000009, which sorts below 10 as 0000000010, whereas unpadded "9"
        // would sort above "10". Larger revisions just print more digits. The revision comes from
        // getRevision, so it can be one above the installed revision when the blueprint differs
        // from it.
        NumberFormat format = new DecimalFormat("0000000000"); //$NON-NLS-1$
        return org.eclipse.equinox.p2.metadata.Version.parseVersion("2.0.0." + format.format(getRevision())); //$NON-NLS-1$
    }
    
    @Override
    public synchronized void addRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement) throws ConflictingRequirementsException, InvalidRequirementException, UnmodifiableScopeException {

        // Modifiability is checked first, so a call on a locked or DYNAMIC scope fails before any
        // validation runs.
        if (!isScopeModifiable(scope)) {
            throw new UnmodifiableScopeException(this, scope);
        }
        
        // Validation sees the scope's current set including pending edits, and the requirement
        // itself decides what counts as a conflict; only ERROR severity rejects it, so warnings
        // are accepted without notice.
        IStatus validateStatus = requirement.validate(getRequirementsByScope(scope));
        if (validateStatus.getSeverity() == IStatus.ERROR) {
            throw new InvalidRequirementException(requirement, validateStatus);
        }
        // The deltas store a locked clone, so later changes the caller makes to its own object
        // cannot reach the stored requirement; to edit one, clone it, remove the old and add the
        // new, as setPersonalTitle does.
        ClientBlueprintRequirement clonedRequirement = requirement.clone();
        //lock to protect accidental change
        clonedRequirement.lock();
        pendingDeltas.addRequirement(scope, clonedRequirement);
    }

    @Override
    public boolean removeRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement) throws UnmodifiableScopeException {

        // Same modifiability rule as addRequirement; the return value is whatever the deltas
        // report for the removal.
        if (!isScopeModifiable(scope)) {
            throw new UnmodifiableScopeException(this, scope);
        }

        return pendingDeltas.removeRequirement(scope, requirement);
    }

    @Override
    public SortedSet<ClientBlueprintRequirement> getRequirementsByScope (ClientBlueprintRequirementScope scope) {
        // Includes pending edits for the scope; getMergedRequirements iterates these sets
        // directly.
        return pendingDeltas.getRequirementsByScope(scope); 
    }

    @SuppressWarnings("unchecked")
    public <T extends ClientBlueprintRequirement> T getRequirementByScope(ClientBlueprintRequirementScope scope, Class<T> type) {
        // A null set for the scope gives null, the same as no match.
        SortedSet<ClientBlueprintRequirement> list = getRequirementsByScope(scope);
        if (list == null) {
            return null;
        }
        // Items are tested in the set's sort order, so when several could match, the first in that
        // order is returned.
        for (ClientBlueprintRequirement item : list) {
            //if the requested type is this item's class or a subclass of it
            if (item.getClass().isAssignableFrom(type)) {
                return (T) item;
            }
        }
        return null;
    }

    @Override
    public synchronized SortedSet<ClientBlueprintRequirement> getMergedRequirements(boolean executeDynamicDataGathering) {
        // Scopes are walked in the enum's declaration order. Each item is offered to every entry
        // already merged, and the first non-null mergeWith result replaces that entry; an item
        // that merges with nothing is added as is. Merging is greedy, so an item joins at most one
        // entry: if BASE holds A and PERSONAL holds A2 that merges with A, the result holds only
        // the merged requirement.
        SortedSet<ClientBlueprintRequirement> mergedSet = new TreeSet<ClientBlueprintRequirement>();

        //add everything from pending deltas (with merging)
        for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
            SortedSet<ClientBlueprintRequirement> currentList = pendingDeltas.getRequirementsByScope(scope);
            for (ClientBlueprintRequirement item : currentList) {
                boolean newItem = true;
                for (ClientBlueprintRequirement existingItem : mergedSet) {
                    ClientBlueprintRequirement mergedReq = item.mergeWith(existingItem);
                    if (mergedReq != null) {
                        newItem = false;
                        // The set is changed only just before break, so the for-each iterator is
                        // never advanced after the change and no ConcurrentModificationException
                        // arises.
                        mergedSet.remove(existingItem);
                        //and add actual replacement
                        mergedSet.add(mergedReq);
                        break;
                    }
                }
                if (newItem) {
                    mergedSet.add(item);
                }
            }
        }

        //pick up additions from the transient customizations
        if (!isInTransientCustomization) {
            if (transientCustomization == null) {
                // Built on first use and reused afterwards; a customizer that throws leaves it
                // null, so the next call tries again.
                initializeCustomizations();
            }
            Set<ClientBlueprintRequirement> transientRequirements = transientCustomization.getRequirements();
            // With no customizer requirements the method falls through to the final return with
            // only the scope requirements; both returns hand back the same set.
            if (transientRequirements != null) {
                 for (ClientBlueprintRequirement item : transientRequirements) {
                    boolean newItem = true;
                    for (ClientBlueprintRequirement existingItem : mergedSet) {
                        ClientBlueprintRequirement mergedReq = item.mergeWith(existingItem);
                        if (mergedReq != null) {
                            newItem = false;
                            mergedSet.remove(existingItem);
                            //and add actual replacement
                            mergedSet.add(mergedReq);
                            break;
                        }
                    }
                    if (newItem) {
                        mergedSet.add(item);
                    }
                }
                //return modified list
                return mergedSet;
            }
        }

        return mergedSet;
    }

    /**
     * Revert this {@link ClientBlueprint} to what was in the on-disk snapshot
     */
    public void revert() {
        // Drops every pending edit by starting fresh deltas over the stored snapshot; nothing on
        // disk, in the registry or in the transient customizations changes.
        pendingDeltas = new ClientBlueprintPendingDeltas(persistedMeta);
    }
    
    /**
     * Check to see if this client blueprint instance has been installed on the target system.
     * @return whether and installation directory and an entry in the registry exist for the instance
     */
    public boolean isInstalled() {
        // The registry entry is trusted only while the install folder exists and the profile ID is
        // still in the p2 profile registry. Otherwise the entry is downgraded to NOT_INSTALLED and
        // saved; since getRegistryEntry re-infers state only for UNKNOWN entries, later calls keep
        // seeing NOT_INSTALLED until markApplied sets INSTALLED again.
        ClientBlueprintRegistryEntry registryEntry = getRegistryEntry();
        if (registryEntry.installed == ClientBlueprintInstallState.INSTALLED) {
            //verify data before returning
            if (registryEntry.installationFolder != null && registryEntry.installationFolder.exists() &&
                    profileExistsInRegistry(registryEntry.profileID)) {
                return true; // verified TRUE
            }
            //need to do some cleanup
            registryEntry.installed = ClientBlueprintInstallState.NOT_INSTALLED;
            registryEntry.profileID = null;
            try {
                registryEntry.save();
            } catch (IOException e) {
                // A failed save is only logged; the in-memory entry is already downgraded and the
                // method still returns false.
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Unable to update changed blueprint installation state", e); //$NON-NLS-1$
            }    
        }

        return false;
    }

    /**
     * Check if the passed id is still in the profile registry
     * @param profileID id to check
     * @return true if still exists in the profile registry, false otherwise
     */
    private boolean profileExistsInRegistry(String profileID) {
        // Entries cleaned up by the checks in this class have a null profile ID, so they always
        // count as absent here.
        if (profileID == null) {
            return false;
        }
        IProfileRegistry profileRegistry = P2Provider.service(IProfileRegistry.class);
        return profileRegistry.containsProfile(profileID);
    }

    public boolean isThisInstance() {
        try {
            // Compares with the blueprint of the running client, loaded with client-only freshness
            // so no server call is needed; a CoreException from that lookup is treated as "not
            // this instance".
            return getPrimaryID().equals(ClientBlueprintServices.getThisBlueprint(ClientBlueprintFreshness.CLIENTONLY, new NullProgressMonitor()).getPrimaryID());
        } catch (CoreException e) {
            //not enough information to make a call; return false
            return false;
        }
    }

    public boolean isScopeModifiable(ClientBlueprintRequirementScope scope) {
        // DYNAMIC is rejected whatever the snapshot says, so addRequirement, removeRequirement and
        // replaceRequirementsAtScope can never change it. Other scopes are decided by the stored
        // snapshot, not by the pending deltas.
        if (ClientBlueprintRequirementScope.DYNAMIC.equals(scope)) {//special case
            return false;
        }
        return persistedMeta.isScopeModifiable(scope);
    }

    @Override
    public SortedSet<ClientBlueprintRequirementScope> getUnmodifiableScopes() {
        // Comes from the snapshot alone and does not add DYNAMIC, which isScopeModifiable rejects
        // separately.
        return persistedMeta.getUnmodifiableScopes();
    }


    public boolean isServerBased() {
        return pendingDeltas.isServerBased();
    }


    public boolean hasQueuedChanges() {
        return pendingDeltas.hasQueuedChanges();
    }
    
    public ClientBlueprintDiffs getQueuedChanges() {
        // Diffs the cached server snapshot (the last server state) against this blueprint
        // including pending edits, without dynamic data. Returns null, not an empty diff, when the
        // cached snapshot is missing or cannot be read, so callers must handle both.
        ClientBlueprintSnapshot cached = null;
        try {
            cached = ClientBlueprintStorage.getCachedServerSnapshot(getPrimaryID(), false);
            if (cached == null) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Unable to find server snapshot for {0}", getPrimaryID()); //$NON-NLS-1$
                return null;
            }
        } catch (IOException e) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Exception reading server snapshot from on-disk", e); //$NON-NLS-1$
            return null;
        }
        // Arguments run old then new, so additions here are changes the server has not seen yet.
        return ClientBlueprintDiffCalculator.compare(cached, this, false); //set to false to exclude dynamic data
    }

    public boolean hasUnpersistedChanges() {
        return pendingDeltas.hasUnpersistedChanges();
    }

    public boolean isOrphanedFromServer() {
        return pendingDeltas.isOrphanedFromServer();
    }

    /**
     * Saves this whole blueprint, pending edits included, not just the orphan flag, then reloads
     * it so the snapshot and fresh deltas match what is on disk. On an IOException the flag is
     * already set in the deltas but the reload has not happened, and an IllegalStateException is
     * thrown.
     */
    public void markOrphanedFromServer() {
        //mark as orphaned
        pendingDeltas.setOrphanedFromServer(true);
        try {
            //save to disk and reload
            ClientBlueprintStorage.saveLatestSnapshot(this);
            persistedMeta = ClientBlueprintStorage.getLatestSnapshot(getPrimaryID(), false);
            pendingDeltas = new ClientBlueprintPendingDeltas(persistedMeta);
        } catch (IOException e) {
            //catastrophic; unable to continue
            throw new IllegalStateException("Unexpected error attempting to save blueprint " + getPrimaryID() + "; unable to proceed", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * The IProfile instance that matches this instance, or null if not installed
     */
    public IProfile getProfile() {
        // Uses the same folder check as isInstalled but requires only a non-null profile ID, then
        // reads the profile from the p2 registry. A profile whose timestamp is 0 is treated as a
        // placeholder: the last real profile seen by this instance is returned instead, or the
        // placeholder when none has been seen yet. A missing profile leads to the same registry
        // cleanup as in isInstalled.
        ClientBlueprintRegistryEntry registryEntry = getRegistryEntry();
        if (registryEntry.installed == ClientBlueprintInstallState.INSTALLED) {
            //verify data before returning
            if (registryEntry.installationFolder != null && registryEntry.installationFolder.exists() &&
                    registryEntry.profileID != null) {
                IProfileRegistry profileRegistry = P2Provider.service(IProfileRegistry.class);
                IProfile profile = profileRegistry.getProfile(registryEntry.profileID);
                // A read whose ID differs from the stored reference profile is retried once; the
                // second result is used whether it matches or not.
                if (! isValidProfile(profile)) {
                    //read the profile once more if it doesn't match the expected one
                    profile = profileRegistry.getProfile(registryEntry.profileID);
                }
                if (profile != null) {
                    if (profile.getTimestamp() != 0) {
                        // Cached per instance, so the placeholder fallback only works after at
                        // least one real read on the same object.
                        lastNonPlaceholderProfile = profile;
                        return profile;
                    }
                    //placeholder profile; prefer the last real one
                    if (lastNonPlaceholderProfile != null) {
                        return lastNonPlaceholderProfile;
                    }
                    //return unexpected place-holder
                    return profile;
                }
            }
            //need to do some cleanup
            registryEntry.installed = ClientBlueprintInstallState.NOT_INSTALLED;
            registryEntry.profileID = null;
            try {
                registryEntry.save();
            } catch (IOException e) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Unable to update changed blueprint installation state", e); //$NON-NLS-1$
            }    
        }

        return null;
    }

    /**
     * Take in a primary profile read of a query and make sure that it matches ID of the known one for the instance
     * @param profileRead the profile to analyze
     * @return true if matches, false otherwise
     */
    private boolean isValidProfile(IProfile profileRead) {
        if (profileRead == null) {
            return false;
        }

        // The reference is the profile stored for the primary ID; with no reference the read
        // counts as invalid, which only causes the extra read in getProfile.
        IProfile expectedProfile = ClientBlueprintStorage.getProfile(getPrimaryID(), false);
        if (expectedProfile == null) {
            //no reference to compare against
            return false;
        }

        return profileRead.getProfileId().equals(expectedProfile.getProfileId());
    }

    protected ClientBlueprintRegistryEntry getRegistryEntry() {
        // Every installation query in this class goes through here. For an UNKNOWN entry, state is
        // inferred once and saved: the stored profile for the primary ID is tried first, then each
        // other represented ID in sorted order, and the first hit wins. Because the inference
        // writes audit lines, the first query for a new blueprint also starts its audit log.
        ClientBlueprintRegistryEntry registryEntry = ClientBlueprintRegistry.loadEntryFor(this);
        if (registryEntry.installed == ClientBlueprintInstallState.UNKNOWN) {
            logToAudit("Blueprint detected not in the registry; determining installation state");
            //see if profiles known based on IDs
            IProfile profile = ClientBlueprintStorage.getProfile(getPrimaryID(), false);
            if (profile == null) {
                for (String id : getRepresentedIDs()) {
                    // The primary ID was already tried above, with a different flag, so it is
                    // skipped here.
                    if (id.equals(getPrimaryID())) {
                        continue;
                    }
                    if ((profile = ClientBlueprintStorage.getProfile(id, true)) != null) {
                        break;
                    }
                }
            }
            //set as installed
            if (profile != null) {
                // The folder and profile ID come from the found profile, so later checks in
                // isInstalled and getProfile verify against exactly this profile.
                registryEntry.installationFolder = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
                registryEntry.installed = ClientBlueprintInstallState.INSTALLED;
                registryEntry.profileID = profile.getProfileId();
                // The first timestamp is taken as the installation time, the same reading
                // getInstalledOn uses; a null or empty list is logged as unknown rather than
                // failing.
                long[] timestamps = P2Provider.service(IProfileRegistry.class).listProfileTimestamps(profile.getProfileId());
                if (timestamps != null && timestamps.length > 0) {
                    SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_FOR_AUDIT_LOG);
                    logToAudit("Installation of software detected; installation time: {0}", df.format(new Date(timestamps[0])));   
                } else {
                    logToAudit("Installation of software detected; unable to determine installation time");
                }
            } else {
                registryEntry.installed = ClientBlueprintInstallState.NOT_INSTALLED;
                logToAudit("No existing installation of software detected");
            }
            try {
                registryEntry.save();
            } catch (IOException e) {
                // Failure to save only logs; the inferred entry is still returned, and the
                // inference runs again on the next call because the stored state is still UNKNOWN.
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Unable to update inferred blueprint installation state", e); //$NON-NLS-1$
            }    
        }

        return registryEntry;
    }

    public String getInstallLocation() {

        ClientBlueprintRegistryEntry registryEntry = getRegistryEntry();

        // Same verification and cleanup as isInstalled; the path is absolute, and null means not
        // installed or no longer valid.
        if (registryEntry.installed == ClientBlueprintInstallState.INSTALLED) {
            //verify data before returning
            if (registryEntry.installationFolder != null && registryEntry.installationFolder.exists() &&
                    profileExistsInRegistry(registryEntry.profileID)) {
                return registryEntry.installationFolder.getAbsolutePath();
            }
            //need to do some cleanup
            registryEntry.installed = ClientBlueprintInstallState.NOT_INSTALLED;
            registryEntry.profileID = null;
            try {
                registryEntry.save();
            } catch (IOException e) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Unable to update changed blueprint installation state", e); //$NON-NLS-1$
            }    
        }

        return null;
    }

    public long getInstalledOn() {
        ClientBlueprintRegistryEntry registryEntry = getRegistryEntry();

        // Unlike isInstalled, a failed check here does not downgrade the registry entry; -1
        // signals not installed or no history.
        if (registryEntry.installed == ClientBlueprintInstallState.INSTALLED &&
                registryEntry.installationFolder != null && registryEntry.installationFolder.exists() &&
                registryEntry.profileID != null) {
            long[] timestamps = P2Provider.service(IProfileRegistry.class).listProfileTimestamps(registryEntry.profileID);
            if (timestamps.length > 0) {
                // The first timestamp is read as the earliest profile state; a profile with a
                // single timestamp gives the same value as getLastUpdatedOn.
                return timestamps[0];
            }
        }

        return -1;
    }

    public long getLastUpdatedOn() {

        ClientBlueprintRegistryEntry registryEntry = getRegistryEntry();

        if (registryEntry.installed == ClientBlueprintInstallState.INSTALLED &&
                registryEntry.installationFolder != null && registryEntry.installationFolder.exists() &&
                registryEntry.profileID != null) {
            long[] timestamps = P2Provider.service(IProfileRegistry.class).listProfileTimestamps(registryEntry.profileID);
            if (timestamps.length > 0) {
                // The last timestamp is read as the most recent profile change.
                return timestamps[timestamps.length - 1];
            }
        }
        return -1;
    }

    public IStatus persist(IProgressMonitor monitor) {

        // Two paths. With no unsaved local edits, only a server sync of already-queued changes is
        // attempted, and OK is returned whether or not it succeeds. With unsaved edits, they are
        // saved locally first, then synced, and the stored result replaces both fields.
        if (! hasUnpersistedChanges()) {
            //see if we are allowed to make server-sync called
            if (hasQueuedChanges() && ! isOrphanedFromServer() && ! OfflineInstallerBundleService.getInstance().isEnabled()) {
                try {
                    //can only do if not orphaned but no other changes
                    ClientBlueprintSnapshot updatedSnapshot = ClientBlueprintServerLookup.syncBlueprint(persistedMeta, false, false);
                    if (updatedSnapshot != null) {
                        //check if we have a change in state; if so increment
                        if (hasInterestingChange(persistedMeta, updatedSnapshot)) {
                            updatedSnapshot.setRevision(persistedMeta.getRevision() + 1);
                        } else { //otherwise use the old number
                            updatedSnapshot.setRevision(persistedMeta.getRevision());
                        }
                        //might be "migrating" from id to new blueprint id, so mark up prior state as "migrated"
                        String formerID = null;
                        // The server moved the blueprint to a new primary ID. The
                        // installed-profile snapshot is read under the old ID first, because
                        // deleteBlueprint removes the old files; it is rewritten under the new ID,
                        // keeping the old ID as a represented ID, only after the delete so the
                        // delete cannot remove it.
                        if (! updatedSnapshot.getPrimaryID().equals(persistedMeta.getPrimaryID())) {
                            formerID = persistedMeta.getPrimaryID();
                            //move the installed profile snapshot to the new ID before saving anything
                            ClientBlueprintSnapshot installedProfile = null;
                            try {
                                installedProfile = ClientBlueprintStorage.getInstalledProfileSnapshot(persistedMeta.getPrimaryID(), true);
                                if (installedProfile != null) {
                                    installedProfile.addRepesentedID(persistedMeta.getPrimaryID());
                                    installedProfile.setPrimaryID(updatedSnapshot.getPrimaryID());
                                }
                            } catch (IOException e) {
                                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Unexpected error reading installed profile during primary ID change", e); //$NON-NLS-1$
                            }

                            //remove orphaned files
                            ClientBlueprintStorage.deleteBlueprint(this);
                            if (installedProfile != null) {
                                try {
                                    ClientBlueprintStorage.saveInstalledProfileSnapshot(installedProfile);
                                } catch (IOException e) {
                                    Logger.getLogger(getClass().getName()).log(Level.WARNING, "Unexpected error writing installed profile during primary ID change", e); //$NON-NLS-1$
                                }
                            }
                        }
                        //ensure that the primary or represented IDs are not accidentally dropped
                        Set<String> currentRepresentedIDs = updatedSnapshot.getRepresentedIDs();
                        for (String id : persistedMeta.getRepresentedIDs()) {
                            if (! currentRepresentedIDs.contains(id)) {
                                updatedSnapshot.addRepesentedID(id);
                            }
                        }
                        updatedSnapshot.setTargetEnvironment(persistedMeta.getTargetEnvironment());
                        // The monitor is used only on this path and must be non-null here.
                        monitor.worked(3);

                        //save out new versions if not error'd out
                        try {
                            // Both the server copy and the latest copy get the same snapshot, so
                            // getQueuedChanges reports no differences right after this.
                            ClientBlueprintStorage.saveCachedServerSnapshot(updatedSnapshot);
                            ClientBlueprintStorage.saveLatestSnapshot(updatedSnapshot);    
                        } catch (IOException e) {
                            return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.provisioning", "Unable to persist snapshot of changes to storage location", e);
                        }
                        persistedMeta = updatedSnapshot;
                        pendingDeltas = new ClientBlueprintPendingDeltas(persistedMeta);
                        // With formerID still null, primaryIDUpdatedFrom does nothing; only a real
                        // ID change renames the audit log, rewrites config.ini and fires the
                        // event.
                        primaryIDUpdatedFrom(formerID);
                        monitor.worked(1);
                    } else {
                        //since no update, update save with flag to clear off
                        persistedMeta.setQueuedChanges(false);
                        try {                        
                            ClientBlueprintStorage.saveLatestSnapshot(persistedMeta);    
                        } catch (IOException e) {
                            throw new CoreException(new Status(Status.ERROR, "com.privavik.pulse2.client.common.provisioning", "Unable to save refreshed blueprint; unable to get the blueprint", e));
                        }
                    }
                } catch (CoreException e) {
                    //unable to sync; nothing to do, just log; let sync catch
                    e.printStackTrace();
                }
            }
            return Status.OK_STATUS;
        }

        // Captured before anything changes, because the server may assign a new primary ID; these
        // values are compared after the sync.
        String formerID = getPrimaryID();
        IProfile profile = getProfile();

        ClientBlueprintSnapshot resultDelta = null;
        IStatus error = Status.OK_STATUS;
        boolean didPersist = false;

        try {
            //mark as queued changes
            pendingDeltas.markQueuedChanges();

            //verify that this is still the last snapshoted version
            ClientBlueprintSnapshot existing = ClientBlueprintStorage.getLatestSnapshot(getPrimaryID(), false);
            if (existing.getRevision() != persistedMeta.getRevision()) {
                return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.provisioning", "Unable to save changes; another client has updated this blueprint on the same system");
            }
            //update the snapshot that we're about to try posting to the server, will be updated later
            ClientBlueprintStorage.saveLatestSnapshot(this);

            resultDelta = ClientBlueprintStorage.getLatestSnapshot(getPrimaryID(), false);
        } catch (IOException e) {
            return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.provisioning", "Unable to persist snapshot of changes to storage location", e);
        }
        //do server sync for any "last" information before persisting to transmit
        if (! OfflineInstallerBundleService.getInstance().isEnabled())
        {//only if not in offline installer mode
            ClientBlueprintSnapshot serverResponse = null;
            //no point in attempting sync if we're an orphaned blueprint
            if (! isOrphanedFromServer()) {
                // didPersist turns true whenever the sync returns without an exception, even with
                // a null response. A failure becomes a WARNING carrying the server's message, and
                // the local save stands.
                try {
                    //sync using the latest saved snapshot
                    serverResponse = ClientBlueprintServerLookup.syncBlueprint(resultDelta, false, false);
                    didPersist = true;
                } catch (CoreException e) {
                    //don't pass on to caller because local disk persistence has already worked; just return a warning
                    error = new Status(IStatus.WARNING, "com.privavik.pulse2.client.common.provisioning", e.getStatus().getMessage(), e.getStatus().getException());
                }
            }
            if (serverResponse != null) {
                //get server response and make sure not to drop IDs passed in from stored value
                Set<String> currentRepresentedIDs = serverResponse.getRepresentedIDs();
                for (String id : resultDelta.getRepresentedIDs()) {
                    if (! currentRepresentedIDs.contains(id)) {
                        serverResponse.addRepesentedID(id);
                    }
                }
                serverResponse.setTargetEnvironment(resultDelta.getTargetEnvironment());

                //increment the revision if the server state differs from what was sent
                boolean revisionIncrement = ClientBlueprintDiffCalculator.compare(resultDelta, serverResponse, false).hasDifferences();
                serverResponse.setRevision(resultDelta.getRevision() + (revisionIncrement ? 1 : 0));

                try {
                    ClientBlueprintStorage.saveCachedServerSnapshot(serverResponse);
                    ClientBlueprintStorage.saveLatestSnapshot(serverResponse);
                    // Reloaded under the server's primary ID, which may differ from the sent one;
                    // getPrimaryID switches to it once the fields are reset below.
                    resultDelta = ClientBlueprintStorage.getLatestSnapshot(serverResponse.getPrimaryID(), false);
                } catch (IOException e) {
                    return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.provisioning", "Unable to persist snapshot of changes to storage lcoation", e);
                }
            }
        }

        // The queued flag is cleared only after a sync that returned normally; otherwise the
        // stored snapshot keeps it for a later retry.
        if (didPersist) {//if persisted in "latest", clear that off before doing other work
            try {
                resultDelta.setQueuedChanges(false);
                ClientBlueprintStorage.saveLatestSnapshot(resultDelta);
            } catch (IOException e) {
                return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.provisioning", "Unable to persist snapshot of changes to storage location", e);
            }
        }
        // From here getPrimaryID reports the ID of the stored result, which is compared with
        // formerID to move the installed profile to a new ID.
        persistedMeta = resultDelta;
        pendingDeltas = new ClientBlueprintPendingDeltas(persistedMeta);

        // since the blueprint ID might have changed, update the
        // installation if any
        if (profile != null) {
            if (! formerID.equals(getPrimaryID())) {
                ClientBlueprintStorage.updateMigratedBlueprintID(profile, getPrimaryID());
            }
        }

        // OK, or WARNING when the local save worked but the server sync failed.
        return error;
    }

    public void logToAudit(String message, Object... params) {
        // Every message goes through MessageFormat even without parameters, so single quotes are
        // treated as quoting characters and braces as placeholders: "{0}" with one parameter is
        // replaced by it.
        message = MessageFormat.format(message, params);
        synchronized (AUDIT_MUTEX) {

            try {
                File auditLogFile = getAuditLogFile();
                // The logs directory is created on demand; if it still cannot be created, the
                // FileWriter fails and the IOException is only logged, so callers never see audit
                // failures.
                auditLogFile.getParentFile().mkdirs();

                // A header line naming the blueprint is written only to a new or empty file; the
                // writer opens in append mode so earlier entries are kept.
                boolean addHeader = !auditLogFile.exists() || auditLogFile.length() == 0;

                // for the audit log, we'll use a simple FileWriter
                PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(auditLogFile, true)));
                try {
                    // One timestamp is used for both the header and the entry, so they carry the
                    // same time.
                    SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_FOR_AUDIT_LOG);
                    Date today = new Date();

                    if (addHeader) {
                        writer.print(df.format(today));
                        writer.println(": Beginning audit log for blueprint "+getPrimaryID());
                    }

                    writer.print(df.format(today));
                    writer.print(": ");
                    writer.println(message);
                } finally {
                    writer.close();
                }
            } catch (IOException e) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Unable to save to audit the installation operation performed", e); //$NON-NLS-1$
            }
        }

    }

    public void primaryIDUpdatedFrom(String migratedFromID) {
        // Does nothing for null. Otherwise it renames the audit log, updates the registry,
        // rewrites config.ini, updates the running process's property when it is this client's
        // blueprint, fires the ID-change event, and writes the audit entry last so it goes into
        // the renamed log under the new ID.
        if (migratedFromID != null) {
            // let's record some migration happened
            synchronized (AUDIT_MUTEX) {
                // The old log name is built from the old ID, since getAuditLogFile already uses
                // the new primary ID.
                File oldLogFile = new File(PulseClientPaths.getInstance().getLogsDirectory(), "audit-" + migratedFromID + ".log");
                File auditLogFile = getAuditLogFile();
                oldLogFile.renameTo(auditLogFile);
            }
            try {
                // A registry failure is only logged, and the config.ini and event steps still run.
                ClientBlueprintRegistry.blueprintIDUpdated(this, migratedFromID);
            } catch (IOException e) {
                Logger.getLogger(ClientBlueprintServices.class.getName()).log(Level.WARNING, "Unable to update blueprint ID in the blueprint registry {0}", getPrimaryID()); //$NON-NLS-1$
            }
            //attempt to update the ID in the 'config.ini' file within the installation
            IProfile profile = getProfile();
            if (profile != null) {
                File installDir = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
                if (installDir.exists()) {
                    try {
                        // Rewritten through a temporary file: load, set the blueprint ID and
                        // migrated ID keys, store to config.ini.new, delete the original, then
                        // rename. If storing fails the original stays untouched. Comment lines in
                        // the old file are lost, because Properties keeps only key and value
                        // pairs.
                        File configFile = new File(installDir, "configuration/config.ini"); //$NON-NLS-1$
                        File tmpFile = new File(installDir, "configuration/config.ini.new"); //$NON-NLS-1$
                        Properties p = new SortedProperties(); //keys are written in sorted order
                        final InputStream in = new BufferedInputStream(new FileInputStream(configFile));
                        try {
                            p.load(in);
                        } finally {
                            in.close();
                        }
                        p.setProperty("com.privavik.pulse.client.blueprint.id", getPrimaryID());
                        p.setProperty("com.privavik.pulse.client.migrated.id", migratedFromID);
                        final OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
                        try {
                            p.store(out, "Generated by Pulse at "+new Date());
                        } finally {
                            out.close();
                        }
                        configFile.delete();
                        tmpFile.renameTo(configFile);
                    } catch (final IOException e) {
                        Logger.getLogger(ClientBlueprintServices.class.getName()).log(Level.WARNING, "Unable to update blueprint ID in the config.ini for {0}", getPrimaryID()); //$NON-NLS-1$
                    }
                }
            }
            // update the system property if that's what we're running
            if (migratedFromID.equals(ClientBlueprintServices.getThisBlueprintID()))
            {
                System.setProperty("com.privavik.pulse.client.blueprint.id", getPrimaryID());
            }

            Logger.getLogger(ClientBlueprintServices.class.getName()).log(Level.INFO, "Completed migration of blueprint to new ID {0}", getPrimaryID());

            // broadcast the change
            ClientBlueprintServices.fireClientBlueprintIDUpdated(this, migratedFromID);

            logToAudit("Received blueprint ID change: [was={0}; now={1}]", migratedFromID, getPrimaryID());
        }
    }

    protected File getAuditLogFile() {
        // The file name follows the current primary ID, for example "audit-rmb-12.log", so an ID
        // change switches files unless primaryIDUpdatedFrom renames the old one.
        return new File(PulseClientPaths.getInstance().getLogsDirectory(), "audit-" + getPrimaryID() + ".log");
    }

    public IStatus markApplied(IClientBlueprintMeta metaThatWasApplied, IProfile appliedProfile, String uninstallerType, boolean persistMeta) {
        //check installation folder and mark applied
        try {
            // Records the install in the registry, keeping an earlier uninstaller type when none
            // is passed. It gathers profile-entry properties from V2 customizers, optionally
            // records the profile with the server, saves the installed snapshot, and saves the
            // latest snapshot when asked. An IOException returns ERROR, but by then the registry
            // may already say INSTALLED.
            ClientBlueprintRegistryEntry registryEntry = getRegistryEntry();
            registryEntry.installationFolder = new File(appliedProfile.getProperty(IProfile.PROP_INSTALL_FOLDER));
            registryEntry.installed = ClientBlueprintInstallState.INSTALLED;
            registryEntry.profileID = appliedProfile.getProfileId();
            if (uninstallerType != null) {
                registryEntry.uninstallerType = uninstallerType;
            }
            registryEntry.save();

            ProvisioningCustomizationContext context = new ProvisioningCustomizationContext(this) {
                /* no additional context at this time */
            };
            // Later customizers overwrite earlier ones on the same key, since their maps are
            // merged with putAll in service order.
            Map<String,String> profilePropertyDump = new HashMap<String, String>();
            IPulseProvisioningCustomizerService service = P2Provider.service(IPulseProvisioningCustomizerService.class);
            for (IPulseProvisioningCustomizer customizer : service.getCustomizers()) {
                if (customizer instanceof IPulseProvisioningCustomizerV2) {
                    IPulseProvisioningCustomizerV2 customizerV2 = (IPulseProvisioningCustomizerV2) customizer;
                    Map<String, String> entryProperties = customizerV2.getProfileEntryProperties(context);
                    if (entryProperties != null) {
                        profilePropertyDump.putAll(entryProperties);
                    }
                }
            }

            //record the profile with the server (storing the installed bundles into the metadata) only when forced
            //by the property or when recently online
            if ((DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.client.force.profile.record.creation", getPropertyScope(), false) ||
                    OnlineStatusService.wasRecentlyOnline()) ) {
                InstalledBundleRegister register = null;
                // Retries up to the configured limit, 3 by default, counting down. A limit of 0 or
                // less skips the loop, leaving attempts at 0 and register null. A non-null
                // register or a RecordingDisabledException ends it at once. Example: limit 3 and
                // three null results give attempts = 3.
                int iuRecordAttemptsLimit = DelegatingPropertyService.getInstance().getIntegerProperty("com.privavik.pulse.client.profile.record.creation.tries", getPropertyScope(), 3);
                int attempts = 0;
                while (iuRecordAttemptsLimit > 0) {
                    attempts++;
                    try {
                        register = RecordProfileEntryService.recordProfile(getPrimaryID(), appliedProfile, profilePropertyDump);
                    } catch (RecordingDisabledException e) {
                        break; //skip retries if recording is disabled
                    }
                    if (register != null) {
                        //set installed bundles into meta
                        if (metaThatWasApplied == this) {
                            persistedMeta.setInstalledBundles(register.getInstalledBundles());
                            persistedMeta.setInstalledBundlesSignature(register.getSignature());
                        } else {if (metaThatWasApplied instanceof IPersistableBlueprintMeta) {
                            IPersistableBlueprintMeta m = (IPersistableBlueprintMeta) metaThatWasApplied;

                            m.setInstalledBundles(register.getInstalledBundles());
                            m.setInstalledBundlesSignature(register.getSignature());
                        } else {
                            throw new IllegalArgumentException("metaThatWasApplied must either be a ClientBlueprint or IPersistableBlueprintMeta");
                        }
                        }
                        break;
                    }
                    --iuRecordAttemptsLimit;
                }

                // Failing to record is an error only when this property is set, and even then the
                // registry entry already says INSTALLED.
                if (DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.client.fail.if.no.profile.record.created", getPropertyScope(), false)) {
                    if (register == null) {
                        return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.provisioning", "Unable to create an entry of profile changes after trying " + attempts + " times"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            }
            // This installed snapshot is what determineUnappliedChanges and getRevision later
            // compare the blueprint against.
            ClientBlueprintStorage.saveInstalledProfileSnapshot(metaThatWasApplied);
            //if told to persist, go ahead and do
            if (persistMeta) {
                ClientBlueprintStorage.saveLatestSnapshot(this);
            }
            return Status.OK_STATUS;
        } catch (IOException e) {
            return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.provisioning", "Unable to save the profile snapshot to disk", e); //$NON-NLS-1$
        }
    }

    public ClientBlueprintDiffs determineUnappliedChanges() {
        // Prefers a diff against the stored installed snapshot, dynamic data included. Without one
        // it falls back to the p2 profile, which can only report PERSONAL removals, and returns an
        // empty diff when nothing is installed.
        ClientBlueprintSnapshot installedProfile = null;
        //try to get from on-disk
        try {
            installedProfile = ClientBlueprintStorage.getInstalledProfileSnapshot(getPrimaryID(), false);
        } catch (IOException e) {
            Logger.getLogger(ClientBlueprint.class.getName()).log(Level.WARNING, "Unable to retrieve cached installed profile snapshot", e); //$NON-NLS-1$
        }

        if (installedProfile != null) {
            //diff the installed snapshot against this blueprint
            ClientBlueprintDiffs topDiff = ClientBlueprintDiffCalculator.compare(installedProfile, this, true); // sets to true to include dynamic data

            // Only SHARED and PERSONAL entries are sorted into buckets; entries of other scopes
            // pass through getSyncDiffs unchanged.
            Map<? extends ClientBlueprintRequirementScope, ? extends Set<ClientBlueprintDiffEntry>> diffs = topDiff.toMap();
            Set<ClientBlueprintDiffEntry> sharedAdd = new HashSet<ClientBlueprintDiffEntry>();
            Set<ClientBlueprintDiffEntry> sharedRemove = new HashSet<ClientBlueprintDiffEntry>();
            Set<ClientBlueprintDiffEntry> personalAdd = new HashSet<ClientBlueprintDiffEntry>();
            Set<ClientBlueprintDiffEntry> personalRemove = new HashSet<ClientBlueprintDiffEntry>();

            //collect additions and removals from the shared and personal scopes
            for (ClientBlueprintRequirementScope scope : diffs.keySet()) {
                if (scope == ClientBlueprintRequirementScope.SHARED || scope == ClientBlueprintRequirementScope.PERSONAL) {
                    for (ClientBlueprintDiffEntry entry : diffs.get(scope)) {
                        setOperationsToCompare(entry, scope, sharedAdd, sharedRemove, personalAdd, personalRemove);
                    }
                }
            }

            // Cross-scope moves are dropped: if requirement R is removed from PERSONAL and added
            // to SHARED, the PERSONAL removal is dropped and only the SHARED addition is left.
            return getSyncDiffs(diffs, sharedAdd, sharedRemove, personalAdd, personalRemove);
        } else { //fall back to P2 inspection
            Map<ClientBlueprintRequirementScope, Set<ClientBlueprintDiffEntry>> diffs = new HashMap<ClientBlueprintRequirementScope, Set<ClientBlueprintDiffEntry>>();

            IProfile profile = getProfile();
            if (profile != null) {
                IInstallableUnit root = getProfileIU(profile);
                if (root != null) {
                    try {
                        // A CoreException here is only printed, and the empty map reports no
                        // changes. A profile with no recognisable root IU makes getProfileIU throw
                        // a RuntimeException, which is not caught.
                        findProfileBasedChanges(diffs, root);
                    } catch (CoreException e) {
                        //TODO handle
                        e.printStackTrace();
                    }
                }
            }
            return new ClientBlueprintDiffs(diffs);
        }
    }

    /**
     * Calculate differences using P2 profile-based information
     * @param diffs map to populate with results if any
     * @param root the root IU to compare
     * @throws CoreException
     */
    private void findProfileBasedChanges(final Map<ClientBlueprintRequirementScope, Set<ClientBlueprintDiffEntry>> diffs, IInstallableUnit root) throws CoreException {

        // Starts from every requirement of the root IU and removes one loose match for each
        // requirement the blueprint needs; what is left is asked for by the profile but not by the
        // blueprint. Example: the root requires A, B and C, the blueprint needs A and C, so B is
        // reported. Version ranges play no part in the match.
        Set<IRequirement> deviations = new HashSet<IRequirement>(root.getRequirements());
        // Can throw an IllegalStateException when required software is missing from the catalog.
        IRequirement[] requirementsToSatisfy = getRequiredCapabilities();
        for (IRequirement required : requirementsToSatisfy) {
            removeLooseMatch(deviations, required);
        }
        if (deviations.isEmpty()) {
            return;
        }

        //TODO map requirements from IU to ClientBlueprintRequirementX instance
        Set<ClientBlueprintDiffEntry> entriesToRemove = new HashSet<ClientBlueprintDiffEntry>();
        for (IRequirement r : deviations) {
            //build new requirement
            IRequiredCapability rc = (IRequiredCapability) r;
            ClientBlueprintRequiredCapability cc = new ClientBlueprintRequiredCapability();
            cc.setNamespace(rc.getNamespace());
            cc.setName(rc.getName());
            // Only the first parameter of the filter's match expression is kept, as a string.
            if (rc.getFilter() != null)
                cc.setFilter(rc.getFilter().getParameters()[0].toString());
            // The rebuilt requirement is always single and mandatory, whatever the original said,
            // and is placed in PERSONAL scope.
            cc.setMultiple(false);
            cc.setOptional(false);
            cc.setOmniRange(rc.getRange());
            cc.initialize(ClientBlueprintRequirementScope.PERSONAL);

            entriesToRemove.add(new ClientBlueprintDiffEntry(ClientBlueprintDiffEntry.Operation.REMOVAL, cc));
        }
        // Replaces any PERSONAL entry in the map; the caller passes an empty map, so this is the
        // only entry.
        diffs.put(ClientBlueprintRequirementScope.PERSONAL, entriesToRemove);
    }

    private void removeLooseMatch(Set<IRequirement> deviations, IRequirement required) {
        //only namespace and name are compared
        IRequiredCapability requiredCapability = (IRequiredCapability) required;
        // Removes just the first match, so two blueprint requirements with the same namespace and
        // name remove two profile requirements. Removal goes through the iterator so the loop
        // stays valid.
        for (Iterator<IRequirement> iterator = deviations.iterator(); iterator.hasNext();) {
            IRequiredCapability inProfile = (IRequiredCapability) iterator.next();
            if (inProfile.getNamespace().equals(requiredCapability.getNamespace()) && inProfile.getName().equals(requiredCapability.getName())) {
                iterator.remove();
                // match, return
                return;
            }
        }
    }

    /**
     * The list of all IDs represented by this blueprint.  If only a single ID, then this will be the same as {@link #getPrimaryID()}
     * @return list of all matching IDs
     */
    @Override
    public SortedSet<String> getRepresentedIDs() {
        // Includes the primary ID and any former IDs kept across migrations; containsID checks
        // against these.
        return pendingDeltas.getRepresentedIDs();
    }

    @Override
    public int getUserID() {
        return pendingDeltas.getUserID();
    }

    @Override
    public long getRevision() {
        //get current wrapped revision
        long baseRevision = pendingDeltas.getRevision();

        //check against on-disk changes
        try {
            IClientBlueprintMeta onDiskMeta = getInstalledMeta();
            if (onDiskMeta != null) {
                baseRevision = onDiskMeta.getRevision();
                ClientBlueprintDiffs changes = ClientBlueprintDiffCalculator.compare(this, onDiskMeta, false);
                if (changes.hasDifferences()) {
                    baseRevision += 1;
                }
            }
        } catch (IOException e) {
            //indicates nothing there so return real one
        }

        return baseRevision;
    }

    @Override
    public long getServerRevisionForScope(ClientBlueprintRequirementScope scope) {
        return pendingDeltas.getServerRevisionForScope(scope);
    }

    @Override
    public int getRealmID() {
        return pendingDeltas.getRealmID();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <E extends ClientBlueprintRequirement> E getMergedRequirement(Class<E> type) {
        // Uses merged requirements, transient customizations included, without dynamic gathering;
        // the first instance in sort order wins.
        for (ClientBlueprintRequirement r : getMergedRequirements(false)) {
            if (type.isInstance(r)) {
                return (E) r;
            }
        }
        return null;
    }

    @Override
    public ClientBlueprintBranding getBranding() {
        // Branding therefore includes customizer additions; getUncustomizedBranding gives the
        // version without them.
        return getMergedRequirement(ClientBlueprintBranding.class);
    }


    @Override
    public Set<Integer> getAssociatedFolderIDs() {
        return persistedMeta.getAssociatedFolderIDs();
    }


    @SuppressWarnings({ "rawtypes", "unchecked" })
    private IInstallableUnit getProfileIU(IProfile profile) {
        // Four queries are tried in turn and the first non-empty result wins: the root IU
        // property, then the same key as a profile-level IU property, then an IU whose ID equals
        // the profile ID, then any IU whose ID has the profile prefix. If all four are empty a
        // RuntimeException is thrown.
        IQueryResult<IInstallableUnit> result = profile.query(QueryUtil.createIUPropertyQuery(BLUEPRINT_ROOT_IU_PROPERTY, Boolean.toString(true)), new NullProgressMonitor());
        if (! result.isEmpty()) {
            return result.iterator().next();
        }
        //check for legacy
        result = profile.query(new IUProfilePropertyQuery(BLUEPRINT_ROOT_IU_PROPERTY, Boolean.toString(true)), new NullProgressMonitor());
        if (! result.isEmpty()) {
            return result.iterator().next();
        }
        //hack: get root IU
        result = profile.query(QueryUtil.createIUQuery(profile.getProfileId()), new NullProgressMonitor());
        if (! result.isEmpty()) {
            return result.iterator().next();
        }
        //horrible hack: select something with the right prefix
        result = profile.query(new MatchQuery() {
            @Override
            public boolean isMatch(Object candidate) {
                if (!(candidate instanceof IInstallableUnit))
                    return false;
                IInstallableUnit iu = (IInstallableUnit) candidate;
                return iu.getId().startsWith(PROFILE_ID_PREFIX);
            }
        }, new NullProgressMonitor());
        if (result.isEmpty()) {
            throw new RuntimeException("Could not locate root IU for " + profile.getProfileId());
        }
        return result.iterator().next();
    }

    private IRequirement[] getRequiredCapabilities() throws CoreException {
        // Turns the merged requirements into p2 requirements through the blueprint's catalog; the
        // set drops requirements that are equal.
        Set<ClientBlueprintRequirement> requirementsToInstall = getMergedRequirements(false);
        Set<IRequirement> requiredCapabilities = new HashSet<IRequirement>();
        //find requirements
        ClientCatalog catalog = ClientCatalogServices.getCatalogForBlueprint(this);
        for (ClientBlueprintRequirement r : requirementsToInstall) {
            getRequiredCapabilities(r, requiredCapabilities, catalog);
        }

        return requiredCapabilities.toArray(new IRequirement[requiredCapabilities.size()]);
    }

    private void getRequiredCapabilities(ClientBlueprintRequirement req, Set<IRequirement> requirements, ClientCatalog catalog) {
        // The type checks are separate ifs, not else-ifs, so a requirement that is an instance of
        // several of these types contributes through each branch. The final true passed to
        // createRequirement is p2's greedy flag.
        if (req instanceof ClientBlueprintRequiredCapability) {
            ClientBlueprintRequiredCapability r = (ClientBlueprintRequiredCapability) req;
            requirements.add(MetadataFactory.createRequirement(r.getNamespace(), r.getName(), r.getOmniRange(), r.getFilter(), r.isOptional(), r.isMultiple(), true));
        }
        if (req instanceof ClientBlueprintRequiredSoftware) {
            ClientBlueprintRequiredSoftware r = (ClientBlueprintRequiredSoftware) req;
            // The software resolved earlier is tried first, then the catalog; if neither has it an
            // IllegalStateException names the ID and range.
            ClientCatalogSoftware software = r.retrieveSoftwareFromResolve();
            if (software == null) {
                software = catalog.getSoftwareByID(r.getCatalogSoftwareID());
            }
            if (software == null) {
                throw new IllegalStateException("Required software could not be found in the catalog: " + r.getCatalogSoftwareID() + "_" + r.getOmniRange());
            }
            r.markSoftwareInResolve(software); //for pending (re)verification
            for (ClientCatalogSoftwareRequiredCapability capability : software.getRequiredCapabilities()) {
                requirements.add(MetadataFactory.createRequirement(capability.getNamespace(), capability.getName(), capability.getOmniRange(), capability.getFilter(), capability.isOptional(), capability.isMultiple(), true));
            }
        }
        if (req instanceof ClientBlueprintRelatedSoftware) {
            ClientBlueprintRelatedSoftware r = (ClientBlueprintRelatedSoftware) req;
            ClientCatalogSoftware software = r.retrieveSoftwareFromResolve();
            if (software == null) {
                software = catalog.getSoftwareByID(r.getCatalogSoftwareID());
            }
            r.markSoftwareInResolve(software); //for pending (re)verification
            //get anything that matches the optional requirement with same namespace and name
            ClientCatalogSoftwareRequiredCapability requirement = software.getOptionalCapability(r.getNamespace(), r.getName());
            if (requirement != null) {
                requirements.add(MetadataFactory.createRequirement(requirement.getNamespace(), requirement.getName(), requirement.getOmniRange(), requirement.getFilter(), requirement.isOptional(), requirement.isMultiple(), true));
            }
        }
        if (req instanceof ClientBlueprintTouchpointData) {
            ClientBlueprintTouchpointData r = (ClientBlueprintTouchpointData) req;
            // Requires the configuration IU at exactly this blueprint's version. Example: primary
            // ID "rmb-12", touchpoint type "native" and revision 42 give IU "config.rmb-12.native"
            // with range [2.0.0.0000000042, 2.0.0.0000000042].
            requirements.add(MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, "config." + getPrimaryID() + "." + r.getTouchpointType(), new VersionRange(getOmniVersion(), true, getOmniVersion(), true), null, false, false, true)); //$NON-NLS-1$
        }
    }

    private static boolean hasInterestingChange(ClientBlueprintSnapshot base, ClientBlueprintSnapshot compareTo)
    {
        //get diff information
        ClientBlueprintDiffs changes = ClientBlueprintDiffCalculator.compare(base, compareTo, false);
        if (changes.hasDifferences()) {
            return true;
        }

        return false;
    }

    /**
     * Copies the diffs, dropping removals that are matched by an addition of the same requirement in the other scope.
     */
    private ClientBlueprintDiffs getSyncDiffs(Map<? extends ClientBlueprintRequirementScope, ? extends Set<ClientBlueprintDiffEntry>> diffs, Set<ClientBlueprintDiffEntry> sharedAdd,
            Set<ClientBlueprintDiffEntry> sharedRemove, Set<ClientBlueprintDiffEntry> personalAdd, Set<ClientBlueprintDiffEntry> personalRemove) {

        // Copies into fresh sets so the caller's diff map is not changed by the removals below.
        Map<ClientBlueprintRequirementScope, Set<ClientBlueprintDiffEntry>> outputMap = new HashMap<ClientBlueprintRequirementScope, Set<ClientBlueprintDiffEntry>>();
        for (ClientBlueprintRequirementScope key : diffs.keySet()) {
            Set<ClientBlueprintDiffEntry> newSetValue = new HashSet<ClientBlueprintDiffEntry>();
            outputMap.put(key, newSetValue);
        }

        for (ClientBlueprintRequirementScope key : diffs.keySet()) {
            Set<ClientBlueprintDiffEntry> diffEntries = diffs.get(key);
            for (ClientBlueprintDiffEntry diffEntry : diffEntries) {
                outputMap.get(key).add(diffEntry);
            }
        }

        // Matching uses requirement equals, not identity. A PERSONAL removal exists only when
        // PERSONAL is a key of the map, so the lookup into outputMap here never finds a missing
        // key; the same holds for SHARED below.
        for (ClientBlueprintDiffEntry addEntry : sharedAdd) {
            for (ClientBlueprintDiffEntry personalRemoval : personalRemove) {
                if (addEntry.getRequirement().equals(personalRemoval.getRequirement())) {
                    outputMap.get(ClientBlueprintRequirementScope.PERSONAL).remove(personalRemoval);
                }
            }
        }

        for (ClientBlueprintDiffEntry addEntry : personalAdd) {
            for (ClientBlueprintDiffEntry sharedRemoval : sharedRemove) {
                if (addEntry.getRequirement().equals(sharedRemoval.getRequirement())) {
                    outputMap.get(ClientBlueprintRequirementScope.SHARED).remove(sharedRemoval);
                }
            }
        }

        return new ClientBlueprintDiffs(outputMap);
    }

    /**
     * Takes in a diff entry and its scope, and places it in the bucket matching its scope and operation
     * @param e current entry to add to the correct bucket
     * @param scope the scope of the entry
     * @param sharedAdd set collecting shared additions
     * @param sharedRemove set collecting shared removals
     * @param personalAdd set collecting personal additions
     * @param personalRemove set collecting personal removals
     */
    private void setOperationsToCompare(ClientBlueprintDiffEntry e, ClientBlueprintRequirementScope scope, Set<ClientBlueprintDiffEntry> sharedAdd,
            Set<ClientBlueprintDiffEntry> sharedRemove, Set<ClientBlueprintDiffEntry> personalAdd, Set<ClientBlueprintDiffEntry> personalRemove) {
        // Operations other than addition and removal, and scopes other than SHARED and PERSONAL,
        // are left out of every bucket.
        ClientBlueprintDiffEntry.Operation operation = e.getOperaton();
        switch (scope) {
        case SHARED:
            switch (operation) {
            case ADDITION:
                sharedAdd.add(e);
                break;
            case REMOVAL:
                sharedRemove.add(e);
                break;
            default:
                break;
            }
            break;
        case PERSONAL:
            switch (operation) {
            case ADDITION:
                personalAdd.add(e);
                break;
            case REMOVAL:
                personalRemove.add(e);
                break;
            default:
                break;
            }
            break;
        default: //do nothing
            break;
        }
    }

    /**
     * @return the sync failure message associated with the instance, or null if none was set
     */
    public String hadSyncFailure() {
        // Returns the message itself, not a boolean; null means no failure was recorded.
        return syncFailure;
    }

    public void markSyncFailure(String message) {
        syncFailure = message;
    }

    public PropertyScope getPropertyScope() {
        // "rb-<n>" gives a realm blueprint scope and "rmb-<n>" a realm member scope; any other
        // form throws an IllegalStateException. Example: "rb-17" splits to ["rb", "17"], giving
        // realm 17; "rmb-12" gives 12. Text after a further dash in "rb-" IDs is ignored, and a
        // non-numeric part throws a NumberFormatException.
        String primaryID = getPrimaryID();
        if (primaryID.startsWith("rb-")) {
            String[] array = primaryID.split("-");
            if (array[1].length() == 0) {
                //an empty part here comes from a negative realm ID ("rb--1")
                array[1] = "-1";
            }
            RealmBlueprintScope scope = new RealmBlueprintScope(Integer.parseInt(array[1]));
            // The orphan flag is copied onto the scope, so property lookups can treat orphaned
            // blueprints apart.
            if (isOrphanedFromServer()) {
                scope.setOrphanedBlueprint(true);
            }
            return scope;
        } else if (primaryID.startsWith("rmb-")) {
            RealmMemberBlueprintScope scope = new RealmMemberBlueprintScope(Integer.parseInt(primaryID.substring("rmb-".length())));
            if (isOrphanedFromServer()) {
                scope.setOrphanedBlueprint(true);
            }
            return scope;
        } else {
            throw new IllegalStateException("Primary ID not recognized.");
        }
    }

    /**
     * Moves this blueprint to another user and updates the credentials in the installation's config.ini.
     * @param newUserID
     * @param newCredentials
     * @throws IOException
     */
    public void migrateUser(int newUserID, String newCredentials) throws IOException {
        // Requires no unsaved edits, because the stored snapshot is changed and saved directly and
        // the deltas are rebuilt from it. IOExceptions propagate, and steps done before a failure
        // stay done.
        if (hasUnpersistedChanges()) {
            throw new IllegalStateException("You can not call migrateUser with unpersisted changes");
        }
        Logger.getLogger(ClientBlueprint.class.getName()).log(Level.INFO, "Migrating {0} from user ID {1} to user ID {2}", new Object[] { getPrimaryID(), persistedMeta.getUserID(), newUserID });

        // create the updated snapshot
        persistedMeta.setUserID(newUserID);
        ClientBlueprintStorage.saveLatestSnapshot(persistedMeta);
        persistedMeta = ClientBlueprintStorage.getLatestSnapshot(persistedMeta.getPrimaryID(), false);
        pendingDeltas = new ClientBlueprintPendingDeltas(persistedMeta);

        // The cached server copy gets the same user ID, so getQueuedChanges does not report the
        // user change as a local edit.
        ClientBlueprintSnapshot serverSnapshot = ClientBlueprintStorage.getCachedServerSnapshot(getPrimaryID(), false);
        if (serverSnapshot != null) {
            serverSnapshot.setUserID(newUserID);
            ClientBlueprintStorage.saveCachedServerSnapshot(serverSnapshot);
        } else {
            Logger.getLogger(ClientBlueprint.class.getName()).log(Level.WARNING, "During migration could not find cached server snapshot for {0}", getPrimaryID());
        }

        // update the installed profile if there's one
        IProfile installedProfile = getProfile();
        if (installedProfile != null) {
            File installDir = new File(installedProfile.getProperty(IProfile.PROP_INSTALL_FOLDER));
            if (installDir.exists()) {
                // Same temporary-file rewrite as in primaryIDUpdatedFrom, here replacing only the
                // credentials key; unlike there, I/O failures propagate to the caller.
                File configFile = new File(installDir, "configuration/config.ini"); //$NON-NLS-1$
                File tmpFile = new File(installDir, "configuration/config.ini.new"); //$NON-NLS-1$
                Properties p = new SortedProperties(); //keys are written in sorted order
                final InputStream in = new BufferedInputStream(
                        new FileInputStream(configFile));
                try {
                    p.load(in);
                } finally {
                    in.close();
                }
                p.setProperty("com.privavik.pulse.client.credentials", newCredentials);
                final OutputStream out = new BufferedOutputStream(
                        new FileOutputStream(tmpFile));
                try {
                    p.store(out, "Generated by Pulse at "+new Date());
                } finally {
                    out.close();
                }
                configFile.delete();
                tmpFile.renameTo(configFile);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta#getFilter()
     */
    @Override
    public String getFilter() {
        return pendingDeltas.getFilter();
    }

    /* (non-Javadoc)
     * @see com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta#isApplicable()
     */
    public boolean isApplicable() {
        // A null or blank filter always applies. Otherwise an OSGi filter is matched against only
        // osgi.os, osgi.ws and osgi.arch of the running platform; "(osgi.os=win32)" matches only
        // when Platform.getOS() returns "win32", and a filter naming any other key finds it
        // absent.
        String filter = getFilter();
        if (filter == null || filter.trim().length() == 0) {
            return true;
        }
        Properties properties = new SortedProperties();
        properties.put("osgi.os", Platform.getOS());
        properties.put("osgi.ws", Platform.getWS());
        properties.put("osgi.arch", Platform.getOSArch());
        return Activator.createFilter(filter).match((java.util.Dictionary) properties);
    }

    public static boolean isApplicable(String filter) {
        // Same rule as the instance method, for a filter string that comes from elsewhere.
        if (filter == null || filter.trim().length() == 0) {
            return true;
        }
        Properties properties = new SortedProperties();
        properties.put("osgi.os", Platform.getOS());
        properties.put("osgi.ws", Platform.getWS());
        properties.put("osgi.arch", Platform.getOSArch());
        return Activator.createFilter(filter).match((java.util.Dictionary) properties);
    }

    @Override
    public boolean isShared() {
        //return false if orphaned being local
        if (isOrphanedFromServer()) {
            return false;
        }

        return pendingDeltas.isShared();
    }

    /**
     * Lazily computes the transient customizations from the registered customizers.
     */
    private synchronized void initializeCustomizations() {
        // Checked again under the lock so that concurrent callers build the customizations only
        // once. The flag is reset in finally, so a customizer that throws leaves the flag false
        // and transientCustomization null, and the next getMergedRequirements tries again. Both
        // methods lock this object, and the lock is reentrant.
        if (transientCustomization == null) {
            isInTransientCustomization = true;
            try {
                ProvisioningCustomizationContext context = new ProvisioningCustomizationContext(this) {};
                //dispatch to external clients to customizations
                IPulseProvisioningCustomizerService service = P2Provider.service(IPulseProvisioningCustomizerService.class);
                for (IPulseProvisioningCustomizer customizer : service.getCustomizers()) {
                    customizer.customizeBlueprint(context);
                }
                transientCustomization = context;
            } finally {
                isInTransientCustomization = false;
            }
        }
    }


    @Override
    public int getCatalogUID() {
        return persistedMeta.getCatalogUID();
    }

    @Override
    public byte[] getRequirementsSignature() {
        return persistedMeta.getRequirementsSignature();
    }

    /* (non-Javadoc)
     * @see com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta#getInstalledMeta()
     */
    public IClientBlueprintMeta getInstalledMeta() throws IOException {
        // Read from disk on every call; getRevision calls it each time a revision is needed.
        return ClientBlueprintStorage.getInstalledProfileSnapshot(getPrimaryID(), false);
    }

    @Override
    public SortedSet<BundleIdentifier> getInstalledBundles() {
        return persistedMeta.getInstalledBundles();
    }

    @Override
    public byte[] getInstalledBundlesChecksum() {
        return persistedMeta.getInstalledBundlesChecksum();
    }

    @Override
    public byte[] getInstalledBundlesSignature() {
        return persistedMeta.getInstalledBundlesSignature();
    }

    @Override
    public byte[] getRequirementsChecksum() {
        return persistedMeta.getRequirementsChecksum();
    }


    /*
     * @return the most up-to-date rendering of the environment (returns based on the lagging installed profile is installed, or the most recent value set if not)
     */
    @Override
    public String getTargetEnvironment() {
        // Once installed, the profile's environments property wins over any value held in the
        // deltas.
        IProfile profile = getProfile();
        if (profile != null) {
            return profile.getProperty(IProfile.PROP_ENVIRONMENTS);
        }
        return pendingDeltas.getTargetEnvironment();
    }

    /*
     * Sets the target environment; installed blueprints may not change it
     *
     * @param environment the target environment
     */
    @Override
    public void setTargetEnvironment (String environment) {
        // Setting the same value on an installed blueprint is a no-op; only a different value
        // throws.
        if (isInstalled()) {
            if (! getTargetEnvironment().equals(environment)) {
                throw new IllegalStateException("Target resolution environment may not be changed for installed blueprints (" + environment + ")");
            } else {
                return;
            }
        }
        pendingDeltas.setTargetEnvironment(environment);
    }


    public ClientBlueprint copy(String titleOfCopy, IProgressMonitor monitor) throws CoreException {
        // Progress has 3 units: 1 for the server request and 2 for loading the copy with server
        // freshness required.
        SubMonitor progress = SubMonitor.convert(monitor);
        progress.beginTask("Copying " + getBranding().getTitle(), 3);
        try {
            // copy on the server
            MaynstallActionRequest request = new MaynstallActionRequest();
            request.setAction("duplicateBlueprint");
            // The server expects the number without the "rmb-" prefix, so "rmb-12" sends "12"; the
            // reply's number 40 is loaded as "rmb-40".
            String blueprintId = getPrimaryID().substring("rmb-".length());
            request.getRequestData().setAttribute("blueprint", blueprintId);
            // A name is sent only when it is non-empty and differs from the current title;
            // otherwise the server picks the name.
            if (titleOfCopy != null && titleOfCopy.length() > 0 && !titleOfCopy.equals(getBranding().getTitle())) {
                request.getRequestData().setAttribute("name", titleOfCopy);
            }
            MaynstallActionResponse response;
            try {
                // HTTP and I/O errors are wrapped in unchecked exceptions, so callers see a
                // RuntimeException, not a CoreException.
                response = request.execute();
            } catch (HttpErrorResponse e) {
                throw new RuntimeException("Error communicating with server", e); //TODO: what here?
            } catch (IOException e) {
                throw new RuntimeException("Error communicating with server", e); //TODO: what here?
            }
            progress.worked(1);
            int blueprint = Integer.parseInt(response.getResponseData().getAttribute("blueprint"));
            return ClientBlueprintServices.getBlueprint("rmb-"+blueprint, ClientBlueprintFreshness.SERVERREQUIRED, progress.newChild(2));
        } finally {
            progress.done();
        }
    }

    public void delete(boolean deleteProfileFiles, IProgressMonitor monitor) {
        // The install directory is worked out before ClientBlueprintServices.delete runs, and its
        // files are removed only afterwards. When the verified location is missing, the profile's
        // folder property is used instead.
        IProfile profile = getProfile();
        File installDir = null;
        if (deleteProfileFiles && profile != null) {
            String installPath = getInstallLocation();
            if (installPath == null){
                installPath = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
            }
            installDir = new File(installPath);
        }
        ClientBlueprintServices.delete(this);
        if (installDir != null) {
            deleteProfileDirectories(installDir);
        }
    }

    public void uninstall(boolean deleteProfileFiles, IProgressMonitor monitor) {
        // Same directory handling as delete, with an audit entry written before the uninstall so
        // it still goes to this blueprint's log.
        IProfile profile = getProfile();
        File installDir = null;
        if (deleteProfileFiles && profile != null) {
            String installPath = getInstallLocation();
            if (installPath == null){
                installPath = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
            }
            installDir = new File(installPath);
        }
        logToAudit("Uninstalling blueprint (deleting directory? {0})", deleteProfileFiles);
        ClientBlueprintServices.uninstall(this);
        if (installDir != null) {
            deleteProfileDirectories(installDir);
        }
    }

    private void deleteProfileDirectories(File installDir) {
        // For an application bundle layout ending in ".app/Contents/Profile", the sibling "<name>
        // Drop-ins" directory is deleted too, and the target climbs two levels to the whole
        // bundle. Example: "X/Tool.app/Contents/Profile" deletes "X/Tool Drop-ins" and
        // "X/Tool.app".
        String path = installDir.getAbsolutePath();
        String dropinsPath = null;
        if (path.endsWith(".app/Contents/Profile")) {
            dropinsPath = path.substring(0, path.length()-".app/Contents/Profile".length())+" Drop-ins";
            installDir = installDir.getParentFile().getParentFile();
        }

        if (dropinsPath != null) {
            File dropinsDir = new File(dropinsPath);
            if (dropinsDir.exists()) {
                deleteDirectory(dropinsDir);
            }
        }

        if (installDir.exists()) {
            deleteDirectory(installDir);
        }

    }

    private void deleteDirectory(File directory) {
        // Recursive: files first, then the emptied directory. Delete results are not checked, and
        // a null listFiles result, as for a non-directory or a failed listing, just leads to
        // deleting the path itself.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        directory.delete(); // delete the empty directory
    }

    @Override
    public org.eclipse.equinox.p2.metadata.Version getCompatibilityVersion() {
        return persistedMeta.getCompatibilityVersion();
    }


    public boolean hasOnDiskChanges() {
        return persistedMeta.hasOnDiskChanges();
    }


    public void replaceRequirementsAtScope(IClientBlueprintMeta source, ClientBlueprintRequirementScope scope) throws UnmodifiableScopeException {
        //the BASE scope bumps the revision instead of being checked for modifiability
        if (scope.equals(ClientBlueprintRequirementScope.BASE)) {
            persistedMeta.setRevision(persistedMeta.getRevision() + 1);
        } else if (! isScopeModifiable(scope)) {
            throw new UnmodifiableScopeException(this, scope);
        }

        pendingDeltas.replaceRequirementsAtScope(source, scope);
    }

    @Override
    public void setPersonalTitle(String title) {
        try {
            // Stored requirements are locked, so the existing PERSONAL branding is replaced by an
            // edited clone, removed and then added; with none, a new branding is added. Title and
            // shortcut name are always set together.
            ClientBlueprintBranding newBranding = getRequirementByScope(ClientBlueprintRequirementScope.PERSONAL, ClientBlueprintBranding.class);
            if (newBranding == null) {
                //check if needs to run "addition"
                newBranding = new ClientBlueprintBranding();
                newBranding.setTitle(title);
                newBranding.setShortcutName(title);
                addRequirement(ClientBlueprintRequirementScope.PERSONAL, newBranding);
            } else {
                ClientBlueprintBranding targetBranding = newBranding;
                newBranding = (ClientBlueprintBranding) newBranding.clone();
                newBranding.setTitle(title);
                newBranding.setShortcutName(title);
                removeRequirement(ClientBlueprintRequirementScope.PERSONAL, targetBranding);
                addRequirement(ClientBlueprintRequirementScope.PERSONAL, newBranding);
            }
        } catch (Exception e) {
            //rethrown unchecked to keep the signature
            throw new IllegalArgumentException("Unable to update requirement for PERSONAL branding change; unable to proceed", e);
        }
    }

    public void updateToNewerDefinition(ClientBlueprintSnapshot newSnapshot) throws UnmodifiableScopeException {
        //copy the content over to this snapshot
        replaceRequirementsAtScope(newSnapshot, ClientBlueprintRequirementScope.BASE);

        //update non-requirement list data
        persistedMeta.setCatalogUID(newSnapshot.getCatalogUID());
        persistedMeta.setAssociatedFolderIDs(newSnapshot.getAssociatedFolderIDs());
        persistedMeta.setCompatibilityVersion(newSnapshot.getCompatibilityVersion());
        persistedMeta.setFilter(newSnapshot.getFilter());
    }

    @Override
    public ClientBlueprintBranding getUncustomizedBranding() {
        return ClientBlueprintServices.getUncustomizedBlueprintBranding(this);
    }

    /**
     * @param blueprintTitle
     * @return sanitized blueprint title
     */
    public static String sanitizeBlueprintTitle(String blueprintTitle) {
        // Every run of illegal characters becomes one underscore; "A/B: C?" becomes "A_B_ C_".
        return blueprintTitle.replaceAll(ILLEGAL_FILENAME_CHARACTERS_REGEX, ILLEGAL_FILENAME_CHARACTERS_REPLACEMENT);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Produces text such as "[{Class:...ClientBlueprint}, {blueprintId:rmb-12}]" using the
        // current primary ID.
        sb.append("[{Class:").append(getClass().getName()).append("}, {blueprintId:").append(getPrimaryID()).append("}]");
        return sb.toString();
    }


}
