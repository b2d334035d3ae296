/*
 * Builds a support archive by writing diagnostic files, directory listings and generated text into
 * one zip stream. `generate` opens a timestamped zip file and calls `generateContents`. That
 * method adds system properties, then configuration, log and per-blueprint files when client paths
 * are initialized. It then hands the builder to contributors loaded from two extension points and
 * writes `bundle.xml` last. Every add method writes to the shared `zipOut` field, so it only works
 * while `generate` has the archive open. Progress goes through a `SubMonitor`, and a cancel
 * request between steps aborts the run with `OperationCanceledException`.
 */
package com.privavik.pulse2.client.common.provisioning.support;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SupportBundleBuilder implements com.privavik.pulse2.common.support.ISupportBundleBuilder {

	/**
	 * Shared formatter for file modification times in directory listings, using the default
	 * locale's date-time style.
	 */
	private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance();

	/**
	 * `MAXIMUM` adds the three update-site cache directories to the archive; `LOW` leaves them out
	 * and reserves three fewer progress units.
	 */
	public static enum SupportBundleGranularity {
		MAXIMUM, LOW;
	}

	/**
	 * Only read by `addBundleFile` to describe the current blueprint; may be null, in which case
	 * that element is omitted.
	 */
	private ClientBlueprint blueprint;

	/**
	 * Set by `generate` and null before it runs.
	 */
	private File targetFile;

	/**
	 * Opened by `generate` and closed when it finishes; every `add*` method writes its entries
	 * here in call order.
	 */
	private ZipOutputStream zipOut;

	private SupportBundleGranularity granularity;

	/**
	 * May be null; when present its members are merged into the contributors found in the
	 * extension registry.
	 */
	private Set<com.privavik.pulse2.common.support.ISupportBundleContributor> extraContributors;

	/**
	 * Stores the arguments as given; nothing is written until `generate` is called.
	 */
	public SupportBundleBuilder(ClientBlueprint blueprint, SupportBundleGranularity granularity, Set<com.privavik.pulse2.common.support.ISupportBundleContributor> extraContributors) {
		this.blueprint = blueprint;
		this.granularity = granularity;
		this.extraContributors = extraContributors;
	}

	/**
	 * A null prefix or directory falls back to the defaults below. The archive is closed after
	 * every entry has been written, or when writing stops early.
	 */
	public void generate(File targetDirectory, String prefix, int appId, IProgressMonitor monitor) throws Exception {

		if (prefix == null) {
			prefix = "SupportBundle-";
		}

		if (targetDirectory == null) {
			targetDirectory = new File(PulseClientPaths.getInstance().getCommonBaseDirectory(), "support");
		}

		if (!targetDirectory.exists()) {
			targetDirectory.mkdirs();
		}

		// The file name is the prefix plus this second-resolution timestamp plus `.zip`, so two
		// runs in the same second with the same prefix and directory map to the same file, which
		// `FileOutputStream` replaces.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

		this.targetFile = new File(targetDirectory, prefix + dateFormat.format(new Date()) + ".zip");

		// The stream is opened before any content is written, so a cancelled or failed run still
		// leaves a partial zip at `targetFile`.
		this.zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(this.targetFile)));
		try {
			generateContents(appId, SubMonitor.convert(monitor));
		} finally {
			this.zipOut.close();
		}
	}

	/**
	 * Writes all entries in a fixed order and reports one progress unit per step, re-estimating
	 * the remaining work as the counts of blueprints and contributors become known.
	 */
	private void generateContents(int appId, SubMonitor monitor) throws FileNotFoundException, IOException {
		monitor.beginTask("Generating support bundle", 50);
		Set<com.privavik.pulse2.common.support.ISupportBundleContributor> contributors = getSupportBundleContributors();
		// Both sets are `HashSet`s, so an extra contributor equal to a registry one is kept only
		// once.
		if (null != extraContributors) {
			contributors.addAll(extraContributors);
		}

		Set<ISupportBundleContributor> legacyContributors = getLegacySupportBundleContributors();

		// First estimate: one unit per contributor of either kind plus ten for the fixed steps; it
		// is replaced once the blueprint count is known.
		monitor.setWorkRemaining(contributors.size() + legacyContributors.size() + 10);
		try {

			addStream(getSystemPropertiesAsStream(), "metadata/system.properties.txt");
			checkAndIncrementProgress(monitor);

			// Without initialized paths only system properties, contributor output and possibly
			// `bundle.xml` are written.
			if (PulseClientPaths.isInitialized()) {
				PulseClientPaths locator = PulseClientPaths.getInstance();

				Set<ClientBlueprint> blueprints;
				// A positive `appId` restricts the blueprints to that application; zero or a
				// negative value takes every installed blueprint.
				if (appId > 0) {
					blueprints = ClientBlueprintServices.getClientBlueprints(appId, monitor.newChild(1));
				} else {
					blueprints = ClientBlueprintServices.getAllInstalledBlueprints();
				}

				// `MAXIMUM` reserves three more units than `LOW`, matching the three extra
				// directories it adds below.
				monitor.setWorkRemaining(blueprints.size() + (this.granularity == SupportBundleGranularity.MAXIMUM ? 10 : 7) + contributors.size());
				if (this.granularity == SupportBundleGranularity.MAXIMUM) {

					// Copies only the top-level files of each cache directory; a missing directory
					// adds nothing.
					addDirectory(new File(locator.getConfigurationDirectory(), "com.privavik.pulse2.client.updatesite"), "updatesites/pulse");
					checkAndIncrementProgress(monitor);

					addDirectory(new File(locator.getConfigurationDirectory(), "org.eclipse.equinox.p2.repository/cache"), "updatesites/p2-v1");
					checkAndIncrementProgress(monitor);

					addDirectory(new File(locator.getConfigurationDirectory(), "v2/org.eclipse.equinox.p2.repository/cache"), "updatesites/p2-v2");
					checkAndIncrementProgress(monitor);
				}

				addFile(new File(locator.getCommonBaseDirectory(), "artifacts.xml"), "metadata/common.artifacts.xml");
				checkAndIncrementProgress(monitor);

				addFile(new File(locator.getCommonBaseDirectory(), "com.privavik.pulse.client.common.shortcut/shortcuts.properites"),
						"metadata/shortcuts.properties");
				checkAndIncrementProgress(monitor);

				addFile(new File(locator.getConfigurationDirectory(), "com.privavik.pulse2.client.common.provisioning/blueprint.registry"),
						"metadata/blueprint.registry");
				checkAndIncrementProgress(monitor);

				addFile(new File(locator.getCommonBaseDirectory(), "com.privavik.pulse2.client.download/mirror-optimization.xml"),
						"metadata/mirror.optimization.xml");
				checkAndIncrementProgress(monitor);

				// Takes only top-level log files whose names start with `explorer` or `install`,
				// leaving out `.lck` lock files.
				addDirectory(locator.getLogsDirectory(), "logs/", new FilenameFilter() {
					public boolean accept(File dir, String name) {
						if ((name.startsWith("explorer") || name.startsWith("install")) && !name.endsWith(".lck")) {
							return true;
						}

						return false;
					}
				});
				checkAndIncrementProgress(monitor);

				addFile(new File(locator.getCommonBaseDirectory(), "pulse2.properties"), "metadata/pulse2.properties");
				checkAndIncrementProgress(monitor);

				// These three entries are XML listings of names, sizes and times, not the
				// directory contents themselves.
				addDirectoryListing(new File(locator.getCacheBaseDirectory(), "features"), "listings/features.dir.xml");
				checkAndIncrementProgress(monitor);

				addDirectoryListing(new File(locator.getCacheBaseDirectory(), "plugins"), "listings/plugins.dir.xml");
				checkAndIncrementProgress(monitor);

				addDirectoryListing(new File(locator.getCacheBaseDirectory(), "properties"), "listings/properties.dir.xml");
				checkAndIncrementProgress(monitor);

				File configDirectory = new File(locator.getConfigurationDirectory(), "com.privavik.pulse2.client.common.provisioning");
				// The catalog is copied with its subdirectories; the installs directory below
				// contributes only its top-level files.
				addDirectory(new File(configDirectory, "catalog"), "metadata/catalog", true);
				checkAndIncrementProgress(monitor);

				addDirectory(new File(configDirectory, "installs"), "metadata/installs");
				checkAndIncrementProgress(monitor);

				// Each blueprint's files go under `blueprints/<primaryId>/`, one progress unit per
				// blueprint.
				for (ClientBlueprint installedBlueprint : blueprints) {
					addClientBlueprint(installedBlueprint);
					checkAndIncrementProgress(monitor);
				}

				addFile(new File(locator.getActualLauncherBaseDirectory(), "workspace/.metadata/.log"), "logs/explorer.workspace.log");
				checkAndIncrementProgress(monitor);

			}

			// Each contributor gets a one-unit child monitor and calls back into this builder's
			// public add methods, so its entries land in the same archive.
			monitor.setWorkRemaining(contributors.size());
			for (com.privavik.pulse2.common.support.ISupportBundleContributor contributor : contributors) {
				contributor.addSupportFiles(this, monitor.newChild(1));
			}
			if (!legacyContributors.isEmpty()) {
				// Legacy contributors receive a delegating wrapper built around this builder
				// instead of the builder itself.
				LegacyDelegatingSupportBundleBuilder builder = new LegacyDelegatingSupportBundleBuilder(this);
				for (ISupportBundleContributor contributor : legacyContributors) {
					contributor.addSupportFiles(builder, monitor.newChild(1));
				}
			}

			// Written after every other entry.
			addBundleFile();
			checkAndIncrementProgress(monitor);
		} finally {
			// Runs even when cancellation or an I/O error aborts the steps above.
			monitor.done();
		}
	}

	/**
	 * Serializes the system properties in memory with `Properties.store`; if that throws, the
	 * buffer gets a message and stack trace instead, so the entry is written in both cases.
	 */
	private InputStream getSystemPropertiesAsStream() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			System.getProperties().store(out, "Java System Properties");
		} catch (IOException e) {
			PrintStream ps = new PrintStream(out);
			ps.println("Could not write system properties.");
			e.printStackTrace(ps);
			ps.flush();
		}
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * Collects storage files, matching logs, install configuration and up to two profile snapshots
	 * per engine version for one blueprint, all under `blueprints/<primaryId>/`; missing files are
	 * skipped because `addFile` ignores non-files.
	 */
	private void addClientBlueprint(ClientBlueprint blueprint) throws IOException {
		final String primaryId = blueprint.getPrimaryID();
		final SortedSet<String> representedIds = blueprint.getRepresentedIDs();
		String parent = "blueprints/" + primaryId + "/";

		// add blueprint metainfo files
		File storageDirectory = ClientBlueprintStorage.getStorageDirectory();
		final String installLocation = blueprint.getInstallLocation();
		// Matching is by name prefix, so with primary id `abc` a storage file named `abcd.xml` is
		// also taken.
		File[] files = storageDirectory.listFiles(new FileFilter() {

			public boolean accept(File pathname) {
				return pathname.getName().startsWith(primaryId);
			}
		});
		// `listFiles` returns null when the path is not a readable directory, so nothing is added
		// then.
		if (files != null) {
			for (File file : files) {
				String entryName = parent + file.getName();
				addFile(file, entryName);
			}
		}

		// add logs
		files = PulseClientPaths.getInstance().getLogsDirectory().listFiles(new FileFilter() {

			public boolean accept(File pathname) {
				String name = pathname.getName();
				if (name.endsWith(".lck")) {
					return false;
				}

				boolean accept = false;
				for (String rid : representedIds) {
					// Example: `rb-1` splits into two segments and is skipped, while `rb-1-2`
					// splits into three and is matched.
					if(rid.startsWith("rb") && rid.split("-").length < 3) {
						// skip "rb" ids with fewer than three segments
						continue;
					}
					
					// A log is taken when its name starts with `profile-`, `oneinstall-` or
					// `audit-` followed by any represented id; the first match ends the loop.
					if (name.startsWith("profile-" + rid)) {
						accept = true;
						break;
					} else if (name.startsWith("oneinstall-" + rid)) {
						accept = true;
						break;
					} else if (name.startsWith("audit-" + rid)) {
						accept = true;
						break;
					}
				}

				return accept;
			}
		});

		if (files != null) {
			for (File file : files) {
				String entryName = parent + file.getName();
				addFile(file, entryName);
			}
		}

		// add eclipse instance configuration files 
		if(installLocation != null) {
			// Copies `config.ini`, `bundles.info` and `platform.xml` from the install's
			// configuration area, flattened into the blueprint folder under their plain names.
			File location = new File(installLocation);
			
			// config.ini
			File config = new File(location, "configuration/config.ini");
			String entryName = parent + "config.ini";
			addFile(config, entryName);
			
			// simpleconfigurator/bundles.info
			File configuration = new File(location, "configuration");
			File simpleconfigurator = new File(configuration, "org.eclipse.equinox.simpleconfigurator/bundles.info");
			entryName = parent + "bundles.info";
			addFile(simpleconfigurator, entryName);

			// update/platform.xml
			File updateProcessor = new File(configuration, "org.eclipse.update/platform.xml");
			entryName = parent + "platform.xml";
			addFile(updateProcessor, entryName);
		}
		
		// add registry
		final IProfile profile = blueprint.getProfile();
		if (profile != null) {
			// When the blueprint has no install location, the profile's install-folder property is
			// used to find the launcher ini.
			String installFolder = installLocation;
			if (installFolder == null) {
				installFolder = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
			}

			// add ini files
			File installDir = new File(installFolder);
			// The ini file is named after the profile's launcher-name property, for example
			// launcher `app` gives `app.ini`.
			String launcherName = profile.getProperty("eclipse.touchpoint.launcherName");

			String name = launcherName + ".ini";
			File file = new File(installDir, name);
			String entryName = parent + name;
			addFile(file, entryName);

			// add registry file
			File engineDir = new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "org.eclipse.equinox.p2.engine");
			if (engineDir.exists()) {
				// The `<profileId>.profile` path is listed as a directory whose children are the
				// stored profile snapshots.
				File registryFile = new File(engineDir, "profileRegistry/" + profile.getProfileId() + ".profile");
				if (registryFile.exists()) {

					File[] profiles = registryFile.listFiles(new FileFilter() {

						public boolean accept(File pathname) {
							String name = pathname.getName();
							if (name.endsWith(".profile") || name.endsWith(".profile.gz")) {
								return true;
							}
							return false;
						}
					});

					if (profiles != null) {
						// `Arrays.asList` is backed by the array, so the sort reorders it in
						// place.
						List<File> pl = Arrays.asList(profiles);
						// newest first
						Collections.sort(pl, new Comparator<File>() {
							public int compare(File o1, File o2) {
								// The comparator returns only the sign of the difference instead
								// of narrowing the long to an int, so large time gaps keep their
								// order.
								long diff = o2.lastModified() - o1.lastModified();
								if (diff == 0) {
									return 0;
								} else if (diff > 0) {
									return 1;
								} else {
									return -1;
								}

							}
						});

						// Only the two most recently modified snapshots are copied, into
						// `registry/`.
						int counter = 0;
						for (File pf : pl) {
							String pfName = pf.getName();
							entryName = parent + "registry/" + pfName;
							addFile(pf, entryName);

							++counter;
							if (counter >= 2) {
								break;
							}
						}

					}

				}
			}
			
			// let's add also v2 engine info
			File engineDirV2 = new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "v2/org.eclipse.equinox.p2.engine");
			if (engineDirV2.exists()) {
				File registryFile = new File(engineDirV2, "profileRegistry/" + profile.getProfileId() + ".profile");
				if (registryFile.exists()) {

					File[] profiles = registryFile.listFiles(new FileFilter() {

						public boolean accept(File pathname) {
							String name = pathname.getName();
							if (name.endsWith(".profile") || name.endsWith(".profile.gz")) {
								return true;
							}
							return false;
						}
					});

					if (profiles != null) {
						List<File> pl = Arrays.asList(profiles);
						Collections.sort(pl, new Comparator<File>() {
							public int compare(File o1, File o2) {
								long diff = o2.lastModified() - o1.lastModified();
								if (diff == 0) {
									return 0;
								} else if (diff > 0) {
									return 1;
								} else {
									return -1;
								}

							}
						});

						int counter = 0;
						for (File pf : pl) {
							String pfName = pf.getName();
							entryName = parent + "registry-v2/" + pfName;
							addFile(pf, entryName);

							++counter;
							if (counter >= 2) {
								break;
							}
						}

					}

				}
			}			
		}

	}

	/**
	 * Checks for cancellation before counting one unit; the exception unwinds through
	 * `generateContents` and `generate`, whose finally blocks end the monitor and close the
	 * archive.
	 */
	private void checkAndIncrementProgress(SubMonitor monitor) {
		if (monitor.isCanceled()) {
			throw new OperationCanceledException();
		}

		monitor.worked(1);
	}

	private Set<com.privavik.pulse2.common.support.ISupportBundleContributor> getSupportBundleContributors() {
		Set<com.privavik.pulse2.common.support.ISupportBundleContributor> contributors = new HashSet<com.privavik.pulse2.common.support.ISupportBundleContributor>();
		// Instantiates each element's `class` attribute; any `Throwable`, including linkage
		// errors, is logged at WARNING and that contributor is skipped, so one broken extension
		// does not stop the bundle.
		IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor("com.privavik.pulse2.common.supportBundleContributor");

		for (IConfigurationElement element : elements) {
			try {
				contributors.add((com.privavik.pulse2.common.support.ISupportBundleContributor) element.createExecutableExtension("class"));
			} catch (Throwable t) {
				Logger.getLogger(SupportBundleBuilder.class.getName()).log(Level.WARNING, "Could not create support bundle contributor: " + element.getAttribute("class"), t);
			}
		}

		return contributors;
	}

	private Set<ISupportBundleContributor> getLegacySupportBundleContributors() {
		Set<ISupportBundleContributor> contributors = new HashSet<ISupportBundleContributor>();
		// Same loading and failure handling as above, for the legacy extension point and
		// interface.
		IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor("com.privavik.pulse.client.contrib.ui.supportBundleContributor");

		for (IConfigurationElement element : elements) {
			try {
				contributors.add((ISupportBundleContributor) element.createExecutableExtension("class"));
			} catch (Throwable t) {
				Logger.getLogger(SupportBundleBuilder.class.getName()).log(Level.WARNING,
						"Could not create legacy support bundle contributor: " + element.getAttribute("class"), t);
			}
		}

		return contributors;
	}

	/**
	 * Writes an XML listing of one directory level as a zip entry; a path that is not a directory
	 * adds nothing.
	 */
	public void addDirectoryListing(File directory, String infoFile) throws IOException {

		if (!directory.isDirectory()) {
			return;
		}

		// add the directory listing to the bundle
		Document doc = createDocument("directory");
		Element root = doc.getDocumentElement();
		root.setAttribute("path", directory.getAbsolutePath());
		for (File sub : directory.listFiles()) {
			Element sEl;
			if (sub.isDirectory()) {
				sEl = MaynstallElements.createElement(root, "directory");
				sEl.setAttribute("name", sub.getAbsolutePath());
				String[] children = sub.list();
				// A subdirectory whose children cannot be listed is recorded with a count of 0.
				sEl.setAttribute("childrenCount", children == null ? "0" : String.valueOf(children.length));
			} else {
				sEl = MaynstallElements.createElement(root, "file");
				sEl.setAttribute("name", sub.getName());
				sEl.setAttribute("lastModified", DATE_FORMAT.format(new Date(sub.lastModified())));
				sEl.setAttribute("size", String.valueOf(sub.length()));
			}
		}

		// The XML text is encoded with the platform default charset.
		addStream(new ByteArrayInputStream(MaynstallElements.getElementAsString(root).getBytes()), infoFile);
	}

	private Document createDocument(String rootElementName) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = factory.newDocumentBuilder();
			Document doc = documentBuilder.newDocument();
			doc.appendChild(doc.createElement(rootElementName));
			return doc;
		} catch (Exception e) {
			// Parser setup failures are wrapped in an `IOException` with the cause attached, so
			// callers handle a single exception type.
			IOException ioExc = new IOException();
			ioExc.initCause(e);
			throw ioExc;
		}
	}

	public void addDirectory(File directory, String entryParent, FilenameFilter filter) throws IOException {
		addDirectory(directory, entryParent, false, filter);
	}

	public void addDirectory(File directory, String entryParent) throws IOException {
		addDirectory(directory, entryParent, false);
	}

	public void addDirectory(File directory, String entryParent, boolean recursive) throws IOException {
		addDirectory(directory, entryParent, recursive, null);
	}

	/**
	 * A missing trailing slash is appended, so `logs` becomes `logs/`. The filter applies only to
	 * this level, because recursive calls pass null. For example, `catalog/sub/a.xml` under parent
	 * `metadata/catalog` becomes `metadata/catalog/sub/a.xml`.
	 */
	public void addDirectory(File directory, String entryParent, boolean recursive, FilenameFilter filter) throws IOException {
		if (!directory.isDirectory()) {
			return;
		}

		if (!entryParent.endsWith("/")) {
			entryParent += '/';
		}

		for (File f : directory.listFiles(filter)) {
			if (f.isDirectory()) {
				if (!recursive) {
					continue;
				}

				addDirectory(f, entryParent + f.getName() + "/", true, null);
			} else {
				String entry = entryParent + f.getName();
				addFile(f, entry);
			}
		}
	}

	/**
	 * Anything that is not a regular file, such as a missing path or a directory, is skipped
	 * without writing an entry. The entry carries the file's length and modification time.
	 */
	public void addFile(File file, String entryName) throws IOException {
		if (!file.isFile()) {
			return;
		}

		ZipEntry entry = new ZipEntry(entryName);
		entry.setSize(file.length());
		entry.setTime(file.lastModified());

		this.zipOut.putNextEntry(entry);

		InputStream is = new BufferedInputStream(new FileInputStream(file));
		try {
			// If reading fails partway, the error text and stack trace are appended after whatever
			// bytes were already copied into the same entry.
			StreamServices.copy(is, this.zipOut);
		} catch (IOException e) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(out);
			ps.println("Contents could not be read.");
			e.printStackTrace(ps);
			ps.flush();

			StreamServices.copy(new ByteArrayInputStream(out.toByteArray()), this.zipOut);
		}
		is.close();

		this.zipOut.closeEntry();
	}

	/**
	 * Copies the stream as one entry stamped with the current time; the caller keeps ownership of
	 * `is`, which is not closed here.
	 */
	public void addStream(InputStream is, String entryName) throws IOException {
		ZipEntry entry = new ZipEntry(entryName);
		entry.setTime(System.currentTimeMillis());

		this.zipOut.putNextEntry(entry);

		StreamServices.copy(is, this.zipOut);

		this.zipOut.closeEntry();
	}

	/**
	 * Writes `bundle.xml` describing the current blueprint and the key client paths; when there is
	 * neither a blueprint nor initialized paths, no entry is written.
	 */
	private void addBundleFile() throws IOException {
		if (this.blueprint == null && !PulseClientPaths.isInitialized()) {
			return;
		}

		StringBuilder bundle = new StringBuilder("<bundle version=\"1.0.0\">");
		if (this.blueprint != null) {
			bundle.append("\t<currentBlueprint primaryId=\"").append(escape(this.blueprint.getPrimaryID())).append("\" userId=\"")
					.append(this.blueprint.getUserID()).append("\">\n");
			for (String id : this.blueprint.getRepresentedIDs()) {
				bundle.append("\t\t<representedId value=\"").append(escape(id)).append("\"/>\n");
			}

			bundle.append("\t</currentBlueprint>\n");
		}

		if (PulseClientPaths.isInitialized()) {
			// A `TreeMap` yields the path elements sorted by name, and a null directory is written
			// with an empty location.
			Map<String, File> paths = getImportantPaths();
			for (String pathName : paths.keySet()) {
				bundle.append("\t<path name=\"").append(pathName).append("\" location=\"");
				File file = paths.get(pathName);
				bundle.append(file == null ? "" : escape(file.toString())).append("\"/>\n");
			}
		}

		bundle.append("</bundle>");

		addStream(new ByteArrayInputStream(bundle.toString().getBytes()), "bundle.xml");
	}

	/** Escapes the characters that would end an attribute value or start markup. */
	private static String escape(String value) {
		// `&` is replaced first so the entities added afterwards are not escaped again; for
		// example `a"b` becomes `a&quot;b`, not `a&amp;quot;b`.
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private Map<String, File> getImportantPaths() {
		Map<String, File> paths = new TreeMap<String, File>();

		PulseClientPaths locator = PulseClientPaths.getInstance();
		paths.put("baseDirectory", locator.getBaseDirectory());
		paths.put("commonBaseDirectory", locator.getCommonBaseDirectory());
		paths.put("configurationDirectory", locator.getConfigurationDirectory());
		paths.put("launcherBaseDirectory", locator.getActualLauncherBaseDirectory());
		paths.put("locatorFile", locator.getLocatorFile());
		paths.put("logsDirectory", locator.getLogsDirectory());
		paths.put("profilesBaseDirectory", locator.getProfilesBaseDirectory());
		paths.put("sharedCacheDirectory", locator.getSharedCacheDirectory());

		return paths;
	}

	/**
	 * Returns null until `generate` has been called.
	 */
	public File getTargetFile() {
		return this.targetFile;
	}


}
