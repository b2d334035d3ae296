package com.privavik.pulse2.client.common;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;

/**
 * Typed property lookup with defaults: plain keys are JVM system properties, scoped keys are
 * delegated to {@link PropertyServices}. A value that does not parse counts as absent for
 * integers; for booleans anything but "true" is false.
 */
public class DelegatingPropertyService {

	private static final DelegatingPropertyService INSTANCE = new DelegatingPropertyService();

	public static DelegatingPropertyService getInstance() {
		return INSTANCE;
	}

	public String getStringProperty(String key, String def) {
		return System.getProperty(key, def);
	}

	public boolean getBooleanProperty(String key, boolean def) {
		return toBoolean(System.getProperty(key), def);
	}

	public boolean getBooleanProperty(String key, PropertyScope scope, boolean def) {
		return toBoolean(PropertyServices.getProperty(key, scope, null), def);
	}

	public int getIntegerProperty(String key, PropertyScope scope, int def) {
		String value = PropertyServices.getProperty(key, scope, null);
		if (value == null)
			return def;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static boolean toBoolean(String value, boolean def) {
		return value == null ? def : Boolean.parseBoolean(value.trim());
	}
}
