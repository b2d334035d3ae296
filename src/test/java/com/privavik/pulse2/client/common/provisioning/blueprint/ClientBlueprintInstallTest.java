/*
 * Runs the blueprint lifecycle against real p2 profiles. blueprint() writes a blueprint document
 * into the server fixture and fetches it. install() has the p2 engine put two generated units as
 * roots into a profile with its own folder. markApplied ties a blueprint to such a profile and
 * checks the registry entry, the snapshots and each requirement's state, then deletes the folder
 * to see it read as not installed. The other tests check what the profile-entry service stores and
 * rejects, and what uninstall and delete each remove.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.ServerFixture;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRegistry.ClientBlueprintInstallState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRegistry.ClientBlueprintRegistryEntry;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement.RequirementInstallState;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;
import com.privavik.pulse2.client.common.provisioning.internal.services.InstalledBundleRegister;
import com.privavik.pulse2.client.common.provisioning.internal.services.RecordProfileEntryService;
import com.privavik.pulse2.client.common.provisioning.internal.services.RecordingDisabledException;
import com.privavik.pulse2.common.util.BundleIdentifier;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Applied state, profile entries, delete and uninstall of blueprints installed into real p2
 * profiles (units added by the p2 engine).
 */
public class ClientBlueprintInstallTest {

	/**
	 * One namespace serves both the requirements in blueprint() and the capabilities in unit(), so
	 * a requirement named install.a is matched by the unit whose id is install.a.
	 */
	private static final String IU = IInstallableUnit.NAMESPACE_IU_ID;

	@BeforeClass
	public static void start() throws Exception {
		// Runs once for the class, before any test writes to or reads from the fixture.
		ServerFixture.start();
	}

	/** A blueprint on the server whose PERSONAL scope requires install.a, install.b and install.c. */
	private static ClientBlueprint blueprint(String id) throws Exception {
		// The three PERSONAL requirements are set up to reach three states against install()'s
		// profile. install.a 1.2.0 lies in [1.0.0,2.0.0), so it is INSTALLED. install.b is present
		// only as bundle 1.0.0, outside [2.0.0,3.0.0), so it is NEEDSUPDATE. install.c is never
		// installed, so it is NOTINSTALLED.
		ServerFixture.write("blueprints/" + id + ".xml", "<response id='" + id + "' realmID='400' revision='1' compatibilityVersion='3.0.0'>"
				+ "<scope name='BASE' revision='1'><requirement class='ClientBlueprintBranding' title='Install " + id + "'/></scope>"
				+ "<scope name='PERSONAL' revision='1'>"
				+ "<requirement class='ClientBlueprintRequiredCapability' namespace='" + IU + "' name='install.a' range='[1.0.0,2.0.0)'/>"
				+ "<requirement class='ClientBlueprintRequiredCapability' namespace='osgi.bundle' name='install.b' range='[2.0.0,3.0.0)'/>"
				+ "<requirement class='ClientBlueprintRequiredCapability' namespace='" + IU + "' name='install.c' range='0.0.0'/>"
				+ "</scope></response>");
		return ClientBlueprintServices.getBlueprint(id, ClientBlueprintFreshness.SERVERPREFERRED, new NullProgressMonitor());
	}

	/**
	 * Each unit provides its own id and version in the IU namespace; with bundle set it also
	 * provides an osgi.bundle capability and the eclipse type capability.
	 */
	private static IInstallableUnit unit(String id, String version, boolean bundle) {
		InstallableUnitDescription description = new InstallableUnitDescription();
		Version v = Version.create(version);
		description.setId(id);
		description.setVersion(v);
		List<IProvidedCapability> capabilities = new ArrayList<IProvidedCapability>();
		capabilities.add(MetadataFactory.createProvidedCapability(IU, id, v));
		if (bundle) {
			capabilities.add(MetadataFactory.createProvidedCapability("osgi.bundle", id, v));
			// install.a is built without this capability, and the tests expect only install.b
			// among the installed bundles and in the signature.
			capabilities.add(MetadataFactory.createProvidedCapability("org.eclipse.equinox.p2.eclipse.type", "bundle", Version.create("1.0.0")));
		}
		description.addProvidedCapabilities(capabilities);
		return MetadataFactory.createInstallableUnit(description);
	}

