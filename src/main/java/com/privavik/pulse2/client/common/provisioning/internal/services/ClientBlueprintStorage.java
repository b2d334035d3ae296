/*
 * Stores blueprint snapshots as XML files in a directory under the client configuration directory,
 * keeping up to three per blueprint ID (latest, cached from the server, installed), each as a main
 * file plus a companion file with a ".v3" suffix. A save writes both forms to ".new" temporary
 * files, renames them into place and copies the main file's modification time onto the companion,
 * so a later load can tell whether the pair came from one save. Every load and save holds an OS
 * file lock on a ".lck" file beside the target, polled for up to 30 seconds, and a thread-local
 * set of held lock files lets nested calls on the same thread go ahead with a no-op handle. Loads
 * are retried up to three times with growing sleeps, but not after a lock timeout. It also finds
 * p2 profiles that match a blueprint ID through profile properties or the install's
 * configuration/config.ini, and records a migrated ID in that file.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSerializer.SerializerMode;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.common.util.BundleIdentifier;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.channels.Channel;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Storage coordinator for the aspects of blueprints being isolated to the
 * client.
 */
public class ClientBlueprintStorage {

    /**
     * Handle for one held lock: it owns the lock file, its open channel and the FileLock, and on
     * construction it records the lock file in the calling thread's set so that a nested
     * obtainLock for the same file on this thread returns a no-op handle instead of waiting on
     * itself. The re-entrant handle is built with all three fields null, so the value it adds to
     * the set is null.
     */
    public static class ClientBlueprintLock {

        /**
         * Null in the re-entrant handle and after release; release uses it to decide whether to
         * delete the file and update the thread's set.
         */
        private File lockFile;
        private FileChannel channel;
        private FileLock lock;

        protected ClientBlueprintLock(File lockFile, FileChannel channel, FileLock lock) {
            this.lockFile = lockFile;
            this.channel = channel;
            this.lock = lock;
            // The per-thread set is created lazily, on the first lock this thread takes.
            Set<File> locks = locksForThread.get();
            if (null == locks) {
                locks = new HashSet<File>();
                locksForThread.set(locks);
            }
            locks.add(lockFile);
        }

        /**
         * Releases the lock before closing the channel, then deletes the lock file and drops it
         * from this thread's set; nulling lockFile makes a second call skip the delete and the set
         * update. For the re-entrant handle every field is null, so only the outermost handle
         * frees the lock, the file and the set entry.
         */
        public void release() {
            safeRelease(lock);
            safeClose(channel);
            if (null != lockFile) {
                if (lockFile.exists()) {
                    lockFile.delete();
                }
                Set<File> locks = locksForThread.get();
                if (null != locks) {
                    locks.remove(lockFile);
                }
            }
            lockFile = null;
        }

    }

    /**
     * Appended to a target's full file name to name its lock file, e.g. "abc.latest.snapshot" is
     * guarded by "abc.latest.snapshot.lck" in the same directory.
     */
    private static final String LOCK_SUFFIX = ".lck";

    /**
     * Appended to a snapshot file's full name to name its companion written in SerializerMode.V30,
     * e.g. "abc.latest.snapshot.v3"; the listing in getAllBlueprints does not pick these up
     * because they no longer end in the latest suffix.
     */
    private static final String V3_SUFFIX = ".v3";

    /**
     * Thrown by obtainLock once its 30-second wait runs out; loadBlueprint rethrows it at once
     * instead of retrying, because each try would wait that long again.
     */
    private static class BlueprintLockTimeoutException extends IOException {

        private static final long serialVersionUID = -514726764783221064L;

        public BlueprintLockTimeoutException(String message) {
            super(message);
        }
    }

    /**
     * Thrown by loadBlueprintAttempt on a non-final attempt when the main file reports a
     * compatibility version of 3 or more but no companion file exists; after wrapping it is still
     * an IOException, so loadBlueprint retries.
     */
    private static class BlueprintV3ContentsMissingException extends IOException {

        private static final long serialVersionUID = -514726764783221064L;

        public BlueprintV3ContentsMissingException(String message) {
            super(message);
        }
    }

    /**
     * Resolved against the client configuration directory by getStorageDirectory; the trailing
     * slash makes no difference to the File it names.
     */
    private static final String BASE_DIRECTORY = "com.privavik.pulse2.client.common.provisioning/";

