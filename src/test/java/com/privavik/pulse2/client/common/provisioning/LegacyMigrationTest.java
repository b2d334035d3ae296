/*
 * Builds legacy p2 profiles and checks what getClientBlueprints and getLocalBlueprint make of
 * them. Each profile is a pulse profile whose properties name a blueprint id and sometimes a user
 * id, with a branding jar holding blueprint.xml in the client configuration directory and cached
 * resolve.xml and addons.xml files in its own install folder. migrateLegacyProfile follows a full
 * local migration from these files, migrationRules covers the server's copy winning, skipped temp-
 * profiles and a migration that must fail, and resolveResponses parses LegacyResolveResponse
 * directly. All tests share the server started once in start and use distinct blueprint ids
 * rmb-600 to rmb-603, so their profiles and server files stay apart.
 */
package com.privavik.pulse2.client.common.provisioning;

import static com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope.BASE;
import static com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope.PERSONAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredPulseVersion;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintTouchpointData;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.internal.legacy.LegacyResolveResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/** Legacy p2 profiles migrated by getClientBlueprints. */
public class LegacyMigrationTest {

	/**
	 * addons.xml content: one required capability that names its own update site, plus one update
	 * site under psUpdateSites. PERSONAL_ADDONS shows how each part is expected to land in the
	 * PERSONAL scope.
	 */
	private static final String ADDONS = "<definition version='1'><requiredCapabilities><requiredCapability namespace='org.eclipse.equinox.p2.iu' name='org.example.addon'>"
			+ "<updateSite name='Addons' url='https://example.org/migration/addons'/></requiredCapability></requiredCapabilities>"
			+ "<psUpdateSites><updateSite url='https://example.org/migration/ps'/></psUpdateSites></definition>";

	/**
	 * resolve.xml content: rcb id 42, a pulse version range, a product, one required capability,
	 * two repository URLs, program and JVM arguments, and two units that each carry a property k
	 * with a different value. The repo URL is listed as both metadata and artifact repository, the
	 * meta URL only as metadata, which the BASE assertion turns into true/true and false/true
	 * update sites.
	 */
	private static final String RESOLVE = "<response rcb_id='42' requiredpulseversion='[2.0.0,3.0.0)'><product id='org.example.ide'/>"
			+ "<required_cap namespace='org.eclipse.equinox.p2.iu' name='org.example.editor' range='[1.0.0,2.0.0)'/>"
			+ "<metadata_repo url='https://example.org/migration/repo'/><artifact_repo url='https://example.org/migration/repo'/><metadata_repo url='https://example.org/migration/meta'/>"
			+ "<commandlineargs>-showsplash</commandlineargs><vmargs>-Xmx512m</vmargs>"
			+ "<iu name='org.example.a' version='1.0.0'><prop name='k'>a</prop></iu><iu name='org.example.b' version='1.0.0'><prop name='k'>b</prop></iu></response>";

	/**
	 * Expected describe output for PERSONAL after ADDONS is migrated, shared by the local and the
	 * server-based case. The capability's site keeps a null flag and the capability gets range
	 * 0.0.0, since the file gives none, while the psUpdateSites entry is flagged
	 * NEEDS_MIGRATION_TO_REALM_SOFTWARE.
	 */
	private static final String PERSONAL_ADDONS = "[https://example.org/migration/addons true/true null, https://example.org/migration/ps true/true NEEDS_MIGRATION_TO_REALM_SOFTWARE,"
			+ " org.example.addon 0.0.0 https://example.org/migration/addons null]";

	@BeforeClass
	public static void start() throws Exception {
		// The first call starts the server; later test classes in the same JVM reuse it, since
		// ServerFixture only starts one while its server field is null.
		ServerFixture.start();
	}

