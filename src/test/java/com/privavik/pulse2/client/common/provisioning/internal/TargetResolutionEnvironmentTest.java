/*
 * Checks how a TargetResolutionEnvironment for one OS key gets its filter and named choices. The
 * values come from the blueprint's merged ClientBlueprintProperties first, and otherwise from
 * system properties, either scoped to the blueprint with an "@" suffix or unscoped. The three
 * environments built here each show one case: linux with a filter and choices, win with a filter
 * only from system properties, and other with neither.
 */
package com.privavik.pulse2.client.common.provisioning.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.ServerFixture;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.blueprint.EnvironmentChoice;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

public class TargetResolutionEnvironmentTest {

	/**
	 * Prefix of every resolve-option key, both inside the blueprint and in system properties.
	 */
	private static final String P = "com.privavik.pulse.common.blueprint.resolve.options.";

	/**
	 * Builds one property element of the blueprint's ClientBlueprintProperties requirement under
	 * the prefixed key.
	 */
	private static String property(String key, String value) {
		return "<property key=\"" + P + key + "\" value=\"" + value + "\"/>";
	}

	/**
	 * linux: from the blueprint, choice z's name from the blueprint's scope, choice y (no name)
	 * dropped; win: filter from the unscoped property; other: no filter, applies everywhere.
	 */
	@Test
	public void filterAndChoicesFromBlueprintElsePropertyServices() throws Exception {
		ServerFixture.start();
		// Choices x, y and z all have targets, but only x gets a name in the blueprint.
		ServerFixture.write("blueprints/rmb-170.xml", "<response id=\"rmb-170\" realmID=\"170\" revision=\"1\" compatibilityVersion=\"3.0.0\"><scope name=\"BASE\" revision=\"1\">"
				+ "<requirement class=\"ClientBlueprintProperties\">" + property("linux.filter", "(osgi.os=linux)") + property("linux.choices", "x,y,z")
				+ property("linux.choice.x.target", "tx") + property("linux.choice.x.name", "X") + property("linux.choice.y.target", "ty")
				+ property("linux.choice.z.target", "tz") + "</requirement></scope></response>");
		ClientBlueprint cb = ClientBlueprintServices.getBlueprint("rmb-170", ClientBlueprintFreshness.SERVERPREFERRED, new NullProgressMonitor());
		ClientBlueprintProperties properties = cb.getMergedRequirement(ClientBlueprintProperties.class);
		// z's name only exists as a system property scoped to rmb-170; x also gets an unscoped
		// system name, and win's filter exists only as an unscoped system property.
		System.setProperty(P + "linux.choice.z.name@rmb-170", "Z");
		System.setProperty(P + "linux.choice.x.name", "not X");
		System.setProperty(P + "win.filter", "(osgi.os=win32)");
		try {
			TargetResolutionEnvironment linux = new TargetResolutionEnvironment(properties, cb.getPropertyScope(), "linux");
			assertTrue(linux.isApplicableToThisOS());
			List<String> choices = new ArrayList<String>();
			for (EnvironmentChoice choice : linux.getChoices())
				choices.add(choice.getTarget() + "=" + choice.getName());
			// "tx=X" shows the blueprint's name beats the unscoped system property; y is dropped
			// because no source names it; z takes its name from the scoped property.
			assertEquals(List.of("tx=X", "tz=Z"), choices);

			TargetResolutionEnvironment win = new TargetResolutionEnvironment(properties, cb.getPropertyScope(), "win");
			assertEquals("(osgi.os=win32)", win.getFilter());
			// The win32 filter does not match the linux machine the test runs on, and no choices
			// are listed for win.
			assertFalse(win.isApplicableToThisOS());
			assertTrue(win.getChoices().isEmpty());

			TargetResolutionEnvironment other = new TargetResolutionEnvironment(properties, cb.getPropertyScope(), "other");
			// With no filter from either source, the environment counts as applicable on every OS.
			assertNull(other.getFilter());
			assertTrue(other.isApplicableToThisOS());
		} finally {
			// Cleared in finally so the system properties cannot reach later tests in the same
			// JVM.
			System.clearProperty(P + "linux.choice.z.name@rmb-170");
			System.clearProperty(P + "linux.choice.x.name");
			System.clearProperty(P + "win.filter");
		}
	}
}
