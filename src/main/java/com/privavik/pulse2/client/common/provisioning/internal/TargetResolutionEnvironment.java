/*
 * Reads one environment's resolution options, an optional platform filter and a list of
 * target/name choices, from keys built from a fixed prefix plus the environment id. Each key is
 * looked up on the blueprint first, then in the given property scope. All lookups happen in the
 * constructor, and the getters only expose the results. isApplicableToThisOS matches the filter
 * against the running platform's OS, windowing system and architecture.
 */
package com.privavik.pulse2.client.common.provisioning.internal;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.blueprint.EnvironmentChoice;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;

public class TargetResolutionEnvironment {

	private static final String OPTIONS_PREFIX = "com.privavik.pulse.common.blueprint.resolve.options"; //$NON-NLS-1$
	private String filter;
	private List<EnvironmentChoice> choices = new ArrayList<EnvironmentChoice>();

	public TargetResolutionEnvironment(ClientBlueprintProperties blueprint,
			PropertyScope scope, String envId) {

		// For envId "win" this yields keys such as OPTIONS_PREFIX + ".win.filter" and
		// OPTIONS_PREFIX + ".win.choices".
		String prefix = OPTIONS_PREFIX + "." + envId + "."; //$NON-NLS-1$ //$NON-NLS-2$
		filter = getProperty(blueprint, scope, prefix + "filter"); //$NON-NLS-1$
		String choiceString = getProperty(blueprint, scope, prefix + "choices"); //$NON-NLS-1$
		if (choiceString != null) {
			// IDs are split on commas without trimming, so "a, b" produces the ID " b" with a
			// leading space.
			String[] choiceIDs = choiceString.split(","); //$NON-NLS-1$
			for (String choiceID : choiceIDs) {
				String choiceIDPrefix = prefix + "choice." + choiceID + "."; //$NON-NLS-1$ //$NON-NLS-2$
				String target = getProperty(blueprint, scope, choiceIDPrefix
						+ "target"); //$NON-NLS-1$
				String name = getProperty(blueprint, scope, choiceIDPrefix
						+ "name"); //$NON-NLS-1$
				// A choice lacking its target or name is dropped; getProperty has already logged a
				// warning for the missing key.
				if (target != null && name != null) {
					choices.add(new EnvironmentChoice(target, name));
				}
			}
		}
	}

	/**
	 * A blueprint value takes precedence over the scope; a key absent from both is logged and
	 * returned as null.
	 */
	private String getProperty(ClientBlueprintProperties blueprint,
			PropertyScope scope, String name) {
		String property = blueprint.getProperty(name);
		if (property == null) {
			property = PropertyServices.getProperty(name, scope, null);
		}
		if (property == null) {
			Logger.getLogger(TargetResolutionEnvironment.class.getName()).log(
					Level.WARNING,
					"Could not find {0} in scope {1} or on the blueprint",
					new Object[] { name, scope });
		}
		return property;
	}
	
	public boolean isApplicableToThisOS () {
		// A null or whitespace-only filter means the environment applies on every platform.
		if (filter == null || filter.trim().length() == 0) 
			return true;
		
		// match the filter against the running platform's os, ws and arch
		Dictionary props = new Properties();
		props.put( "osgi.os", Platform.getOS());
		props.put( "osgi.ws", Platform.getWS());
		props.put( "osgi.arch", Platform.getOSArch());
		
		// getFilter returns the field tested above, so it is non-blank here.
		return Activator.createFilter(getFilter()).match(props);
		
	}

	public String getFilter() {
		return filter;
	}

	public List<EnvironmentChoice> getChoices() {
		// Returns the internal list itself, so changes by callers affect this object.
		return choices;
	}
}