	@Test
	public void migrateLegacyProfile() throws Exception {
		// User 600 is set as a profile property, and both cached files are present, so the
		// blueprint can be built without any server copy.
		IProfile profile = legacyProfile("migration.legacy.600", "rmb-600", "600", "resolve.xml", RESOLVE, "addons.xml", ADDONS);
		// No blueprints/rmb-600.xml exists on the server, so this blueprint can only come from
		// migrating the profile above.
		Set<ClientBlueprint> blueprints = ClientBlueprintServices.getClientBlueprints(600, new NullProgressMonitor());
		assertEquals(1, blueprints.size());
		ClientBlueprint cb = blueprints.iterator().next();
		// The primary id is the profile's pulse.blueprintid, not the rcb id 42 from resolve.xml.
		assertEquals("rmb-600", cb.getPrimaryID());
		assertEquals(600, cb.getUserID());
		// The realm comes from realm_id='600', which legacyProfile writes into every branding jar.
		assertEquals(600, cb.getRealmID());
		assertFalse(cb.isServerBased());
		assertEquals(profile.getProfileId(), cb.getProfile().getProfileId());
		ClientBlueprintBranding branding = cb.getMergedRequirement(ClientBlueprintBranding.class);
		// Title and install directory name come from the branding jar's title and
		// base_product_name; the product comes from the product id in resolve.xml.
		assertEquals("Migration Legacy", branding.getTitle());
		assertEquals("org.example.ide", branding.getProduct());
		assertEquals("migrationproduct", branding.getInstallDirectoryName());
		// Branding, one update site per repository URL, the required capability flagged for realm
		// software, the pulse range from requiredpulseversion, and touchpoint actions built from
		// commandlineargs and vmargs, each with a matching unconfigure action.
		assertEquals("[ClientBlueprintBranding, https://example.org/migration/meta false/true null, https://example.org/migration/repo true/true null,"
				+ " org.example.editor [1.0.0,2.0.0) null NEEDS_MIGRATION_TO_REALM_SOFTWARE, pulse [2.0.0,3.0.0),"
				+ " {configure=[addProgramArg(programArg:-showsplash), addJVMArg(jvmArg:-Xmx512m)], unconfigure=[removeProgramArg(programArg:-showsplash), removeJVMArg(jvmArg:-Xmx512m)]}]",
				describe(cb, BASE));
		assertEquals(PERSONAL_ADDONS, describe(cb, PERSONAL));

		// stored: found again by its rcb id, and not migrated a second time
		assertEquals("rmb-600", ClientBlueprintServices.getLocalBlueprint("rcb-42", new NullProgressMonitor()).getPrimaryID());
		assertEquals(1, ClientBlueprintServices.getClientBlueprints(600, new NullProgressMonitor()).size());

		// each unit of the cached resolve response keeps its own properties
		Map<String, String> props = new TreeMap<String, String>();
		// Collecting into a TreeMap keyed by unit id gives a sorted string, whatever order
		// getInstallableUnits returns.
		for (IInstallableUnit iu : LegacyResolveResponse.getCachedResolveResponse(profile).getInstallableUnits())
			props.put(iu.getId(), iu.getProperty("k"));
		assertEquals("{org.example.a=a, org.example.b=b}", props.toString());
	}

	@Test
	public void migrationRules() throws Exception {
		// the server's copy is preferred; the user id comes from the profile id <blueprint>-<user>-<hash>
		ServerFixture.write("blueprints/rmb-601.xml", "<response id='rmb-601' realmID='601' userID='601' revision='4' compatibilityVersion='3.0.0'>"
				+ "<scope name='BASE' revision='4'><requirement class='ClientBlueprintBranding' title='Server Migration'/></scope></response>");
		// No user property is passed here, so user 601 has to be read from the middle part of the
		// profile id. Only addons.xml is written, which is enough because the BASE content comes
		// from the server copy.
		legacyProfile("migrationlegacy-601-a1", "rmb-601", null, "addons.xml", ADDONS);
		Set<ClientBlueprint> blueprints = ClientBlueprintServices.getClientBlueprints(601, new NullProgressMonitor());
		assertEquals(1, blueprints.size());
		ClientBlueprint cb = blueprints.iterator().next();
		assertTrue(cb.isServerBased());
		// The server's title wins over the jar's 'Migration Legacy'.
		assertEquals("Server Migration", cb.getBranding().getTitle());
		// Even with a server copy, the addons.xml content is still migrated into PERSONAL, and per
		// the next assertion it waits as queued changes for the server.
		assertEquals(PERSONAL_ADDONS, describe(cb, PERSONAL));
		assertTrue(cb.hasQueuedChanges());

		// a temp- profile is skipped; without a cached resolve response a local migration fails
		legacyProfile("temp-migration-602", "rmb-602", "602", "resolve.xml", RESOLVE);
		// This profile also has user 602 but no files at all, so neither profile yields a
		// blueprint for 602.
		legacyProfile("migration.legacy.603", "rmb-603", "602");
		assertTrue(ClientBlueprintServices.getClientBlueprints(602, new NullProgressMonitor()).isEmpty());
		try {
			// The server holds no rmb-603.xml, so the lookup can only migrate the file-less
			// profile; fail() runs only if no CoreException is thrown.
			ClientBlueprintServices.getLocalBlueprint("rmb-603", new NullProgressMonitor());
			fail();
		} catch (CoreException expected) {
		}
	}

