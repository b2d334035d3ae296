/*
 * Central static entry point for finding, syncing, installing, uninstalling and deleting client
 * blueprints, which are backed by stored snapshots and may be tied to p2 profiles. The main
 * lookup, getBlueprint by id, checks testing blueprints first, then the local snapshot store, then
 * legacy migration, then the server, and finally reconciles local and server state according to
 * the requested freshness. The other lookups (by user, by running profile, by p2 profile) all
 * route through that method with client-only freshness, so they never contact the server. Public
 * operations are static synchronized, so they serialize on the class and can call each other
 * reentrantly. Registered listeners are notified of additions, changes, ID updates and removals
 * through the fire methods.
 */
package com.privavik.pulse2.client.common.provisioning;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRegistry;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffCalculator;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffs;
import com.privavik.pulse2.client.common.provisioning.internal.TestingClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.internal.TestingService;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintServerLookup;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;
import com.privavik.pulse2.client.common.provisioning.internal.services.LegacyBlueprintMigrator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;

public class ClientBlueprintServices {

    public static final String STORAGE_DIRECTORY_SUFFIX = "com.privavik.pulse2.common.exec"; //$NON-NLS-1$
    public static final String PROFILE_FILE_SUFFIX = ".xml.jar"; //$NON-NLS-1$

    /**
     * Property on p2 profiles that records the blueprint id; read both by the legacy profile scan
     * and by the profile-to-blueprint search.
     */
    private static final String PULSE_BLUEPRINTID_PROPERTY = "pulse.blueprintid"; //$NON-NLS-1$

    private static final Logger log = Logger.getLogger(ClientBlueprintServices.class.getName());

    /**
     * Copy-on-write list: each fire loop iterates over a snapshot, so a listener may add or remove
     * listeners during a callback without a ConcurrentModificationException.
     */
    private static CopyOnWriteArrayList<IClientBlueprintListener> listeners = new CopyOnWriteArrayList<IClientBlueprintListener>();

