/*
 * Keeps one properties file under the configuration directory that records, per blueprint ID, an
 * install state, profile ID, installation folder, uninstaller type and format version, each under
 * the ID plus a suffix. Every access opens the file, takes an exclusive file lock, reads it whole,
 * changes it in memory and writes it back before closing. The methods that open it are static
 * synchronized, so threads in this JVM also take turns. loadEntryFor finds an entry under the
 * primary or a represented ID and moves an 'rb-' entry onto the primary ID; save and
 * blueprintIDUpdated write changes back.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * handles loading and storing the configuration to enable blueprint reinstalls and uninstalls.
 */
public class ClientBlueprintRegistry {

    public static final String UNINSTALLER_ONEINSTALL = "oneinstall";
    
    public static final String UNINSTALLER_LEGACY = "legacy";

    /**
     * Written under every ID's .version key on each write; readEntryByBlueprintID does not read it
     * back.
     */
    private static final String CURRENT_VERSION = "1.0";

    private static final String SUFFIX_FOLDER = ".installFolder";

    private static final String SUFFIX_PROFILE_ID = ".profileID";

    private static final String SUFFIX_INSTALLED = ".installed";
    
    private static final String SUFFIX_UNINSTALLER = ".uninstaller";
    
    private static final String SUFFIX_VERSION = ".version";

    /**
     * UNKNOWN means no state is recorded: writing an entry in this state removes its .installed
     * key, and reading yields it when the key is missing or holds an unrecognised name.
     */
    public enum ClientBlueprintInstallState {
        INSTALLED, NOT_INSTALLED, UNKNOWN
    };

    /**
     * Mutable snapshot of one ID's record; changes reach the file only through save. The blueprint
     * is used only for the audit message written after saving.
     */
    public static class ClientBlueprintRegistryEntry {
        public final String blueprintID;
        public ClientBlueprintInstallState installed = ClientBlueprintInstallState.UNKNOWN;
        public String profileID = null;
        public File installationFolder = null;
        public String uninstallerType = null;
        private ClientBlueprint blueprint;

        private ClientBlueprintRegistryEntry(ClientBlueprint blueprint, String blueprintID) {
            this.blueprint = blueprint;
            this.blueprintID = blueprintID;
        }

        /**
         * Writes this entry back under its blueprintID, setting or removing each key, then logs an
         * audit line unless the state is UNKNOWN; an IOException from the write propagates and
         * skips the audit.
         */
        public void save() throws IOException {
            saveEntry(this);
            if (installed != ClientBlueprintInstallState.UNKNOWN) {
                blueprint.logToAudit("Updated registry state: [install={0}; profile={1}; directory={2}]", installed,
                        profileID, installationFolder);
            }
        }
    }

    private ClientBlueprintRegistry() {
    }

    /**
     * Holds the file lock across the read, the optional migration and the write-back, and releases
     * it in the finally block when the file is closed.
     */
    public static synchronized ClientBlueprintRegistryEntry loadEntryFor(ClientBlueprint blueprint) {
        RandomAccessFile raFile = openRegistryFile();
        ClientBlueprintRegistryEntry result;
        try {
            SortedProperties properties;
            try {
                properties = readProperties(raFile);
            } catch (IOException ioe) {
                // A read failure is turned into an unchecked exception here instead of producing
                // an empty entry.
                throw new IllegalStateException(
                        "Registry file locked, but failed to read properties", //$NON-NLS-1$
                        ioe);
            }
            result = readEntryFromProperties(blueprint, properties);
            // Only an entry found under another ID that starts with 'rb-' is migrated. Example:
            // with primary ID 'bp-2' and only 'rb-7.installed=INSTALLED' on file, state, profile,
            // folder and uninstaller move to the 'bp-2' keys, while 'rb-7.version' stays because
            // every write sets it.
            if (!result.blueprintID.equals(blueprint.getPrimaryID())
                    && result.blueprintID.startsWith("rb-")) {
                // re-root the blueprint so that it is tracked on primary ID
                ClientBlueprintRegistryEntry rerooted = new ClientBlueprintRegistryEntry(
                        blueprint, blueprint.getPrimaryID());
                // migrate settings
                migrateSettings(result, rerooted);

                // The re-rooted entry is written first. Then the emptied old entry is written,
                // which removes the old ID's installed, profile, folder and uninstaller keys.
                writeEntryToProperties(rerooted, properties);
                writeEntryToProperties(result, properties);
                try {
                    writeProperties(raFile, properties);
                } catch (IOException ioe) {
                    Logger.getLogger(ClientBlueprintRegistry.class.getName()).log(
                            Level.WARNING,
                            "Detected blueprint ID change for profile registry but failed to update", //$NON-NLS-1$
                            ioe);
                    // ignore, and return "updated" entry - it might work
                }
                blueprint
                        .logToAudit(
                                "Detected blueprint ID change: [was={0}; now={1}]", result.blueprintID, rerooted.blueprintID); //$NON-NLS-1$
                // From here on the caller gets the entry under the primary ID, even when the write
                // above failed.
                result = rerooted;
            }
        } finally {
            try {
                raFile.close();
            } catch (IOException e) {
                // ignore
            }
        }
        return result;
    }

