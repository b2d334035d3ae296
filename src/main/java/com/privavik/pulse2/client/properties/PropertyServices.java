package com.privavik.pulse2.client.properties;

import com.privavik.pulse2.model.properties.PropertyScope;

/**
 * Scoped property lookup in the JVM system properties: first the key {@code <name>@<scope>}
 * (the scope's toString), then the plain {@code <name>}, then the default.
 */
public class PropertyServices {

	public static String getProperty(String name, PropertyScope scope, String def) {
		String value = scope == null ? null : System.getProperty(name + "@" + scope); //$NON-NLS-1$
		if (value == null)
			value = System.getProperty(name);
		return value == null ? def : value;
	}
}
