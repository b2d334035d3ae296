package com.privavik.pulse2.client.common;

import java.io.File;

/**
 * The client's directories, all under the one base directory given to {@link #initialize(File)}
 * by the start.
 */
public class PulseClientPaths {

	private static PulseClientPaths instance;

	private final File base;

	private PulseClientPaths(File base) {
		this.base = base;
	}

	/**
	 * Sets up the paths once and creates the directories. Calling it again with the same base does
	 * nothing; with another base it throws IllegalStateException.
	 */
	public static synchronized void initialize(File baseDirectory) {
		File base = baseDirectory.getAbsoluteFile();
		if (instance != null) {
			if (!instance.base.equals(base))
				throw new IllegalStateException("Paths already initialized for " + instance.base); //$NON-NLS-1$
			return;
		}
		PulseClientPaths paths = new PulseClientPaths(base);
		for (File dir : new File[] { base, paths.getConfigurationDirectory(), paths.getCommonBaseDirectory(),
				paths.getCacheBaseDirectory(), paths.getLogsDirectory(), paths.getProfilesBaseDirectory(),
				paths.getSharedCacheDirectory() }) {
			dir.mkdirs();
		}
		instance = paths;
	}

	public static synchronized boolean isInitialized() {
		return instance != null;
	}

	/**
	 * Throws IllegalStateException before {@link #initialize(File)}; a class that calls this in a
	 * static initialiser must therefore not be loaded before the start.
	 */
	public static synchronized PulseClientPaths getInstance() {
		if (instance == null)
			throw new IllegalStateException("PulseClientPaths is not initialized"); //$NON-NLS-1$
		return instance;
	}

	public File getBaseDirectory() {
		return base;
	}

	public File getConfigurationDirectory() {
		return new File(base, "configuration"); //$NON-NLS-1$
	}

	public File getCommonBaseDirectory() {
		return new File(base, "common"); //$NON-NLS-1$
	}

	public File getCacheBaseDirectory() {
		return new File(base, "cache"); //$NON-NLS-1$
	}

	public File getLogsDirectory() {
		return new File(base, "logs"); //$NON-NLS-1$
	}

	public File getActualLauncherBaseDirectory() {
		return base;
	}

	public File getLocatorFile() {
		return new File(base, "locator.properties"); //$NON-NLS-1$
	}

	public File getProfilesBaseDirectory() {
		return new File(base, "profiles"); //$NON-NLS-1$
	}

	public File getSharedCacheDirectory() {
		return new File(base, "shared"); //$NON-NLS-1$
	}

	/**
	 * Always false: only the one-base layout exists.
	 */
	public boolean isLegacyMode() {
		return false;
	}
}