    /**
     * Looks under the primary ID first; only when that has no .installed key are the represented
     * IDs tried in iteration order, and the first one with such a key wins. When none has it, the
     * entry is read under the primary ID and comes back UNKNOWN, along with whatever other keys
     * exist there.
     */
    protected static ClientBlueprintRegistryEntry readEntryFromProperties(ClientBlueprint blueprint, SortedProperties properties) {
        String id = blueprint.getPrimaryID();
        if (!properties.containsKey(id + SUFFIX_INSTALLED)) {
            for (String representedID : blueprint.getRepresentedIDs()) {
                if (properties.containsKey(representedID + SUFFIX_INSTALLED)) {
                    // installed under old key, but not anymore
                    id = representedID;
                    break;
                }
            }
        }
        return readEntryByBlueprintID(blueprint, id, properties);
    }

    /**
     * Builds an entry for exactly the given ID and checks no other IDs; keys other than .installed
     * are read even when that key is missing.
     */
    protected static ClientBlueprintRegistryEntry readEntryByBlueprintID(
            ClientBlueprint blueprint, String id, SortedProperties properties) {
        ClientBlueprintRegistryEntry result = new ClientBlueprintRegistryEntry(
                blueprint, id);
        String value = properties.getProperty(id + SUFFIX_INSTALLED);
        if (value != null) {
            // valueOf is exact and case-sensitive, so 'INSTALLED' parses but 'installed' does not;
            // an unparseable value returns the entry as UNKNOWN and skips its other keys.
            try {
                result.installed = ClientBlueprintInstallState.valueOf(value);
            } catch (IllegalArgumentException iae) {
                return result;
            }
        }
        result.profileID = properties.getProperty(id + SUFFIX_PROFILE_ID);
        String folder = properties.getProperty(id + SUFFIX_FOLDER);
        if (folder != null) {
            result.installationFolder = new File(folder);
        }
        result.uninstallerType = properties.getProperty(id + SUFFIX_UNINSTALLER);
        return result;
    }

    /**
     * Read-modify-write under the lock, so keys of other blueprints written by another process in
     * the meantime are kept.
     */
    private static synchronized void saveEntry(ClientBlueprintRegistryEntry entry)
            throws IOException {
        RandomAccessFile raFile = openRegistryFile();
        try {
            SortedProperties properties = readProperties(raFile);
            writeEntryToProperties(entry, properties);
            writeProperties(raFile, properties);
        } finally {
            raFile.close();
        }
    }

    protected static void writeEntryToProperties(ClientBlueprintRegistryEntry entry,
            SortedProperties properties) {
        // A null or UNKNOWN state removes the .installed key, so the file never stores UNKNOWN;
        // each other field is likewise set when non-null and removed when null.
        if (entry.installed == null
                || entry.installed == ClientBlueprintInstallState.UNKNOWN) {
            properties
                    .remove(entry.blueprintID + SUFFIX_INSTALLED);
        } else {
            properties.setProperty(entry.blueprintID + SUFFIX_INSTALLED,
                    entry.installed.name());
        }
        if (entry.profileID != null) {
            properties.setProperty(entry.blueprintID + SUFFIX_PROFILE_ID,
                    entry.profileID);
        } else {
            properties.remove(entry.blueprintID + SUFFIX_PROFILE_ID);
        }
        if (entry.installationFolder != null) {
            properties.setProperty(entry.blueprintID + SUFFIX_FOLDER,
                    entry.installationFolder.getAbsolutePath());
        } else {
            properties.remove(entry.blueprintID + SUFFIX_FOLDER);
        }
        if (entry.uninstallerType != null) {
            properties.setProperty(entry.blueprintID + SUFFIX_UNINSTALLER, entry.uninstallerType);
        } else {
            properties.remove(entry.blueprintID + SUFFIX_UNINSTALLER);
        }
        // The version key is set even for an emptied entry, so it outlives the other keys of a
        // migrated ID.
        properties.setProperty(entry.blueprintID + SUFFIX_VERSION, CURRENT_VERSION);
    }

