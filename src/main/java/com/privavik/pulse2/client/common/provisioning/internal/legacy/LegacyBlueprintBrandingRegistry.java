/*
 * Stores each legacy branding as a jar named after its id plus ".xml.jar", holding one
 * blueprint.xml entry, in a storage folder under the client configuration directory. Reads look in
 * that folder first and then in its direct subfolders; writes always go to the top folder.
 */
package com.privavik.pulse2.client.common.provisioning.internal.legacy;

import com.privavik.pulse2.client.common.PulseClientPaths;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class LegacyBlueprintBrandingRegistry {

	private static final String BLUEPRINT_XML = "blueprint.xml";
	private static final String PROFILE_FILE_SUFFIX = ".xml.jar";
	private static final String STORAGE_DIRECTORY_SUFFIX = "com.privavik.pulse2.common.exec";

	private static Logger logger = Logger.getLogger(LegacyBlueprintBrandingRegistry.class.getName());

	/**
	 * Returns null when no file is found or when opening or parsing fails; failures are logged at
	 * SEVERE with the file path. For id "abc", the first path tried is the storage folder's
	 * abc.xml.jar.
	 */
	public static LegacyBlueprintBranding lookupBlueprint(String id) {
		File file = getBlueprintFile(id);
		if (!file.exists()) {
			file = findLegacyBlueprintFile(id);
		}
		if (file == null )
			return null;
		try {
			JarFile blueprintFile = new JarFile(file);
			try {
				InputStream is = blueprintFile.getInputStream(blueprintFile.getEntry(BLUEPRINT_XML));
				return LegacyBlueprintBranding.read(is);
			} finally {
				blueprintFile.close();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Could not read blueprint meta {0}", file.getAbsolutePath() );
			return null;
		}
	}

	private static File getBlueprintFile(String id) {
		return new File(getProfilesDirectory(), id + PROFILE_FILE_SUFFIX);
	}

	private static File findLegacyBlueprintFile(String id) {
		// Searches the subdirectories of the profiles directory for a
		// blueprint file with this id.
		String fileName = id + PROFILE_FILE_SUFFIX;
		// Only one level of subfolders is searched, and the first listed folder that holds the
		// file wins.
		for (File folder : getProfilesDirectory().listFiles(new DirectoryFileFilter())) {
			File file = new File(folder, fileName);
			if (file.exists()) {
				return file;
			}
		}
		return null;
	}

	public static void writeBlueprint(LegacyBlueprintBranding profile) {
		File targetFile = getBlueprintFile(profile.getId());
		try {
			// Writing to a ".tmp" sibling first means that a failure while writing leaves any
			// existing target file untouched.
			File tmpFile = new File(targetFile.getAbsolutePath() + ".tmp");
			logger.log(Level.FINE, "Creating blueprint definition in {0} for {1}",
					new Object[] { targetFile, profile.getId() });
			JarOutputStream out = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(tmpFile)));
			try {
				out.putNextEntry(new JarEntry(BLUEPRINT_XML));
				profile.write(out);
			} finally {
				out.close();
			}
			// An existing target is deleted before the rename; if the rename then fails, the new
			// content remains only in the .tmp file and a warning is logged.
			if (targetFile.exists())
				targetFile.delete();
			if (!tmpFile.renameTo(targetFile))
				logger.log(Level.WARNING, "Could not rename {0} to {1}",
						new Object[] { tmpFile.getName(), targetFile.getName() });
		} catch (Exception e) {
			// Any exception is logged together with the id and is not rethrown.
			logger.log(Level.SEVERE, "Could not save installed blueprint " + profile.getId(), e);
		}
	}

	/**
	 * Creates the storage folder on first use, so reads and writes need no separate setup.
	 */
	private static File getProfilesDirectory() {
		File directory = new File(PulseClientPaths.getInstance().getConfigurationDirectory(), STORAGE_DIRECTORY_SUFFIX);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		return directory;
	}

	/**
	 * Uses the same two-step search as lookupBlueprint but only checks that a file exists, without
	 * opening it.
	 */
	public static boolean hasBrandingFor(String blueprintId) {
		if( getBlueprintFile(blueprintId).exists() )
			return true;
		if( findLegacyBlueprintFile(blueprintId) != null )
			return true;
		return false;
	}

}