	/**
	 * A profile installed into a new folder with install.a 1.2.0 and the bundle install.b 1.0.0 as roots;
	 * blueprintID, when given, is the profile's pulse.blueprintid.
	 */
	private static IProfile install(String profileID, String blueprintID) throws Exception {
		Map<String, String> properties = new HashMap<String, String>();
		// A new temporary directory per call gives each profile its own folder, which the tests
		// later delete or expect uninstall to remove.
		File folder = Files.createTempDirectory(profileID).toFile();
		// an install has its configuration/config.ini, which a user migration rewrites
		new File(folder, "configuration").mkdirs();
		new File(folder, "configuration/config.ini").createNewFile();
		properties.put(IProfile.PROP_INSTALL_FOLDER, folder.toString());
		// Without a blueprint id the profile is linked to a blueprint only by markApplied; with
		// one, deleteAndUninstall expects isInstalled() to be true right after this call.
		if (blueprintID != null) {
			properties.put("pulse.blueprintid", blueprintID);
		}
		IProfile profile = P2Provider.service(IProfileRegistry.class).addProfile(profileID, properties);
		IEngine engine = P2Provider.service(IEngine.class);
		IProvisioningPlan plan = engine.createPlan(profile, null);
		for (IInstallableUnit unit : new IInstallableUnit[] { unit("install.a", "1.2.0", false), unit("install.b", "1.0.0", true) }) {
			plan.addInstallableUnit(unit);
			// Both units are flagged as profile roots in the same plan that adds them.
			plan.setInstallableUnitProfileProperty(unit, IProfile.PROP_PROFILE_ROOT_IU, "true");
		}
		// A failed perform stops the test here instead of surfacing later as a wrong requirement
		// state.
		assertTrue(engine.perform(plan, new NullProgressMonitor()).isOK());
		// Re-read from the registry so the caller gets the profile as it stands after perform.
		return P2Provider.service(IProfileRegistry.class).getProfile(profileID);
	}