    /**
     * Returns the user's stored blueprints plus any legacy p2 profiles for that user that can be
     * migrated. The ids set holds every primary and represented ID already covered, so a legacy
     * profile pointing at a blueprint that is already present is not added a second time.
     */
    public static synchronized Set<ClientBlueprint> getClientBlueprints(int userID, IProgressMonitor monitor) {
        Set<ClientBlueprint> result = new HashSet<ClientBlueprint>();
        Set<String> ids = new HashSet<String>();
        // Each snapshot contributes both its primary ID and its represented IDs, so a legacy
        // profile that still records an older ID of a stored blueprint is recognised as a
        // duplicate.
        for (ClientBlueprintSnapshot snapshot : ClientBlueprintStorage.getBlueprintsForUser(userID)) {
            result.add(new ClientBlueprint(snapshot));
            ids.add(snapshot.getPrimaryID());
            ids.addAll(snapshot.getRepresentedIDs());
        }

        /*
         * have to check for legacy blueprints. as we go through the profiles, if
         * they belong to the current user and have not been included in the blueprints
         * found so far, migrate them
         */
        IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
        for (IProfile profile : registry.getProfiles()) {

            // Only profiles flagged as pulse profiles and not prefixed "temp-" count; a profile
            // with ID "temp-42" is skipped even if it belongs to this user.
            if ("true".equals(profile.getProperty("pulse.profile"))) { //$NON-NLS-1$ //$NON-NLS-2$
                if (!profile.getProfileId().startsWith("temp-")) //$NON-NLS-1$
                {
                    int profileUserID = LegacyBlueprintMigrator.getUserID(profile);
                    if (userID == profileUserID) {
                        String blueprintID = profile.getProperty(PULSE_BLUEPRINTID_PROPERTY);
                        // The ID must be non-empty, known to the legacy migrator and not already
                        // covered by ids; only then is a client-only lookup done, which may
                        // perform the migration.
                        if (blueprintID != null && blueprintID.length() > 0 && LegacyBlueprintMigrator.hasBlueprint(blueprintID)
                                && !ids.contains(blueprintID)) {
                            ClientBlueprint blueprint = null;
                            try {
                                blueprint = getBlueprint(blueprintID, ClientBlueprintFreshness.CLIENTONLY, new NullProgressMonitor());
                            } catch (CoreException e) {
                                Logger log = Logger.getLogger(ClientBlueprintServices.class.getName());
                                log.log(Level.WARNING, "Unable to migrate blueprint [" + blueprintID //$NON-NLS-1$
                                        + "]");
                                // A blueprint that fails to migrate is logged and skipped, so the
                                // remaining profiles are still scanned.
                                continue;
                            }

                            if (blueprint != null) {
                                // The new blueprint's IDs are added right away, so a second legacy
                                // profile with the same blueprint ID later in the loop is skipped.
                                ids.add(blueprint.getPrimaryID());
                                ids.addAll(blueprint.getRepresentedIDs());
                                result.add(blueprint);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Wraps the ID and requirements in an in-memory snapshot; nothing is written to storage here.
     */
    public static IClientBlueprintMeta newTransientBlueprint(String primaryID, SortedSet<ClientBlueprintRequirement> requirements) {
        return new ClientBlueprintSnapshot(primaryID, requirements);
    }

    /**
     * Client-only form of getBlueprint: it can migrate a legacy blueprint but never contacts the
     * server, and returns null when nothing is stored locally.
     */
    public static synchronized ClientBlueprint getLocalBlueprint(String id, IProgressMonitor monitor) throws CoreException {
        return getBlueprint(id, ClientBlueprintFreshness.CLIENTONLY, monitor);
    }

    /**
     * Resolves an ID to a blueprint in this order: testing blueprint, stored snapshot (by primary
     * or represented ID), legacy migration, server lookup, then a sync whose strictness depends on
     * freshness. Progress is reported as five units, with the running total noted in each worked
     * comment. The id parameter may be rewritten along the way to a stored primary ID or a
     * timestamped "rb-" ID. Returns null when nothing is found or only the client may be used.
     */
    public static synchronized ClientBlueprint getBlueprint(String id, ClientBlueprintFreshness freshness, IProgressMonitor monitor)
            throws CoreException {
        /*
         * get testing blueprint if available, we don't care about freshness at this point. if the testing blueprint is
         * requested, return it
         */
        if (TestingService.isEnabled() && TestingService.hasTestingBlueprint(id)) {
            // A testing blueprint short-circuits every other path, including storage and server,
            // whatever the freshness.
            monitor.beginTask("Using testing blueprint: " + id, 5);
            return new TestingClientBlueprint(TestingService.getTestingBlueprint(id));
        }

        monitor.beginTask("Looking up blueprint: " + id, 5);

        try {
            /*
             * try our saved primary id (if it's primary id, it should exactly match our known id)
             */
            ClientBlueprintSnapshot localSnapshot = null;

            try {
                // When the ID matches only a represented ID of a stored snapshot, the snapshot's
                // primary ID replaces id in the else branch below, so every later step uses the
                // current primary ID.
                localSnapshot = ClientBlueprintStorage.getLatestSnapshot(id, true);
                if (localSnapshot == null) {
                    /*
                     * old style "rb-" blueprint id without a timestamp, so "up-rev" our id to the new style
                     */
                    if (id.startsWith("rb-")) //$NON-NLS-1$
                    {
                        int hyphenIndex = id.lastIndexOf("-"); //$NON-NLS-1$
                        // "rb-" ends at index 2, so a last hyphen before index 4 means no suffix
                        // follows. For example, "rb-abc" has its last hyphen at 2 and becomes
                        // "rb-abc-" followed by the current milliseconds, while "rb-abc-123" has
                        // its last hyphen at 6 and is left unchanged.
                        if (hyphenIndex < 4) {
                            id = id + "-" + System.currentTimeMillis(); //$NON-NLS-1$
                        }
                    }
                } else {
                    /* continue with the primary id of the stored snapshot */
                    id = localSnapshot.getPrimaryID();
                }
            } catch (IOException e) {
                throw new CoreException(new Status(Status.ERROR, "com.privavik.pulse2.client.common.provisioning", //$NON-NLS-1$
                        "Unable to access current snapshot of blueprint; unable to get the blueprint", e)); //$NON-NLS-1$
            }

            /* if we don't have it, try migrating it */
            boolean migrated = false;
            // Migration is tried only when storage had nothing. The migrated flag is kept even if
            // migration returns null, so a later server result can still be linked to the legacy
            // profile.
            if (localSnapshot == null && LegacyBlueprintMigrator.hasBlueprint(id)) {
                localSnapshot = LegacyBlueprintMigrator.migrateBlueprint(id);
                migrated = true;

                // When migration produced a different primary ID, the legacy p2 profile found
                // under the old ID is updated to record the new one.
                if (localSnapshot != null && !id.equals(localSnapshot.getPrimaryID())) {
                    IProfile migratedProfile = ClientBlueprintStorage.getProfile(id, true);
                    if (migratedProfile != null) {
                        ClientBlueprintStorage.updateMigratedBlueprintID(migratedProfile, localSnapshot.getPrimaryID());
                    }
                }
            }

            monitor.worked(1); // 1

            /*
             * if we have none (and none was migrated), look it up on the server unless only the client may be used
             */
            if (localSnapshot == null) {
                // Client-only callers get null here, with the remaining four progress units
                // consumed first.
                if (freshness == ClientBlueprintFreshness.CLIENTONLY) {
                    monitor.worked(4); // 5
                    return null;
                }

                ClientBlueprintSnapshot firstSnapshot = ClientBlueprintServerLookup.lookupBlueprint(id);
                monitor.worked(2); // 3

                if (firstSnapshot != null) {
                    /*
                     * add our id into the represented ids. if we are id-less, we're going to get a new blueprint id on
                     * server sync, so we need to record the original id as a represented id. we'll clean that up later
                     * post-sync
                     */
                    firstSnapshot.setRevision(1);
                    // The requested ID is stored as a represented ID, so later lookups by that ID
                    // find this snapshot even after the server assigns a different primary ID.
                    firstSnapshot.addRepesentedID(id);
                    try {
                        // A missing or non-positive user ID is normalised to -1, which the profile
                        // search in getBlueprint(IProfile, ...) accepts as a valid user.
                        if (firstSnapshot.getUserID() <= 0) {
                            firstSnapshot.setUserID(-1);
                        }
                        // The snapshot is saved both as the cached server copy and as the latest
                        // local copy; later syncs compare against these.
                        ClientBlueprintStorage.saveCachedServerSnapshot(firstSnapshot);
                        ClientBlueprintStorage.saveLatestSnapshot(firstSnapshot);
                    } catch (IOException e) {
                        throw new CoreException(new Status(Status.ERROR, "com.privavik.pulse2.client.common.provisioning", //$NON-NLS-1$
                                "Unable to save refreshed blueprint; unable to get the blueprint", e)); //$NON-NLS-1$
                    }
                    monitor.worked(1); // 4

                    ClientBlueprint cb = new ClientBlueprint(firstSnapshot);
                    // The server result is linked back to the migrated legacy profile only when
                    // the new blueprint has no profile of its own.
                    if (migrated && cb.getProfile() == null) {
                        IProfile migratedProfile = ClientBlueprintStorage.getProfile(id, true);
                        if (migratedProfile != null) {
                            ClientBlueprintStorage.updateMigratedBlueprintID(migratedProfile, cb.getPrimaryID());
                        }
                    }

                    fireClientBlueprintAdded(cb);
                    monitor.worked(1); // 5
                    return cb;
                } else {
                    return null;
                }
            }

            /*
             * if the blueprint was deleted on the server, we can't very well sync it. we may or may not have a local
             * installation.
             */
            if (localSnapshot != null && localSnapshot.isOrphanedFromServer()) {
                return new ClientBlueprint(localSnapshot);
            }

            /*
             * with freshness on what to do, we decide what kind of server/local update we want to do
             */
            switch (freshness) {
                // Only CLIENTONLY returns here. The other three modes fall through to the sync
                // below and differ only in the flags computed next.
                case CLIENTONLY:
                    monitor.worked(4); // 5
                    return new ClientBlueprint(localSnapshot);
                case SERVERPREFERRED:
                    break;
                case REVERTTOSERVER:
                    break;
                case SERVERREQUIRED:
                    break;
            }

            // SERVERPREFERRED is the only syncing mode left false, which is what lets the catch
            // below fall back to the local snapshot.
            boolean serverRequired = freshness == ClientBlueprintFreshness.SERVERREQUIRED
                    || freshness == ClientBlueprintFreshness.REVERTTOSERVER;

            boolean revertToServer = freshness == ClientBlueprintFreshness.REVERTTOSERVER;

            try {
                /* get the sync - it could return null meaning we're up to date */
                ClientBlueprintSnapshot refreshedSnapshot = ClientBlueprintServerLookup.syncBlueprint(localSnapshot, serverRequired,
                        revertToServer);

                if (refreshedSnapshot != null) {
                    /*
                     * we have a refreshed snapshot, now apply it. first lock it so we don't collide with other guys
                     */
                    ClientBlueprintStorage.ClientBlueprintLock lock = ClientBlueprintStorage.obtainLockRuntimeException(localSnapshot.getPrimaryID());

                    try {
                        /* record the primary id change */
                        String oldPrimaryID = null;

                        /* compare things, to see if we have real changes */
                        boolean hasInterestingChange = hasInterestingChange(localSnapshot, refreshedSnapshot);

                        // On a primary ID change, the installed profile data is read under the old
                        // ID, re-keyed to the new primary ID with the old ID kept as represented,
                        // then saved again after the old storage entry is deleted. Failures while
                        // reading or writing it are only logged.
                        if (!refreshedSnapshot.getPrimaryID().equals(localSnapshot.getPrimaryID())) {
                            oldPrimaryID = localSnapshot.getPrimaryID();

                            /* handle changing the installed profile */
                            ClientBlueprintSnapshot installedSnapshot = null;
                            try {
                                installedSnapshot = ClientBlueprintStorage.getInstalledProfileSnapshot(localSnapshot.getPrimaryID(), true);
                                if (installedSnapshot != null) {
                                    installedSnapshot.addRepesentedID(localSnapshot.getPrimaryID());
                                    installedSnapshot.setPrimaryID(refreshedSnapshot.getPrimaryID());
                                }
                            } catch (IOException e) {
                                log.log(Level.WARNING, "Unexpected error reading installed profile during primary ID change", e); //$NON-NLS-1$
                            }

                            /* remove the original cache */
                            ClientBlueprintStorage.deleteBlueprint(localSnapshot);

                            /* re-add the installed profile info under new primary id */

                            if (installedSnapshot != null) {
                                try {
                                    ClientBlueprintStorage.saveInstalledProfileSnapshot(installedSnapshot);
                                } catch (IOException e) {
                                    log.log(Level.WARNING, "Unexpected error writing installed profile during primary ID change", e); //$NON-NLS-1$
                                }
                            }
                        }

                        /* merge represented ids. /may/ have corrected id from the id-less case */
                        Set<String> existingIDs = refreshedSnapshot.getRepresentedIDs();
                        // Local represented IDs that the server does not list are added back, so
                        // lookups by any earlier ID keep resolving.
                        for (String addID : localSnapshot.getRepresentedIDs()) {
                            if (!existingIDs.contains(addID)) {
                                refreshedSnapshot.addRepesentedID(addID);
                            }
                        }

                        // A missing server user ID keeps the local owner.
                        if (refreshedSnapshot.getUserID() <= 0) {
                            refreshedSnapshot.setUserID(localSnapshot.getUserID());
                        }

                        monitor.worked(3); // 4

                        /* size up the sync choices */
                        try {
                            if (hasInterestingChange) {
                                // The revision goes up only for a real change: local revision 3
                                // with server differences becomes 4, and stays 3 otherwise.
                                // Blueprints first fetched from the server start at revision 1.
                                refreshedSnapshot.setRevision(localSnapshot.getRevision() + 1);
                            } else {
                                refreshedSnapshot.setRevision(localSnapshot.getRevision());
                            }

                            ClientBlueprintStorage.saveCachedServerSnapshot(refreshedSnapshot);
                            ClientBlueprintStorage.saveLatestSnapshot(refreshedSnapshot);
                        } catch (IOException e) {
                            // Setting freshness to SERVERREQUIRED makes the outer catch rethrow
                            // this save failure instead of returning the local snapshot as a sync
                            // failure.
                            freshness = ClientBlueprintFreshness.SERVERREQUIRED;
                            throw new CoreException(new Status(Status.ERROR, "com.privavik.pulse2.client.common.provisioning", //$NON-NLS-1$
                                    "Unable to save refreshed blueprint; unable to get the blueprint", e)); //$NON-NLS-1$
                        }

                        monitor.worked(1); // 5

                        ClientBlueprint cb = new ClientBlueprint(refreshedSnapshot);
                        if (oldPrimaryID != null) {
                            // The blueprint is told its previous primary ID so the ID change can
                            // be handled downstream.
                            cb.primaryIDUpdatedFrom(oldPrimaryID);
                        }
                        return cb;
                    } finally {
                        lock.release();
                    }
                } else {
                    /*
                     * we have a null sync response, which means we have a fully local state with no queued changes
                     */

                    localSnapshot.setQueuedChanges(false);
                    try {
                        ClientBlueprintStorage.saveLatestSnapshot(localSnapshot);
                    } catch (IOException e) {
                        throw new CoreException(new Status(Status.ERROR, "com.privavik.pulse2.client.common.provisioning", //$NON-NLS-1$
                                "Unable to save refreshed blueprint; unable to get the blueprint", e)); //$NON-NLS-1$
                    }
                    localSnapshot.updateLastModifiedOn();

                    monitor.worked(4); // 5
                    return new ClientBlueprint(localSnapshot);
                }
            } catch (CoreException e) {
                /*
                 * CoreException during sync, meaning we are local-only, so we return the local snapshot, unless the
                 * mode got switched to be server required, in which case we just re-throw it
                 */
                monitor.worked(4); // 5

                log.log(Level.SEVERE, "Could not sync blueprint", e); //$NON-NLS-1$
                if (freshness == ClientBlueprintFreshness.SERVERREQUIRED || freshness == ClientBlueprintFreshness.REVERTTOSERVER) {
                    throw e;
                }

                /* the blueprint can still be used locally, but it is marked as not synced with the server */

                ClientBlueprint cb = new ClientBlueprint(localSnapshot);
                String why = e.getStatus().getMessage();
                if (why == null) {
                    why = e.toString();
                }
                cb.markSyncFailure(why);
                return cb;
            }
        } finally {
            monitor.done();
        }
    }

    /**
     * Compares the local snapshot with the server snapshot, logs the differences at INFO when
     * there are any, and returns whether the server brought real changes. The third argument to
     * compare is passed as false.
     */
    private static boolean hasInterestingChange(ClientBlueprintSnapshot localSnapshot, ClientBlueprintSnapshot serverSnapshot) {
        ClientBlueprintDiffs diffs = ClientBlueprintDiffCalculator.compare(localSnapshot, serverSnapshot, false);
        if (diffs.hasDifferences()) {
            Logger log = Logger.getLogger(ClientBlueprintServices.class.getName());
            log.log(Level.INFO, "Received changes to blueprint [" + localSnapshot.getPrimaryID() + "] from the server: " + diffs.toMap()); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
        }
        return diffs.hasDifferences();
    }

    /**
     * Resolves the blueprint of the running application from system properties, honouring a
     * testing blueprint first. If the blueprint is found but not recorded as installed, while the
     * running p2 profile exists with a non-zero timestamp, the registry entry is updated to
     * INSTALLED with that profile's ID and install folder. Throws when no blueprint ID property is
     * set, but returns null when the ID is set and no blueprint is found.
     */
    public static synchronized ClientBlueprint getThisBlueprint(ClientBlueprintFreshness freshness, IProgressMonitor monitor)
            throws CoreException {
        /*
         * get testing blueprint if available, we don't care about freshness at this point
         */
        if (TestingService.isEnabled()) {
            if (TestingService.getThisBlueprint() != null) {
                return new TestingClientBlueprint(TestingService.getThisBlueprint());
            }
        }

        String thisID = getThisBlueprintID();
        if (thisID != null) {
            ClientBlueprint cb = getBlueprint(thisID, freshness, monitor);

            /* if the running profile exists but the blueprint is not recorded as installed, record it as installed */
            if (cb != null && !cb.isInstalled()) {
                String profileID = System.getProperty("eclipse.p2.profile"); //$NON-NLS-1$
                if (profileID != null) {
                    IProfileRegistry profileRegistry = P2Provider.service(IProfileRegistry.class);
                    IProfile installedProfile = profileRegistry.getProfile(profileID);
                    if (installedProfile != null && installedProfile.getTimestamp() != 0) {
                        ClientBlueprintRegistry.ClientBlueprintRegistryEntry entry = ClientBlueprintRegistry.loadEntryFor(cb);
                        entry.profileID = profileID;
                        entry.installationFolder = new File(installedProfile.getProperty(IProfile.PROP_INSTALL_FOLDER));
                        entry.installed = ClientBlueprintRegistry.ClientBlueprintInstallState.INSTALLED;
                        try {
                            // A failed registry save is only logged, so the caller still receives
                            // the blueprint, which may keep showing as not installed.
                            entry.save();
                        } catch (IOException e) {
                            log.log(Level.WARNING, "Unable to update running blueprint to be installed; was showing as Not Installed", e); //$NON-NLS-1$
                        }
                    }
                }
            }

            return cb;
        }

        // This path runs only when getThisBlueprintID returned null; the monitor is started and
        // finished just so the caller sees a completed task before the exception.
        monitor.beginTask("Attempting to find blueprint for currently running profile", 1); //$NON-NLS-1$
        Status status = new Status(Status.ERROR, "com.privavik.pulse2.client.common.provisioning", //$NON-NLS-1$
                "Unable to determine the current blueprint; missing com.privavik.pulse.client.blueprint.id"); //$NON-NLS-1$
        monitor.worked(1);
        monitor.done();
        throw new CoreException(status);
    }

    /**
     * The com.privavik property wins; pulse.blueprint.id is used only when it is absent. Returns
     * null when neither is set.
     */
    public static String getThisBlueprintID() {
        String thisID = System.getProperty("com.privavik.pulse.client.blueprint.id"); //$NON-NLS-1$
        if (thisID == null) {
            /* fall back to the alternate property name */
            thisID = System.getProperty("pulse.blueprint.id"); //$NON-NLS-1$
        }
        return thisID;
    }

    /**
     * Fully removes a blueprint: its p2 profile and the matching ".properties" file in the
     * installs directory, then all stored data, then fires a removal event. A null blueprint is
     * ignored.
     */
    public static synchronized void delete(ClientBlueprint blueprint) {
        if (blueprint == null) {
            return;
        }
        IProfile profile = blueprint.getProfile();
        if (profile != null) {
            IProfileRegistry reg = P2Provider.service(IProfileRegistry.class);
            reg.removeProfile(profile.getProfileId());
            File propsFile = new File(getInstalledProfileMetadataDirectory(), profile.getProfileId() + ".properties"); //$NON-NLS-1$
            propsFile.delete();
        }

        ClientBlueprintStorage.deleteBlueprint(blueprint);
        fireClientBlueprintRemoved(blueprint);
    }

    /**
     * Unlike delete, this keeps the stored blueprint. It removes the p2 profile, its properties
     * file and the installed metadata, resets the registry entry to NOT_INSTALLED with no folder
     * or profile, then fires a change event, even if the registry save failed.
     */
    public static synchronized void uninstall(ClientBlueprint blueprint) {
        if (blueprint == null) {
            return;
        }
        IProfile profile = blueprint.getProfile();
        if (profile != null) {
            IProfileRegistry reg = P2Provider.service(IProfileRegistry.class);
            reg.removeProfile(profile.getProfileId());
            File propsFile = new File(getInstalledProfileMetadataDirectory(), profile.getProfileId() + ".properties"); //$NON-NLS-1$
            propsFile.delete();
        }
        ClientBlueprintStorage.deleteInstalledMetaForBlueprint(blueprint);

        ClientBlueprintRegistry.ClientBlueprintRegistryEntry entry = ClientBlueprintRegistry.loadEntryFor(blueprint);
        entry.installationFolder = null;
        entry.profileID = null;
        entry.installed = ClientBlueprintRegistry.ClientBlueprintInstallState.NOT_INSTALLED;
        try {
            entry.save();
        } catch (IOException e) {
            Logger log = Logger.getLogger(ClientBlueprintServices.class.getName());
            log.log(Level.WARNING, "Unable to update registry with client blueprint uninstalled state", e);
        }

        fireClientBlueprintChanged(blueprint);
    }

    /**
     * Directory that holds each installed profile's "<profileId>.properties" file, removed by
     * delete and uninstall.
     */
    public static File getInstalledProfileMetadataDirectory() {
        return new File(PulseClientPaths.getInstance().getConfigurationDirectory(),
                "com.privavik.pulse2.client.common.provisioning/installs"); //$NON-NLS-1$
    }

    /**
     * perform whatever dark arts we can manage to translate the given profile into a ClientBlueprint
     * 
     * @param profile the profile to look up, may be null
     * @param monitor progress monitor
     * @return the matching blueprint, or null if none was found
     */
    public static synchronized ClientBlueprint getBlueprint(IProfile profile, IProgressMonitor monitor) {
        if (profile == null) {
            return null;
        }

        SubMonitor sub = SubMonitor.convert(monitor);
        sub.beginTask("Searching for the blueprint", 10);

        try {
            /* look for profile's current blueprint id */
            {
                ClientBlueprint localBlueprint = getLocalBlueprintIgnoreExceptions(profile.getProperty(PULSE_BLUEPRINTID_PROPERTY),
                        sub.newChild(1));
                if (localBlueprint != null) {
                    return localBlueprint;
                }
            }

            /* do the config.ini search */
            Properties iniProperties = getConfigIniProperties(profile);
            if (iniProperties != null) {
                /* look for config's client blueprint id */
                {
                    ClientBlueprint localBlueprint = getLocalBlueprintIgnoreExceptions(
                            iniProperties.getProperty("com.privavik.pulse.client.blueprint.id"), sub.newChild(1)); //$NON-NLS-1$
                    if (localBlueprint != null) {
                        return localBlueprint;
                    }
                }

                /* look for migrated id */
                {
                    ClientBlueprint localBlueprint = getLocalBlueprintIgnoreExceptions(
                            iniProperties.getProperty("com.privavik.pulse.client.migrated.id"), sub.newChild(1)); //$NON-NLS-1$
                    if (localBlueprint != null) {
                        return localBlueprint;
                    }
                }

                /* look for alternate blueprint id */
                {
                    ClientBlueprint localBlueprint = getLocalBlueprintIgnoreExceptions(iniProperties.getProperty("pulse.blueprint.id"), //$NON-NLS-1$
                            sub.newChild(1));
                    if (localBlueprint != null) {
                        return localBlueprint;
                    }
                }
            }

            /* do the user search */
            int userID = LegacyBlueprintMigrator.getUserID(profile);
            // User ID -1 is still searched, matching the -1 assigned to snapshots without an
            // owner; 0 and other negative IDs return null at once.
            if (userID != -1 && userID <= 0) {
                return null;
            } else {
                Set<ClientBlueprint> allBlueprints = getClientBlueprints(userID, sub.newChild(1));
                for (ClientBlueprint cb : allBlueprints) {
                    // Profile equality decides the match; when no blueprint's profile matches,
                    // null is returned rather than a guess.
                    if (profile.equals(cb.getProfile())) {
                        return cb;
                    }
                }

                /* err on the side of caution and return no profile */
                return null;
            }
        } finally {
            sub.done();
        }
    }

    /**
     * Reads configuration/config.ini under the profile's install folder as Java properties.
     * Returns null when the file is missing or cannot be read, which the caller treats as skipping
     * every config.ini lookup.
     */
    private static Properties getConfigIniProperties(IProfile profile) {
        String installFolder = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
        File configIni = new File(installFolder, "configuration/config.ini"); //$NON-NLS-1$
        if (configIni.exists()) {
            Properties iniProperties = new Properties();
            try {
                InputStream in = new BufferedInputStream(new FileInputStream(configIni));
                try {
                    iniProperties.load(in);
                } finally {
                    in.close();
                }

                return iniProperties;
            } catch (IOException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Null or empty IDs and CoreExceptions all yield null, so the profile search can simply try
     * the next candidate.
     */
    private static ClientBlueprint getLocalBlueprintIgnoreExceptions(String id, IProgressMonitor monitor) {
        if (id != null && id.length() != 0) {
            try {
                return getLocalBlueprint(id, monitor);
            } catch (CoreException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Builds branding from an empty ClientBlueprintBranding by merging the first branding
     * requirement of each scope in turn: personal, shared, dynamic, base. Scopes without branding
     * are skipped, and the result is cast back to ClientBlueprintBranding. How conflicts resolve
     * depends on mergeWith and on this fixed order.
     */
    public static ClientBlueprintBranding getUncustomizedBlueprintBranding(IClientBlueprintMeta meta) {
        /*
         * build up branding from the ground up by merging the branding of each scope
         */
        ClientBlueprintRequirement branding = new ClientBlueprintBranding();

        /* get branding as per the scoping, before any customization */
        ClientBlueprintBranding personalBranding = getBrandingForScope(meta, ClientBlueprintRequirementScope.PERSONAL);
        if (personalBranding != null) {
            branding = branding.mergeWith(personalBranding);
        }

        ClientBlueprintBranding sharedBranding = getBrandingForScope(meta, ClientBlueprintRequirementScope.SHARED);
        if (sharedBranding != null) {
            branding = branding.mergeWith(sharedBranding);
        }

        ClientBlueprintBranding dynamicBranding = getBrandingForScope(meta, ClientBlueprintRequirementScope.DYNAMIC);
        if (dynamicBranding != null) {
            branding = branding.mergeWith(dynamicBranding);
        }

        ClientBlueprintBranding baseBranding = getBrandingForScope(meta, ClientBlueprintRequirementScope.BASE);
        if (baseBranding != null) {
            branding = branding.mergeWith(baseBranding);
        }

        return (ClientBlueprintBranding) branding;
    }

    /**
     * Returns the first branding requirement in the scope. Any later ones in the same scope are
     * ignored, and null means the scope has none.
     */
    private static ClientBlueprintBranding getBrandingForScope(IClientBlueprintMeta meta, ClientBlueprintRequirementScope scope) {
        for (ClientBlueprintRequirement req : meta.getRequirementsByScope(scope)) {
            if (req instanceof ClientBlueprintBranding) {
                return (ClientBlueprintBranding) req;
            }
        }
        return null;
    }

    public static void addClientBlueprintListener(IClientBlueprintListener listener) {
        // addIfAbsent keeps one registration per listener, so adding the same listener twice does
        // not cause double notifications.
        listeners.addIfAbsent(listener);
    }

    public static void removeClientBlueprintListener(IClientBlueprintListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners are called synchronously on the caller's thread; an exception from one listener
     * stops delivery to the rest.
     */
    public static void fireClientBlueprintChanged(ClientBlueprint blueprint) {
        if (listeners.isEmpty()) {
            return;
        }
        for (IClientBlueprintListener listener : listeners) {
            listener.clientBlueprintChanged(blueprint);
        }
    }

    public static void fireClientBlueprintIDUpdated(ClientBlueprint blueprint, String previousID) {
        if (listeners.isEmpty()) {
            return;
        }
        for (IClientBlueprintListener listener : listeners) {
            listener.clientBlueprintIDUpdated(blueprint, previousID);
        }
    }

    public static void fireClientBlueprintRemoved(ClientBlueprint blueprint) {
        if (listeners.isEmpty()) {
            return;
        }
        for (IClientBlueprintListener listener : listeners) {
            listener.clientBlueprintRemoved(blueprint);
        }
    }

    public static void fireClientBlueprintAdded(ClientBlueprint blueprint) {
        if (listeners.isEmpty()) {
            return;
        }
        for (IClientBlueprintListener listener : listeners) {
            listener.clientBlueprintAdded(blueprint);
        }
    }

    /**
     * Searches the stored blueprints of all users for those whose represented IDs contain the
     * given ID and which are installed.
     */
    public static Set<ClientBlueprint> getInstalledBlueprintsForID(String blueprintID) {
        Set<ClientBlueprint> installedBlueprints = new HashSet<ClientBlueprint>();

        for (ClientBlueprintSnapshot snapshot : ClientBlueprintStorage.getAllBlueprints()) {
            if (snapshot.getRepresentedIDs().contains(blueprintID)) {
                ClientBlueprint blueprint = new ClientBlueprint(snapshot);
                if (blueprint.isInstalled()) {
                    installedBlueprints.add(blueprint);
                }
            }
        }

        return installedBlueprints;
    }

    /**
     * Wraps every stored snapshot of every user in a blueprint and keeps those reporting
     * themselves as installed.
     */
    public static Set<ClientBlueprint> getAllInstalledBlueprints() {
        Set<ClientBlueprint> installedBlueprints = new HashSet<ClientBlueprint>();
        for (ClientBlueprintSnapshot snapshot : ClientBlueprintStorage.getAllBlueprints()) {
            ClientBlueprint blueprint = new ClientBlueprint(snapshot);
            if (blueprint.isInstalled()) {
                installedBlueprints.add(blueprint);
            }
        }
        return installedBlueprints;
    }

    /**
     * Same match as the single-argument overload, but only over the given user's stored
     * blueprints.
     */
    public static Set<ClientBlueprint> getInstalledBlueprintsForID(int userID, String blueprintID) {
        Set<ClientBlueprint> installedBlueprints = new HashSet<ClientBlueprint>();

        for (ClientBlueprintSnapshot snapshot : ClientBlueprintStorage.getBlueprintsForUser(userID)) {
            if (snapshot.getRepresentedIDs().contains(blueprintID)) {
                ClientBlueprint blueprint = new ClientBlueprint(snapshot);
                if (blueprint.isInstalled()) {
                    installedBlueprints.add(blueprint);
                }
            }
        }

        return installedBlueprints;
    }

}