    private static SortedProperties readProperties(RandomAccessFile raFile)
            throws IOException {
        SortedProperties properties = new SortedProperties();
        // An empty file yields empty properties without reading; otherwise the whole file is read
        // from offset 0 into one array and parsed from memory.
        if (raFile.length() > 0) {
            byte[] bytes = new byte[(int) raFile.length()];
            raFile.seek(0);
            raFile.readFully(bytes);
            properties.load(new ByteArrayInputStream(bytes));
        }
        return properties;
    }

    private static void writeProperties(RandomAccessFile raFile,
            SortedProperties properties) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Serialises to memory first, so the file is overwritten with a single write from offset
        // 0.
        properties.store(out, null);
        byte[] bytes = out.toByteArray();
        raFile.seek(0);
        raFile.write(bytes);
        // When the new content is shorter than the old file, the tail is cut off; without this,
        // leftover bytes of the longer old content would follow the new text and be read back as
        // properties.
        if (raFile.length() != bytes.length) {
            raFile.setLength(bytes.length);
        }
    }

    /**
     * "rws" mode writes content and metadata synchronously. The file is locked until it is closed,
     * and callers in this JVM are serialised on the class. Opening is retried every 150 ms with
     * no limit, and interrupts are ignored, so this never returns null.
     */
    private static RandomAccessFile openRegistryFile() {
        PulseClientPaths path = PulseClientPaths.getInstance();
        File file = new File(
                path.getConfigurationDirectory(), 
                "com.privavik.pulse2.client.common.provisioning" + '/' + "blueprint.registry"); //$NON-NLS-1$ //$NON-NLS-2$
        // The registry sits in a subfolder of the client configuration directory; missing parent
        // folders are created before the first open.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        while (true) {
            try {
                final RandomAccessFile raFile = new RandomAccessFile(file,
                        "rws"); //$NON-NLS-1$
                raFile.getChannel().lock();
                return raFile;
            } catch (IOException e) {
                Logger.getLogger(ClientBlueprintRegistry.class.getName()).log(
                        Level.WARNING,
                        "Registry file in use [" + file + "]; will attempt to open again", //$NON-NLS-1$ //$NON-NLS-2$
                        e);
                try {
                    Thread.sleep(150);
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }
    }

    /**
     * Moves the registry entry tracked under the old ID to the blueprint's primary ID.
     */
    public static synchronized void blueprintIDUpdated(ClientBlueprint blueprint, String oldID) throws IOException {
        RandomAccessFile raFile = openRegistryFile();
        try {
            SortedProperties properties = readProperties(raFile);
            // Reads only the old ID; unlike loadEntryFor, no represented IDs are tried and no
            // 'rb-' prefix rule applies.
            ClientBlueprintRegistryEntry entry = readEntryByBlueprintID(blueprint, oldID, properties);
            
            if (entry.installed == ClientBlueprintInstallState.UNKNOWN) {
                return; // nothing tracked under the old ID
            }            
            
            // move tracking data from old ID to primaryID
            ClientBlueprintRegistryEntry rerooted = new ClientBlueprintRegistryEntry(
                    blueprint, blueprint.getPrimaryID());
            // migrate settings
            migrateSettings(entry, rerooted);

            // Same order as in loadEntryFor: the primary ID receives the copied values first, then
            // the emptied old entry removes its own keys.
            writeEntryToProperties(rerooted, properties);
            writeEntryToProperties(entry, properties);
            // Unlike loadEntryFor, a write failure here propagates to the caller.
            writeProperties(raFile, properties);
        } finally {
            raFile.close();
        }        
    }
    
    /**
     * Virtually move entry to another blueprint ID
     */
    protected static void migrateSettings(ClientBlueprintRegistryEntry from, ClientBlueprintRegistryEntry to) {
        // migrate settings
        to.installationFolder = from.installationFolder;
        to.installed = from.installed;
        to.profileID = from.profileID;
        to.uninstallerType = from.uninstallerType;
        // Resetting the source is what makes a later write of it clear the old ID's keys; only its
        // version key remains.
        from.installed = ClientBlueprintInstallState.UNKNOWN;
        from.installationFolder = null;
        from.profileID = null;        
        from.uninstallerType = null;
    }
}