    /**
     * Suffix for the snapshot cached from the server, combined with a primary ID by
     * saveCachedServerSnapshot and getCachedServerSnapshot.
     */
    private static final String SERVER_SUFFIX = ".server.snapshot";

    /**
     * Suffix for the installed-profile snapshot, the only kind saved with embedded catalog
     * software.
     */
    private static final String INSTALLED_SUFFIX = ".installed.snapshot";

    /**
     * Suffix for the latest snapshot; these files alone are listed by getAllBlueprints and drive
     * the search for equivalent IDs.
     */
    private static final String LATEST_SUFFIX = ".latest.snapshot";

    /**
     * Lock files held by each thread. Two FileLocks on the same file from one JVM are not allowed
     * (tryLock throws OverlappingFileLockException), so this set is what makes locking re-entrant
     * within a thread.
     */
    private static final ThreadLocal<Set<File>> locksForThread = new ThreadLocal<Set<File>>();

    /**
     * Keeps the stored latest snapshots whose user ID equals searchID and that either have a realm
     * ID above zero or are marked lineup based; a snapshot with realm 0 or below and no marker is
     * left out.
     */
    public static Set<ClientBlueprintSnapshot> getBlueprintsForUser(int searchID) {
        Set<ClientBlueprintSnapshot> results = new HashSet<ClientBlueprintSnapshot>();
        for (ClientBlueprintSnapshot snapshot : getAllBlueprints()) {
            if (snapshot.getUserID() == searchID && (snapshot.getRealmID() > 0 || isLineupBased(snapshot))) {
                results.add(snapshot);
            }
        }
        return results;
    }

