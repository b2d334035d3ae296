package com.privavik.pulse2.client.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The client's persistent key/value store, the file pulse2.properties in the common base
 * directory. It is read on first use; changes reach the file only on {@link #persist()}.
 */
public class PulseClientProperties {

	private static Properties properties;

	private static File getFile() {
		return new File(PulseClientPaths.getInstance().getCommonBaseDirectory(), "pulse2.properties"); //$NON-NLS-1$
	}

	/**
	 * An unreadable file is logged and treated as empty.
	 */
	private static Properties load() {
		if (properties == null) {
			properties = new Properties();
			File file = getFile();
			if (file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					properties.load(in);
				} catch (IOException e) {
					Logger.getLogger(PulseClientProperties.class.getName()).log(Level.WARNING,
							"Unable to read client properties; " + file, e);
				}
			}
		}
		return properties;
	}

	public static synchronized boolean containsKey(String key) {
		return load().containsKey(key);
	}

	public static synchronized String getProperty(String key) {
		return load().getProperty(key);
	}

	public static synchronized void setProperty(String key, String value) {
		load().setProperty(key, value);
	}

	public static synchronized void persist() throws IOException {
		File file = getFile();
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			load().store(out, null);
		}
	}
}