	/**
	 * Looks up a PERSONAL requirement by name, casting each one to
	 * ClientBlueprintRequiredCapability, which all three in blueprint() are. An unknown name fails
	 * the test with that name as the message.
	 */
	private static RequirementInstallState state(ClientBlueprint cb, String name, IProfile profile) {
		for (ClientBlueprintRequirement r : cb.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL)) {
			if (name.equals(((ClientBlueprintRequiredCapability) r).getName())) {
				return r.isInstalled(cb, profile);
			}
		}
		throw new AssertionError(name);
	}

	/** The stand-in's signature: SHA-256 of the sorted "id/version\n" lines of the bundles. */
	private static byte[] signature(String... lines) throws Exception {
		// The lines are joined with no separator, so each must carry its trailing "\n" and come in
		// sorted order. For example, one bundle gives the digest of "install.b/1.0.0\n".
		return MessageDigest.getInstance("SHA-256").digest(String.join("", lines).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void markApplied() throws Exception {
		// Taken first; the check below allows 1000 ms of slack under this value.
		long before = System.currentTimeMillis();
		ClientBlueprint cb = blueprint("rmb-400");
		assertFalse(cb.isInstalled());
		assertEquals(-1, cb.getInstalledOn());
		// no pulse.blueprintid: only markApplied ties the profile to the blueprint
		IProfile profile = install("install.applied", null);
		assertNull(cb.getProfile());

		// The uninstaller type passed here is read back from the saved registry entry below.
		assertTrue(cb.markApplied(cb, profile, ClientBlueprintRegistry.UNINSTALLER_ONEINSTALL, true).isOK());
		assertTrue(cb.isInstalled());
		assertEquals("install.applied", cb.getProfile().getProfileId());
		String folder = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
		assertEquals(new File(folder).getAbsolutePath(), cb.getInstallLocation());
		long installedOn = cb.getInstalledOn();
		// installedOn must lie between before-1000 and the current time, and the last update must
		// be no earlier.
		assertTrue(installedOn >= before - 1000 && installedOn <= System.currentTimeMillis());
		assertTrue(cb.getLastUpdatedOn() >= installedOn);
		assertEquals(RequirementInstallState.INSTALLED, state(cb, "install.a", profile));
		assertEquals(RequirementInstallState.NEEDSUPDATE, state(cb, "install.b", profile));
		assertEquals(RequirementInstallState.NOTINSTALLED, state(cb, "install.c", profile));

		// saved and read back by a fresh instance: registry entry, installed and latest snapshots
		ClientBlueprint read = ClientBlueprintServices.getLocalBlueprint("rmb-400", new NullProgressMonitor());
		ClientBlueprintRegistryEntry entry = ClientBlueprintRegistry.loadEntryFor(read);
		assertEquals(ClientBlueprintInstallState.INSTALLED, entry.installed);
		assertEquals("install.applied", entry.profileID);
		assertEquals(ClientBlueprintRegistry.UNINSTALLER_ONEINSTALL, entry.uninstallerType);
		assertEquals("install.applied", read.getProfile().getProfileId());
		assertEquals("rmb-400", read.getInstalledMeta().getPrimaryID());
		// Only install.b appears, because only its unit was built with the bundle capabilities.
		assertEquals(Collections.singleton(new BundleIdentifier("install.b", "1.0.0")), read.getInstalledBundles());
		assertArrayEquals(signature("install.b/1.0.0\n"), read.getInstalledBundlesSignature());

		// the folder gone: no longer installed, and the registry says so
		assertTrue(new File(folder, "configuration/config.ini").delete() && new File(folder, "configuration").delete() && new File(folder).delete());
		assertFalse(read.isInstalled());
		// Reading the missing folder resets installedOn to -1, the same value as before
		// markApplied.
		assertEquals(-1, read.getInstalledOn());
		assertEquals(ClientBlueprintInstallState.NOT_INSTALLED, ClientBlueprintRegistry.loadEntryFor(read).installed);
	}

	@Test
	public void recordProfileEntry() throws Exception {
		IProfile profile = install("install.record", null);
		// The returned register holds the same bundle set and signature that markApplied stored
		// for the blueprint.
		InstalledBundleRegister register = RecordProfileEntryService.recordProfile("rmb-401", profile, Collections.singletonMap("install.key", "install.value"));
		assertEquals(Collections.singleton(new BundleIdentifier("install.b", "1.0.0")), register.getInstalledBundles());
		assertArrayEquals(signature("install.b/1.0.0\n"), register.getSignature());
		String stored = ServerFixture.read("profileEntries/rmb-401.xml");
		// The stored XML must name the blueprint, include the non-bundle unit install.a, mark
		// install.b with isBundle, and carry the extra key/value pair.
		for (String part : new String[] { "rmb=\"rmb-401\"", "name=\"install.a\"", "isBundle=\"true\"", "key=\"install.key\"", "value=\"install.value\"" }) {
			assertTrue(part, stored.contains(part));
		}

		// only rmb- ids with a profile are recorded
		for (Object[] call : new Object[][] { { "rb-401-1", profile }, { "rmb-401", null } }) {
			try {
				RecordProfileEntryService.recordProfile((String) call[0], (IProfile) call[1], null);
				fail(String.valueOf(call[0]));
			} catch (RecordingDisabledException e) {
				// expected
			}
		}
	}

	@Test
	public void deleteAndUninstall() throws Exception {
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		File installs = ClientBlueprintServices.getInstalledProfileMetadataDirectory();
		// Created so the per-profile .properties files below can be written.
		installs.mkdirs();
		ClientBlueprint kept = blueprint("rmb-402"), deleted = blueprint("rmb-403");
		for (ClientBlueprint cb : new ClientBlueprint[] { kept, deleted }) {
			// For example, rmb-402 gets the profile id install.profile.rmb-402.
			String profileID = "install.profile." + cb.getPrimaryID();
			// found through the profile's pulse.blueprintid
			IProfile profile = install(profileID, cb.getPrimaryID());
			assertTrue(cb.isInstalled());
			assertTrue(cb.markApplied(cb, profile, null, false).isOK());
			// createNewFile must return true, so the file must not already exist; uninstall and
			// delete are then expected to remove it.
			assertTrue(new File(installs, profileID + ".properties").createNewFile());
		}
		// Taken while the blueprint is still installed, so the folder can be checked after
		// uninstall.
		File folder = new File(kept.getInstallLocation());

		// Uninstall is expected to remove the profile, its properties file, its folder and its
		// installed snapshot. The local blueprint stays readable, with the registry saying
		// NOT_INSTALLED.
		kept.uninstall(true, new NullProgressMonitor());
		assertFalse(registry.containsProfile("install.profile.rmb-402"));
		assertFalse(new File(installs, "install.profile.rmb-402.properties").exists());
		assertFalse(folder.exists());
		assertNull(ClientBlueprintStorage.getInstalledProfileSnapshot("rmb-402", false));
		ClientBlueprint read = ClientBlueprintServices.getLocalBlueprint("rmb-402", new NullProgressMonitor());
		assertEquals(ClientBlueprintInstallState.NOT_INSTALLED, ClientBlueprintRegistry.loadEntryFor(read).installed);
		assertFalse(read.isInstalled());

		// Delete also drops the profile and its properties file, and goes further than uninstall:
		// the local blueprint reads as null and all three snapshot files are gone.
		ClientBlueprintServices.delete(deleted);
		assertFalse(registry.containsProfile("install.profile.rmb-403"));
		assertFalse(new File(installs, "install.profile.rmb-403.properties").exists());
		assertNull(ClientBlueprintServices.getLocalBlueprint("rmb-403", new NullProgressMonitor()));
		for (String suffix : new String[] { ".latest.snapshot", ".server.snapshot", ".installed.snapshot" }) {
			assertFalse(suffix, new File(ClientBlueprintStorage.getStorageDirectory(), "rmb-403" + suffix).exists());
		}
		// A null blueprint is accepted without throwing.
		ClientBlueprintServices.delete(null); // nothing to delete
	}
}