    /**
     * Only property requirements in BASE scope are checked, and the marker must be exactly "true",
     * so "TRUE" or a missing property counts as not lineup based.
     */
    private static boolean isLineupBased(ClientBlueprintSnapshot snapshot) {
        for (ClientBlueprintRequirement c : snapshot.getRequirementsByScope(ClientBlueprintRequirementScope.BASE)) {
            if (c instanceof ClientBlueprintProperties) {
                if ("true".equals(((ClientBlueprintProperties) c).getProperty("lineup.based"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads every file ending in the latest suffix; lock, temporary and companion files do not
     * pass the filter. A file that fails to load is logged and skipped so one bad file does not
     * hide the rest, and a file deleted between listing and loading yields null and is skipped as
     * well.
     */
    public static Set<ClientBlueprintSnapshot> getAllBlueprints() {
        Set<ClientBlueprintSnapshot> results = new HashSet<ClientBlueprintSnapshot>();
        if (getStorageDirectory() == null) {
            return results;
        }
        if (!getStorageDirectory().exists()) {
            return results;
        }
        File[] children = getStorageDirectory().listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                if (name.endsWith(LATEST_SUFFIX)) {
                    return true;
                }
                return false;
            }
        });
        // Each load takes the file's lock and may retry after sleeps of 1 and then 2 seconds, so
        // one contended or damaged file can slow the whole listing.
        for (File child : children) {
            try {
                ClientBlueprintSnapshot snapshot = loadBlueprint(child);
                if (null != snapshot) {
                    results.add(snapshot);
                }
            } catch (IOException e) {
                Logger.getLogger(ClientBlueprintStorage.class.getName()).log(Level.WARNING,
                        "Failure retrieving some blueprints:", e);
            }
        }
        return results;
    }

    /**
     * Tries "<id>.latest.snapshot" first; a missing file gives null rather than an exception. If
     * that is null and searchEquivalents is set, it scans all latest snapshots for one whose
     * represented IDs contain id and reloads that one under its primary ID, taking the first match
     * in HashSet order.
     */
    public static ClientBlueprintSnapshot getLatestSnapshot(String id, boolean searchEquivalents) throws IOException {
        File file = new File(getStorageDirectory(), id + LATEST_SUFFIX);
        ClientBlueprintSnapshot result = loadBlueprint(file);
        if (null == result && searchEquivalents) {
            for (ClientBlueprintSnapshot possibleResult : getAllBlueprints()) {
                if (possibleResult.containsID(id)) {
                    Logger.getLogger(ClientBlueprintStorage.class.getName()).log(Level.INFO,
                            "While looking for latest snapshot of {0}; found equivalant blueprint with ID {1}", new Object[]{id, possibleResult.getPrimaryID()});
                    // Re-read under a fresh lock instead of returning the scanned copy, so a
                    // change made between the scan and this point is seen.
                    return loadBlueprint(new File(getStorageDirectory(), possibleResult.getPrimaryID() + LATEST_SUFFIX));
                }
            }
        }
        return result;
    }

    /**
     * Same search as getLatestSnapshot, but the equivalent is found among latest snapshots and
     * then the server file for its primary ID is loaded, which may itself be missing and give
     * null.
     */
    public static ClientBlueprintSnapshot getCachedServerSnapshot(String id, boolean searchEquivalents) throws IOException {
        File file = new File(getStorageDirectory(), id + SERVER_SUFFIX);
        ClientBlueprintSnapshot result = loadBlueprint(file);
        if (null == result && searchEquivalents) {
            for (ClientBlueprintSnapshot possibleResult : getAllBlueprints()) {
                if (possibleResult.containsID(id)) {
                    Logger.getLogger(ClientBlueprintStorage.class.getName()).log(Level.INFO,
                            "While looking for cached server snapshot of {0}; found equivalant blueprint with ID {1}",
                            new Object[]{id, possibleResult.getPrimaryID()});
                    return loadBlueprint(new File(getStorageDirectory(), possibleResult.getPrimaryID() + SERVER_SUFFIX));
                }
            }
        }
        return result;
    }

    /**
     * Same search as getLatestSnapshot, loading the installed file of the equivalent's primary ID,
     * which may be missing and give null.
     */
    public static ClientBlueprintSnapshot getInstalledProfileSnapshot(String id, boolean searchEquivalents) throws IOException {
        File file = new File(getStorageDirectory(), id + INSTALLED_SUFFIX);
        ClientBlueprintSnapshot result = loadBlueprint(file);
        if (null == result && searchEquivalents) {
            for (ClientBlueprintSnapshot possibleResult : getAllBlueprints()) {
                if (possibleResult.containsID(id)) {
                    Logger.getLogger(ClientBlueprintStorage.class.getName()).log(Level.INFO,
                            "While looking for installed snapshot of {0}; found equivalant blueprint with ID {1}",
                            new Object[]{id, possibleResult.getPrimaryID()});
                    return loadBlueprint(new File(getStorageDirectory(), possibleResult.getPrimaryID() + INSTALLED_SUFFIX));
                }
            }
        }
        return result;
    }

    /**
     * Files are named by the primary ID only; other represented IDs get no file of their own and
     * are reached through the equivalent search of the get methods.
     */
    public static void saveLatestSnapshot(IClientBlueprintMeta meta) throws IOException {
        saveBlueprint(new File(getStorageDirectory(), meta.getPrimaryID() + LATEST_SUFFIX), meta, false);
    }

    public static void saveCachedServerSnapshot(IClientBlueprintMeta meta) throws IOException {
        saveBlueprint(new File(getStorageDirectory(), meta.getPrimaryID() + SERVER_SUFFIX), meta, false);
    }

    public static void saveInstalledProfileSnapshot(IClientBlueprintMeta meta) throws IOException {
        // Only installed snapshots pass forceSoftwareBlob as true, embedding the resolved catalog
        // software so that loadBlueprintAttempt can attach it to the requirements again.
        saveBlueprint(new File(getStorageDirectory(), meta.getPrimaryID() + INSTALLED_SUFFIX), meta, true);
    }

    /**
     * Rebuilt on every call; mkdir creates only the last directory level and its result is not
     * checked, which is why getAllBlueprints tests existence itself.
     */
    public static File getStorageDirectory() {
        File result = new File(PulseClientPaths.getInstance().getConfigurationDirectory(), BASE_DIRECTORY);
        if (!result.exists()) {
            result.mkdir();
        }
        return result;
    }

    /**
     * Holds the target's lock for the whole save. Both forms go to ".new" files first, so a
     * failure while serializing leaves the existing pair as it was; old files are replaced only
     * after both temporaries are written. Parser and transformer errors are wrapped in an
     * IOException naming the file, and the lock is released on every path.
     */
    private static void saveBlueprint(File f, IClientBlueprintMeta meta, boolean forceSoftwareBlob) throws IOException {
        ClientBlueprintLock lock = obtainLock(f);
        try {
            File tempFile = new File(f.getParentFile(), f.getName() + ".new");
            File v3File = new File(f.getParentFile(), f.getName() + V3_SUFFIX);
            File tempV3File = new File(v3File.getParentFile(), v3File.getName() + ".new");
            try {
                saveBlueprintV2(meta, tempFile, forceSoftwareBlob);
                saveBlueprintV3(meta, tempV3File);
                // The old file is deleted before the rename because File.renameTo may fail on some
                // platforms when the destination exists.
                f.delete();
                tempFile.renameTo(f);
                v3File.delete();
                tempV3File.renameTo(v3File);
                // loadBlueprintAttempt treats any difference between the two times as an
                // out-of-sync pair; a failure between the two renames leaves the times unequal, so
                // the next load reports compatibility 2.5.
                v3File.setLastModified(f.lastModified()); // match the v2 content timestamp
            } finally {
                // A temporary still exists here only if a step failed before its rename; removing
                // it keeps stray ".new" files out of the directory.
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                if (tempV3File.exists()) {
                    tempV3File.delete();
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw (IOException) new IOException("Failure serializing blueprint for storage: " + f.getName()).initCause(t);
        } finally {
            lock.release();
        }
    }

    /**
     * Builds a "snapshot" root filled by the serializer in V25 mode, then adds optional parts:
     * embedded software, the requirements signature as hex, and the installed bundles with their
     * checksum as hex. A null signature or bundle set leaves that element out, while an empty but
     * non-null bundle set still writes an empty "installedBundles" element.
     */
    private static void saveBlueprintV2(IClientBlueprintMeta meta, File tempFile, boolean forceSoftwareBlob)
            throws FileNotFoundException, ParserConfigurationException, TransformerConfigurationException,
            TransformerFactoryConfigurationError, TransformerException, UnsupportedEncodingException {
        Writer writer = new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8");
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element result = document.createElement("snapshot");
            document.appendChild(result);
            ClientBlueprintSerializer.toXML(meta, SerializerMode.V25, result);
            if (forceSoftwareBlob) {
                // Catalog software IDs already written, so software reached through several
                // requirements in any scope is embedded once.
                Set<Integer> softwareSerialized = new HashSet<Integer>();
                for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
                    for (ClientBlueprintRequirement req : meta.getRequirementsByScope(scope)) {
                        if (req instanceof ClientBlueprintRequiredSoftware) {
                            serializeIfAvailable(softwareSerialized, result, ((ClientBlueprintRequiredSoftware) req).retrieveSoftwareFromResolve());
                        } else if (req instanceof ClientBlueprintRelatedSoftware) {
                            serializeIfAvailable(softwareSerialized, result, ((ClientBlueprintRelatedSoftware) req).retrieveSoftwareFromResolve());
                        }
                    }
                }
            }
            byte[] signature = meta.getRequirementsSignature();
            if (null != signature) {
                Element clientBlueprintSignature = document.createElement("clientBlueprintSignature");
                clientBlueprintSignature.setTextContent(BinarySignatureService.convertToHex(signature));
                result.appendChild(clientBlueprintSignature);
            }
            SortedSet<BundleIdentifier> installedBundles = meta.getInstalledBundles();
            if (null != installedBundles) {
                Element bundlesElem = MaynstallElements.createElement(result, "installedBundles");
                for (BundleIdentifier b : installedBundles) {
                    b.fillElement(MaynstallElements.createElement(bundlesElem, "bundle"));
                }
                byte[] bundleChecksum = meta.getInstalledBundlesSignature();
                if (null != bundleChecksum) {
                    MaynstallElements.encodeText(MaynstallElements.createElement(bundlesElem, "signature"),
                            BinarySignatureService.convertToHex(bundleChecksum));
                }
            }

            // Output happens only after the whole DOM is built; if an earlier step throws, the
            // temporary file is left empty and saveBlueprint deletes it.
            transformToXML(writer, document);
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Writes only what the serializer produces in V30 mode; embedded software, signatures and
     * bundles live in the main file alone, and a load hands this file's root to
     * mergeRequirementsFromXML.
     */
    private static void saveBlueprintV3(IClientBlueprintMeta meta, File tempV3File)
            throws FileNotFoundException, ParserConfigurationException, TransformerConfigurationException,
            TransformerFactoryConfigurationError, TransformerException, UnsupportedEncodingException {
        Writer writer = new OutputStreamWriter(new FileOutputStream(tempV3File), "UTF-8");
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element result = document.createElement("snapshot");
            document.appendChild(result);
            ClientBlueprintSerializer.toXML(meta, SerializerMode.V30, result);
            transformToXML(writer, document);
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Serializes the DOM with indentation and a UTF-8 declaration; the indent-amount key in the
     * Apache XSLT namespace sets four spaces per level. The declared encoding matches the UTF-8
     * writers that both callers pass in.
     */
    private static void transformToXML(Writer writer, Document document)
            throws TransformerConfigurationException, TransformerFactoryConfigurationError, TransformerException {
        DOMSource domSource = new DOMSource(document);
        StreamResult streamResult = new StreamResult(writer);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(domSource, streamResult);
    }

    /**
     * Skips unresolved (null) software and any ID already written; otherwise appends a "software"
     * child under the root and records the ID. For example, two requirements that resolve to
     * catalog ID 7 produce one element.
     */
    private static void serializeIfAvailable(Set<Integer> softwareSerialized, Element result, ClientCatalogSoftware plugin) {
        if (null == plugin) {
            return;
        }
        if (softwareSerialized.contains(plugin.getID())) {
            return;
        }
        plugin.toXML(MaynstallElements.createElement(result, "software"));
        softwareSerialized.add(plugin.getID());
    }

    /**
     * Makes up to three attempts: after the first failure it sleeps 1 s, after the second 2 s, and
     * the third failure is thrown. Only the third attempt may accept a main file whose companion
     * is missing, which gives a save in progress time to finish.
     */
    private static ClientBlueprintSnapshot loadBlueprint(File f) throws IOException {
        int attempts = 0;
        while (true) {
            try {
                // attempts is incremented before the comparison, so lastAttempt is true on the
                // third pass and on no earlier one.
                boolean lastAttempt = ++attempts == 3;
                return loadBlueprintAttempt(f, lastAttempt);
            } catch (BlueprintLockTimeoutException e) {
                // Do not try again
                throw e;
            } catch (IOException e) {
                if (attempts == 3) {
                    throw e;
                }
                try {
                    // An interrupted sleep only shortens the wait before the next attempt.
                    Thread.sleep(attempts * 1000);
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }
    }

    /**
     * Returns null when the main file is absent, checked before locking. Otherwise it parses the
     * file as UTF-8 into a snapshot stamped with the file's modification time, merges the
     * companion if present, and attaches embedded software to the matching requirements.
     */
    private static ClientBlueprintSnapshot loadBlueprintAttempt(File f, boolean allowV2) throws IOException {
        if (!f.exists()) {
            return null;
        }
        // Taken outside the try, so a lock timeout reaches loadBlueprint as
        // BlueprintLockTimeoutException; every exception inside the try is wrapped in a plain
        // IOException.
        ClientBlueprintLock lock = obtainLock(f);
        try {
            InputSource inputSource = new InputSource(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputSource);
            ClientBlueprintSnapshot result = new ClientBlueprintSnapshot(document.getDocumentElement(), f.lastModified());
            File v3File = new File(f.getParentFile(), f.getName() + V3_SUFFIX);
            if (v3File.exists()) {
                inputSource = new InputSource(new InputStreamReader(new FileInputStream(v3File), "UTF-8"));
                Document v3Document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputSource);
                result.mergeRequirementsFromXML(v3Document.getDocumentElement());
                if (v3File.lastModified() != f.lastModified()) {
                    // v2 and v3 contents are out of sync; mark as 2.5 so that
                    // clients believe they need to update
                    result.setCompatibilityVersion(Version.createOSGi(2, 5, 0));
                }
            } else if (((Integer) result.getCompatibilityVersion().getSegment(0)).intValue() >= 3) {
                // On the final attempt a compatibility version of 3 or more without companion
                // contents is cleared to null instead of failing; e.g. version 3.0.0 has 3 as
                // segment 0 and takes this branch.
                if (allowV2) {
                    result.setCompatibilityVersion(null);
                } else {
                    // odds are that another writer is saving these changes;
                    // fail this attempt so it is retried shortly
                    throw new BlueprintV3ContentsMissingException(
                            "Unable to find v3 contents; unable to proceed");
                }
            }

            // Embedded software is read from the main file only and keyed by catalog ID, so a
            // later element with the same ID replaces an earlier one. When the map is not empty, a
            // requirement whose ID has no entry is marked with null.
            Map<Integer, ClientCatalogSoftware> plugins = new HashMap<Integer, ClientCatalogSoftware>();
            for (Element e : MaynstallElements.findChildren(document.getDocumentElement(), "software")) {
                ClientCatalogSoftware plugin = new ClientCatalogSoftware(e, null);
                plugins.put(plugin.getID(), plugin);
            }
            if (!plugins.isEmpty()) {
                for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
                    for (ClientBlueprintRequirement req : result.getRequirementsByScope(scope)) {
                        if (req instanceof ClientBlueprintRequiredSoftware) {
                            ((ClientBlueprintRequiredSoftware) req).markSoftwareInResolve(plugins.get(((ClientBlueprintRequiredSoftware) req).getCatalogSoftwareID()));
                        } else if (req instanceof ClientBlueprintRelatedSoftware) {
                            ((ClientBlueprintRelatedSoftware) req).markSoftwareInResolve(plugins.get(((ClientBlueprintRelatedSoftware) req).getCatalogSoftwareID()));
                        }
                    }
                }
            }
            return result;
        } catch (Exception e) {
            // This also wraps BlueprintV3ContentsMissingException; loadBlueprint still retries it,
            // since only the lock timeout type is excluded from retries.
            throw (IOException) new IOException("Failure deserializing blueprint from storage: " + f.getName()).initCause(e);
        } finally {
            lock.release();
        }
    }

    /**
     * Reads the install's configuration/config.ini if it exists, sets the migrated ID key, writes
     * the result to a ".new" file and renames it over the original. Without an existing config.ini
     * a new one is created, provided the configuration directory exists. I/O failures are logged
     * at WARNING and not thrown.
     */
    public static void updateMigratedBlueprintID(IProfile profile, String newID) {
        Logger.getLogger(ClientBlueprintStorage.class.getName()).log(Level.INFO, "Migrated blueprint ID for profile {0}", newID);
        Properties properties = new SortedProperties();
        try {
            String installFolder = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
            File configIni = new File(installFolder, "configuration/config.ini");
            if (configIni.exists()) {
                InputStream in = new BufferedInputStream(new FileInputStream(configIni));
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
            }
            properties.setProperty("com.privavik.pulse.client.migrated.id", newID);
            File tmpFile = new File(configIni.getParentFile(), configIni.getName() + ".new");
            OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
            try {
                properties.store(out, null);
            } finally {
                out.close();
            }
            configIni.delete();
            tmpFile.renameTo(configIni);
        } catch (IOException e) {
            Logger.getLogger(ClientBlueprintStorage.class.getName()).log(Level.WARNING, "Unable to update migrated blueprint ID", e);
        }
    }

    /**
     * Returns the first registry profile that matches and whose install folder exists on disk,
     * fetched again from the registry by its ID; matches without such a folder are logged and
     * skipped so later profiles are still tried. Returns null if none qualifies.
     */
    public static IProfile getProfile(String blueprintID, boolean useConfigIni) {
        IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
        for (IProfile profile : registry.getProfiles()) {
            if (profileMatchesBlueprintID(profile, blueprintID, useConfigIni)) {
                String installFolder = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
                if (null != installFolder) {
                    if (null != installFolder && new File(installFolder).exists()) {
                        return registry.getProfile(profile.getProfileId());
                    } else {
                        Logger.getLogger(ClientBlueprintStorage.class.getName()).log(Level.WARNING,
                                "Found profile with ID {0} without a valid installation folder; was {1}",
                                new Object[]{profile.getProfileId(), installFolder});
                    }
                } else {
                    Logger.getLogger(ClientBlueprintStorage.class.getName()).log(Level.WARNING,
                            "Profile {0} had no configured installation directory", profile.getProfileId());
                }
            }
        }
        return null;
    }

    /**
     * Same search with the prefix-aware match, but matches without an existing install folder are
     * skipped without logging.
     */
    public static IProfile getProfile(String blueprintID, boolean useConfigIni, boolean rebuildBased) {
        IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
        for (IProfile profile : registry.getProfiles()) {
            if (profileMatchesBlueprintID(profile, blueprintID, useConfigIni, rebuildBased)) {
                String installFolder = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
                if (null != installFolder && new File(installFolder).exists()) {
                    return registry.getProfile(profile.getProfileId());
                }
            }
        }
        return null;
    }

    /**
     * Matches first on the profile's "pulse.blueprintid" property; if useConfigIni is set, it then
     * checks three keys in the install's config.ini in turn. A missing install folder or an
     * unreadable config.ini counts as no match rather than an error. blueprintID must not be null,
     * since equals is called on it.
     */
    private static boolean profileMatchesBlueprintID(IProfile profile, String blueprintID, boolean useConfigIni) {
        String profilePrimaryBlueprintID = profile.getProperty("pulse.blueprintid");
        if (blueprintID.equals(profilePrimaryBlueprintID)) {
            return true;
        }
        if (useConfigIni) {
            String installFolder = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
            if (null == installFolder) {
                return false;
            }
            File configIni = new File(installFolder, "configuration/config.ini");
            if (configIni.exists()) {
                Properties props = new Properties();
                try {
                    InputStream in = new BufferedInputStream(new FileInputStream(configIni));
                    try {
                        props.load(in);
                    } finally {
                        in.close();
                    }
                    if (blueprintID.equals(props.getProperty("com.privavik.pulse.client.blueprint.id"))) {
                        return true;
                    }
                    // since the migration will, in most cases, write the ID to
                    // the ini file (via this tool),
                    // we can fake the ID in this case at no runtime cost
                    if (blueprintID.equals(props.getProperty("com.privavik.pulse.client.migrated.id"))) {
                        return true;
                    }
                    if (blueprintID.equals(props.getProperty("pulse.blueprint.id"))) {
                        return true;
                    }
                } catch (IOException e) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * For a profile whose ID starts with "rb-", drops the last hyphen-separated segment of the
     * requested ID and accepts the profile if its ID starts with what is left. Example: requested
     * "rb-42-7" leaves "rb-42", which matches profile ID "rb-42-9"; requested "x" has no hyphen,
     * so index is -1 and the plain match decides.
     */
    private static boolean profileMatchesBlueprintID(IProfile profile, String blueprintID, boolean useConfigIni, boolean rebuildBased) {
        String profilePrimaryBlueprintID = profile.getProperty("pulse.blueprintid");
        if (null != profilePrimaryBlueprintID) {
            if (profilePrimaryBlueprintID.startsWith("rb-")) {
                int index = blueprintID.lastIndexOf('-');
                if (index >= 0 && profilePrimaryBlueprintID.startsWith(blueprintID.substring(0, index))) {
                    return true;
                }
            }
        }
        return profileMatchesBlueprintID(profile, blueprintID, useConfigIni);
    }

    /**
     * For each represented ID, deletes all three snapshot files and their companions while holding
     * the lock of that ID's latest file; files that do not exist are skipped by File.delete. A
     * lock failure is thrown as RuntimeException and stops the loop, leaving the remaining IDs as
     * they were.
     */
    public static void deleteBlueprint(IClientBlueprintMeta meta) {
        for (String id : meta.getRepresentedIDs()) {
            ClientBlueprintLock lock = obtainLockRuntimeException(id);
            try {
                new File(getStorageDirectory(), id + LATEST_SUFFIX).delete();
                new File(getStorageDirectory(), id + LATEST_SUFFIX + V3_SUFFIX).delete();
                new File(getStorageDirectory(), id + SERVER_SUFFIX).delete();
                new File(getStorageDirectory(), id + SERVER_SUFFIX + V3_SUFFIX).delete();
                new File(getStorageDirectory(), id + INSTALLED_SUFFIX).delete();
                new File(getStorageDirectory(), id + INSTALLED_SUFFIX + V3_SUFFIX).delete();
            } finally {
                lock.release();
            }
        }
    }

    /**
     * Takes the same lock file that saveLatestSnapshot and getLatestSnapshot use for this ID, so a
     * caller can hold it across several operations while nested calls on the same thread reuse it;
     * the caller must call release.
     */
    public static ClientBlueprintLock obtainLockRuntimeException(String id) {
        return obtainLockRuntimeException(new File(getStorageDirectory(), id + LATEST_SUFFIX));
    }

    /**
     * Deletes only the installed snapshot and its companion for each ID, locked on the installed
     * file itself, the same lock that saveInstalledProfileSnapshot takes.
     */
    public static void deleteInstalledMetaForBlueprint(IClientBlueprintMeta meta) {
        for (String id : meta.getRepresentedIDs()) {
            File installedFile = new File(getStorageDirectory(), id + INSTALLED_SUFFIX);
            ClientBlueprintLock lock = obtainLockRuntimeException(installedFile);
            try {
                installedFile.delete();
                new File(getStorageDirectory(), id + INSTALLED_SUFFIX + V3_SUFFIX).delete();
            } finally {
                lock.release();
            }
        }
    }

    /**
     * Modification time of the installed file, or -1 when it does not exist; read without taking
     * the lock.
     */
    public static long getOnDiskInstalledTimestamp(String id) {
        File installedFile = new File(getStorageDirectory(), id + INSTALLED_SUFFIX);
        if (installedFile.exists()) {
            return installedFile.lastModified();
        }
        return -1L;
    }

    /**
     * Modification time of the latest file, or -1 when it does not exist; read without taking the
     * lock.
     */
    public static long getOnDiskSnapshotTimestamp(String id) {
        File snapshotFile = new File(getStorageDirectory(), id + LATEST_SUFFIX);
        if (snapshotFile.exists()) {
            return snapshotFile.lastModified();
        }
        return -1L;
    }

    /**
     * Turns any lock failure, including the 30-second timeout, into an unchecked exception for
     * callers that cannot throw IOException.
     */
    public static ClientBlueprintLock obtainLockRuntimeException(File lockTarget) {
        try {
            return obtainLock(lockTarget);
        } catch (IOException e) {
            throw new RuntimeException("Unable to obtain runtime lock", e);
        }
    }

    /**
     * Derives "<name>.lck" beside the target and creates missing parent directories. If this
     * thread already holds that file, a no-op handle is returned at once. Otherwise it polls about
     * once a second until a lock is gained or 30 s have passed; the attempt runs before the
     * deadline check, so there is at least one try. A lock held elsewhere the whole time gives
     * about 30 tries and then a timeout carrying the target's name.
     */
    private static ClientBlueprintLock obtainLock(File lockTarget) throws IOException {
        long totalLockDurationInSeconds = 30;
        ClientBlueprintLock result = null;
        long timeoutAt = System.currentTimeMillis() + totalLockDurationInSeconds * 1000;
        File lockFile = new File(lockTarget.getParentFile(), lockTarget.getName() + LOCK_SUFFIX);
        if (!lockFile.getParentFile().exists()) {
            lockFile.getParentFile().mkdirs();
        }
        Set<File> filesLocked = locksForThread.get();
        if (null != filesLocked && filesLocked.contains(lockFile)) {
            // With all fields null this handle's release does nothing, so the outer holder keeps
            // the lock until it releases its own handle.
            return new ClientBlueprintLock(null, null, null);
        }
        while (null == (result = obtainLockAttempt(lockFile)) && System.currentTimeMillis() < timeoutAt) {
            try {
                // with just one thread doing this, we should be able to wait a
                // sec or longer...
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // ignore; we'll check for immediate timeout shortly
            }
        }
        if (null != result) {
            return result;
        }
        // either way, we've waited long enough -- bail out of this operation
        throw new BlueprintLockTimeoutException(lockTarget.getName());
    }

    /**
     * Opens or creates the lock file read-write and tries a non-blocking lock on the whole file;
     * null means another process holds it, or this JVM holds it through another channel. On
     * success the channel stays open, because closing it would also release the lock; the handle
     * closes it on release.
     */
    private static ClientBlueprintLock obtainLockAttempt(File lockFile) throws IOException {
        // Stays true on every path except the successful return, so the channel is closed on a
        // busy lock, an overlap or an I/O error. Only an I/O error deletes the lock file; a busy
        // one belongs to its holder.
        boolean fail = true;
        try {
            FileChannel channel = new RandomAccessFile(lockFile, "rw").getChannel();
            try {
                FileLock lock = channel.tryLock();
                if (null == lock) {
                    return null;
                }
                channel.force(true);
                fail = false;
                return new ClientBlueprintLock(lockFile, channel, lock);
            } finally {
                if (fail) {
                    safeClose(channel);
                }
            }
        } catch (OverlappingFileLockException lockEx) {
            // expected for this in-thread scenario; we'll try again in a
            // moment...
            return null;
        } catch (IOException ioEx) {
            // not expected; fail the current request
            lockFile.delete();
            throw ioEx;
        }
    }

    /**
     * Close that accepts null, used on failure paths and by release; a close error is logged at
     * WARNING and not rethrown.
     */
    private static void safeClose(Channel channel) {
        if (null != channel) {
            try {
                channel.close();
            } catch (IOException e) {
                Logger.getLogger(ClientBlueprintStorage.class.getName()).log(Level.WARNING,
                        "Could not close channel: " + channel, e);
            }
        }
    }

    /**
     * Called by release before the channel is closed, because releasing through an already closed
     * channel throws ClosedChannelException; accepts null and logs rather than rethrows.
     */
    private static void safeRelease(FileLock lock) {
        if (null != lock) {
            try {
                lock.release();
            } catch (IOException e) {
                Logger.getLogger(ClientBlueprintStorage.class.getName()).log(Level.WARNING,
                        "Could not release file lock: " + lock, e);
            }
        }
    }

}
