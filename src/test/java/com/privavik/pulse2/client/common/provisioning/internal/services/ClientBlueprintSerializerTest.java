/*
 * Checks how blueprint snapshots are stored and read back. A fetched blueprint is saved as
 * "rmb-320.latest.snapshot" plus a ".v3" companion file, and each requirement type is written to
 * exactly one of the two. Reading the blueprint back locally must give equal requirements in every
 * scope, the same unmodifiable scopes and compatibility major version 3. A second test checks that
 * toXML rejects, in every SerializerMode, a requirement class it does not know.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.ServerFixture;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSerializer.SerializerMode;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.junit.Test;
import org.w3c.dom.Element;

public class ClientBlueprintSerializerTest {

	/**
	 * Requirement types expected only in the older "latest.snapshot" file.
	 */
	private static final String[] V25 = { "ClientBlueprintBranding", "ClientBlueprintRequiredSoftware", "ClientBlueprintRequiredCapability",
			"ClientBlueprintUpdateSite", "ClientBlueprintRequiredPulseVersion", "ClientBlueprintProperties" };
	/**
	 * Requirement types expected only in the ".v3" file.
	 */
	private static final String[] V30 = { "ClientBlueprintSharedWithGroup", "ClientBlueprintSharedWithMember", "ClientBlueprintWorkspaceConfiguration" };

	@Test
	public void storedInBothModesAndReadBack() throws Exception {
		ServerFixture.start();
		// Across the BASE, SHARED and PERSONAL scopes the response holds one requirement of every
		// type in V25 and V30, so each type has a chance to appear in either file.
		ServerFixture.write("blueprints/rmb-320.xml", "<response id=\"rmb-320\" realmID=\"320\" revision=\"2\" compatibilityVersion=\"3.0.0\" unmodifiableScopes=\"BASE|SHARED\">"
				+ "<scope name=\"BASE\" revision=\"2\"><requirement class=\"ClientBlueprintBranding\" title=\"Serialized\"/>"
				+ "<requirement class=\"ClientBlueprintUpdateSite\" updateSite=\"https://example.org/updates/editor\" alias=\"Editor\"/>"
				+ "<requirement class=\"ClientBlueprintRequiredPulseVersion\" range=\"[2.0.0,3.0.0)\"/></scope>"
				+ "<scope name=\"SHARED\" revision=\"1\"><requirement class=\"ClientBlueprintSharedWithGroup\" groupID=\"7\"><permission id=\"EVERYONE_EDIT\"/></requirement>"
				+ "<requirement class=\"ClientBlueprintSharedWithMember\" memberID=\"9\"><permission id=\"OWNER\"/></requirement>"
				+ "<requirement class=\"ClientBlueprintRequiredSoftware\" catalogSoftwareID=\"101\" range=\"[1.0.0,2.0.0)\"/></scope>"
				+ "<scope name=\"PERSONAL\"><requirement class=\"ClientBlueprintWorkspaceConfiguration\" type=\"PREFERENCES\" fileName=\"editor.epf\" date=\"1000\"><data>tabs=4</data></requirement>"
				+ "<requirement class=\"ClientBlueprintRequiredCapability\" namespace=\"org.eclipse.equinox.p2.iu\" name=\"org.example.theme\" range=\"[1.0.0,2.0.0)\"/>"
				+ "<requirement class=\"ClientBlueprintProperties\" language=\"en\"><property key=\"k\" value=\"v\"/></requirement></scope></response>");
		ClientBlueprint cb = ClientBlueprintServices.getBlueprint("rmb-320", ClientBlueprintFreshness.SERVERPREFERRED, new NullProgressMonitor());

		// Written into client storage by the SERVERPREFERRED fetch above.
		File latest = new File(ClientBlueprintStorage.getStorageDirectory(), "rmb-320.latest.snapshot");
		String v25 = new String(Files.readAllBytes(latest.toPath()), "UTF-8");
		String v30 = new String(Files.readAllBytes(new File(latest.getPath() + ".v3").toPath()), "UTF-8");
		for (String type : V25) {
			// The quotes make only a complete attribute value count as a match; the type name is
			// also the assertion message.
			assertTrue(type, v25.contains("\"" + type + "\""));
			assertFalse(type, v30.contains("\"" + type + "\""));
		}
		for (String type : V30) {
			assertFalse(type, v25.contains("\"" + type + "\""));
			assertTrue(type, v30.contains("\"" + type + "\""));
		}
		// The unmodifiable scopes are kept in the older file, and the ".v3" file never mentions
		// the blueprint id.
		assertTrue(v25.contains("unmodifiableScopes=\"BASE|SHARED\""));
		assertFalse(v30.contains("rmb-320"));

		ClientBlueprint stored = ClientBlueprintServices.getLocalBlueprint("rmb-320", new NullProgressMonitor());
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values())
			assertEquals(scope.name(), cb.getRequirementsByScope(scope), stored.getRequirementsByScope(scope));
		assertEquals(cb.getUnmodifiableScopes(), stored.getUnmodifiableScopes());
		// Segment 0 is the major version of the stored compatibility version "3.0.0".
		assertEquals(3, stored.getCompatibilityVersion().getSegment(0));
	}

	@Test
	public void requirementTypeOfNoMode() throws Exception {
		TreeSet<ClientBlueprintRequirement> requirements = new TreeSet<ClientBlueprintRequirement>();
		// An anonymous subclass has a class name that toXML cannot map to a known type.
		ClientBlueprintRequiredSoftware unknown = new ClientBlueprintRequiredSoftware() {
		};
		// Set before the add, while the TreeSet is still empty.
		unknown.setCatalogSoftwareID(100);
		requirements.add(unknown);
		// One parent element is reused for every mode, since each call is expected to throw.
		Element snapshot = MaynstallElements.createElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument(), "snapshot");
		for (SerializerMode mode : SerializerMode.values()) {
			try {
				ClientBlueprintSerializer.toXML(ClientBlueprintServices.newTransientBlueprint("rmb-321", requirements), mode, snapshot);
				// The mode name is the failure message, so a mode that wrongly succeeds is named.
				fail(mode.name());
			} catch (IllegalStateException e) {
				// The error message must name the unknown requirement class.
				assertTrue(e.getMessage().contains(unknown.getClass().getName()));
			}
		}
	}
}