	@Test
	public void resolveResponses() throws Exception {
		// a requirement's pulse range that encloses the top-level one leaves the top-level range
		Element cached = parse(RESOLVE.replace("range='[1.0.0,2.0.0)'", "range='[1.0.0,2.0.0)' requiredpulseversion='[1.0.0,4.0.0)'"));
		LegacyResolveResponse response = LegacyResolveResponse.fromCachedXML(cached);
		assertEquals(new VersionRange("[2.0.0,3.0.0)"), response.calculateRequiredPulseVersion());

		// a later parse keeps to its own response
		LegacyResolveResponse.fromCachedXML(parse(RESOLVE));
		// assertSame checks identity, so the response must still return the element it was parsed
		// from, not a copy and not the later parse's element.
		assertSame(cached, response.getResolveResponseXML());
	}

	private static Element parse(String xml) throws Exception {
		// Returns the root element of a string; every input here is ASCII, so getBytes with the
		// platform charset gives the same bytes everywhere.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement();
	}

	/**
	 * A pulse p2 profile of blueprint id with its branding jar; files are name/content pairs for
	 * its install folder's legacy configuration.
	 */
	private static IProfile legacyProfile(String profileID, String id, String user, String... files) throws Exception {
		// The jar is named <blueprint id>.xml.jar and placed under the client configuration
		// directory, apart from the profile's install folder.
		File jar = new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "com.privavik.pulse2.common.exec/" + id + ".xml.jar");
		jar.getParentFile().mkdirs();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("blueprint.xml"));
			// Every jar carries the same realm, title and product directory name; only the id
			// differs. The migrated branding assertions rely on these values.
			out.write(("<blueprint id='" + id + "' realm_id='600' title='Migration Legacy' description='' audience='' provider='Example' modified_on='0'"
					+ " version='1' base_product_name='migrationproduct'><icon>AAAA</icon></blueprint>").getBytes());
		}
		// A fresh temporary install folder per profile keeps one profile's cached files from being
		// seen by another.
		File install = Files.createTempDirectory("migration-install").toFile();
		// files must come in name/content pairs; an odd count makes files[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < files.length; i += 2) {
			File file = new File(install, "configuration/com.privavik.pulse2.client.common.exec/" + files[i]);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), files[i + 1].getBytes());
		}
		Map<String, String> properties = new TreeMap<String, String>();
		properties.put("pulse.profile", "true");
		properties.put("pulse.blueprintid", id);
		// A null user leaves pulse.userid unset, which makes migration take the user from the
		// profile id, as in migrationRules.
		if (user != null)
			properties.put("pulse.userid", user);
		properties.put(IProfile.PROP_INSTALL_FOLDER, install.getPath());
		// Once added, the profile stays in the shared registry for later lookups in the same JVM;
		// nothing here removes it.
		return P2Provider.service(IProfileRegistry.class).addProfile(profileID, properties);
	}

	private static String describe(ClientBlueprint cb, ClientBlueprintRequirementScope scope) {
		// A TreeSet makes the output independent of requirement order and collapses lines that
		// come out equal.
		Set<String> result = new TreeSet<String>();
		for (ClientBlueprintRequirement r : cb.getRequirementsByScope(scope)) {
			if (r instanceof ClientBlueprintRequiredCapability) {
				ClientBlueprintRequiredCapability c = (ClientBlueprintRequiredCapability) r;
				result.add(c.getName() + " " + c.getOmniRange() + " " + c.getUpdateSiteURI() + " " + c.getFlag());
			} else if (r instanceof ClientBlueprintUpdateSite) {
				ClientBlueprintUpdateSite s = (ClientBlueprintUpdateSite) r;
				result.add(s.getUpdateSiteURI() + " " + s.isArtifacts() + "/" + s.isMetadata() + " " + s.getFlag());
			} else if (r instanceof ClientBlueprintRequiredPulseVersion) {
				result.add("pulse " + ((ClientBlueprintRequiredPulseVersion) r).getOmniRange());
			} else if (r instanceof ClientBlueprintTouchpointData) {
				result.add(((ClientBlueprintTouchpointData) r).getActionsByPhase().toString());
			} else {
				// Any other requirement type is shown only by its simple class name, which is how
				// the branding shows up in the BASE expectation.
				result.add(r.getClass().getSimpleName());
			}
		}
		return result.toString();
	}
}
