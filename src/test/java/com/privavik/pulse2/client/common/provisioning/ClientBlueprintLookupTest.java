/*
 * Checks blueprint lookups: a fetch from the server, then reads from the stored snapshots after
 * the server has lost the blueprint, and the id rules for "rb-" and "rmb-" ids. The tests share
 * one server data folder and one client storage folder, started once for the class, so each test
 * uses its own blueprint ids. blueprint(), storage(), Recorder and readRegistry are
 * package-visible and are reused by the sync and listener tests.
 */
package com.privavik.pulse2.client.common.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRegistry;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRegistry.ClientBlueprintInstallState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRegistry.ClientBlueprintRegistryEntry;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage.ClientBlueprintLock;
import com.privavik.pulse2.model.properties.RealmBlueprintScope;
import com.privavik.pulse2.model.properties.RealmMemberBlueprintScope;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Looking up a blueprint from the server and then locally, and the "rb-"/"rmb-" id rules.
 */
public class ClientBlueprintLookupTest {

	/**
	 * The folder the server reads its replies from; deleting a file in it makes the server no
	 * longer know that blueprint.
	 */
	private static File data;

	/**
	 * This runs once for the whole class, so snapshots, the registry file and profiles left by one
	 * test are still there for the next.
	 */
	@BeforeClass
	public static void start() throws Exception {
		data = ServerFixture.start();
	}

	/** A stored blueprint of realm 200, user 200, with extra children. */
	static String blueprint(String id, String extra) {
		// The reply carries realm 200, catalog uid 4 and a read-only BASE scope. The SHARED scope
		// holds one requirement, software 101 with range [1.0.0,2.0.0), which the sync test
		// removes again by value. The extra text goes just before the closing tag, for example a
		// representedID element.
		return "<response id=\"" + id + "\" realmID=\"200\" userID=\"200\" revision=\"5\" cataloguid=\"4\" compatibilityVersion=\"3.0.0\" unmodifiableScopes=\"BASE\">"
				+ "<scope name=\"BASE\" revision=\"2\"><requirement class=\"ClientBlueprintBranding\" title=\"Team\" provider=\"Example\"/>"
				+ "<requirement class=\"ClientBlueprintRequiredSoftware\" catalogSoftwareID=\"100\" range=\"0.0.0\"/></scope>"
				+ "<scope name=\"SHARED\" revision=\"1\"><requirement class=\"ClientBlueprintRequiredSoftware\" catalogSoftwareID=\"101\" range=\"[1.0.0,2.0.0)\"/></scope>"
				+ extra + "</response>";
	}

	static File storage(String name) {
		// The client keeps per-blueprint files here: "<id>.server.snapshot",
		// "<id>.latest.snapshot", the ".lck" lock file, and the shared "blueprint.registry"
		// properties file.
		return new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "com.privavik.pulse2.client.common.provisioning/" + name);
	}

	/** Records the listener calls as "added id", "old -> new", ... */
	static class Recorder implements IClientBlueprintListener {
		/**
		 * Events are kept in call order; the tests compare either this list or its toString.
		 */
		final List<String> events = new ArrayList<String>();

		public void clientBlueprintChanged(ClientBlueprint blueprint) {
			events.add("changed " + blueprint.getPrimaryID());
		}

		public void clientBlueprintRemoved(ClientBlueprint blueprint) {
			events.add("removed " + blueprint.getPrimaryID());
		}

		public void clientBlueprintAdded(ClientBlueprint blueprint) {
			events.add("added " + blueprint.getPrimaryID());
		}

		public void clientBlueprintIDUpdated(ClientBlueprint blueprint, String oldID) {
			// The old id comes first, then the blueprint's current primary id, for example
			// "rmb-220 -> rmb-221".
			events.add(oldID + " -> " + blueprint.getPrimaryID());
		}
	}

	@Test
	public void serverThenLocal() throws Exception {
		// The represented id rmb-201 is what lets the later local lookup by "rmb-201" find this
		// blueprint.
		ServerFixture.write("blueprints/rmb-200.xml", blueprint("rmb-200", "<representedID id=\"rmb-201\"/>"));
		Recorder recorder = new Recorder();
		ClientBlueprintServices.addClientBlueprintListener(recorder);
		try {
			ClientBlueprint cb = ClientBlueprintServices.getBlueprint("rmb-200", ClientBlueprintFreshness.SERVERPREFERRED, new NullProgressMonitor());
			assertEquals("rmb-200", cb.getPrimaryID());
			// The client's revision is 1 after a first fetch, whatever revision the reply itself
			// carries (5 here).
			assertEquals(1, cb.getRevision());
			// first() is enough because the SHARED scope holds a single requirement, software 101.
			assertEquals(101, ((ClientBlueprintRequiredSoftware) cb.getRequirementsByScope(ClientBlueprintRequirementScope.SHARED).first()).getCatalogSoftwareID());
			// A server fetch stores both the server copy and the latest copy of the blueprint.
			assertTrue(storage("rmb-200.server.snapshot").isFile());
			assertTrue(storage("rmb-200.latest.snapshot").isFile());

			// from here on the server has it no more: everything comes from the stored snapshot
			assertTrue(new File(data, "blueprints/rmb-200.xml").delete());
			assertEquals(1, ClientBlueprintServices.getLocalBlueprint("rmb-200", new NullProgressMonitor()).getRequirementsByScope(ClientBlueprintRequirementScope.SHARED).size());
			assertEquals("rmb-200", ClientBlueprintServices.getLocalBlueprint("rmb-201", new NullProgressMonitor()).getPrimaryID());
			List<String> ids = new ArrayList<String>();
			// Listing goes by the realm id 200 from the reply; realm 299 has no stored blueprints,
			// so its list is empty.
			for (ClientBlueprint each : ClientBlueprintServices.getClientBlueprints(200, new NullProgressMonitor()))
				ids.add(each.getPrimaryID());
			assertTrue(ids.toString(), ids.contains("rmb-200"));
			assertTrue(ClientBlueprintServices.getClientBlueprints(299, new NullProgressMonitor()).isEmpty());

			// Both properties are set to different ids. The CLIENTONLY lookup must end at rmb-200,
			// the value of the second property; rmb-299 has no snapshot.
			System.setProperty("pulse.blueprint.id", "rmb-299");
			System.setProperty("com.privavik.pulse.client.blueprint.id", "rmb-200");
			assertEquals("rmb-200", ClientBlueprintServices.getThisBlueprint(ClientBlueprintFreshness.CLIENTONLY, new NullProgressMonitor()).getPrimaryID());
			// Only the first server fetch fires an event; the local reads, the lookup by
			// represented id and the CLIENTONLY lookup fire none.
			assertEquals("[added rmb-200]", recorder.events.toString());
		} finally {
			// Clearing both properties matters for unknownBlueprint, which expects
			// getThisBlueprint to fail when neither property is set.
			System.clearProperty("pulse.blueprint.id");
			System.clearProperty("com.privavik.pulse.client.blueprint.id");
			ClientBlueprintServices.removeClientBlueprintListener(recorder);
		}
	}

	@Test
	public void unknownBlueprint() throws Exception {
		// An unknown id gives null locally, while the server fetch throws instead.
		assertNull(ClientBlueprintServices.getLocalBlueprint("rmb-299", new NullProgressMonitor()));
		try {
			ClientBlueprintServices.getBlueprint("rmb-299", ClientBlueprintFreshness.SERVERPREFERRED, new NullProgressMonitor());
			fail();
		} catch (CoreException e) {
			assertEquals("Unknown blueprint rmb-299", e.getStatus().getMessage());
			assertEquals("com.privavik.pulse2.client.common.provisioning", e.getStatus().getPlugin());
		}
		// A failed fetch leaves no latest snapshot behind for the unknown id.
		assertFalse(storage("rmb-299.latest.snapshot").exists());
		try {
			ClientBlueprintServices.getThisBlueprint(ClientBlueprintFreshness.CLIENTONLY, new NullProgressMonitor());
			fail("no blueprint id property is set");
		} catch (CoreException expected) {
		}
	}

	/**
	 * "rb-&lt;n&gt;" gets a timestamp suffix and the server's id represented; "rb-&lt;n&gt;-&lt;m&gt;" keeps the requested id as primary
	 * id with the server's id represented; the offline installer sends only "rb-&lt;n&gt;".
	 */
	@Test
	public void realmBlueprintIds() throws Exception {
		ServerFixture.write("blueprints/rb-250.xml", blueprint("rb-250", ""));
		ClientBlueprint timed = ClientBlueprintServices.getBlueprint("rb-250", ClientBlueprintFreshness.SERVERPREFERRED, new NullProgressMonitor());
		// The suffix is only checked to be digits, since it comes from the clock.
		assertTrue(timed.getPrimaryID(), timed.getPrimaryID().matches("rb-250-\\d+"));
		assertTrue(timed.getRepresentedIDs().contains("rb-250"));

		ServerFixture.write("blueprints/rb-251.xml", blueprint("rb-251", ""));
		ClientBlueprint cb = ClientBlueprintServices.getBlueprint("rb-251-3", ClientBlueprintFreshness.SERVERPREFERRED, new NullProgressMonitor());
		assertEquals("rb-251-3", cb.getPrimaryID());
		assertTrue(cb.getRepresentedIDs().contains("rb-251"));
		// The property scope is built from the server's id, so its number is 251 and not the
		// requested id's 3.
		assertEquals(251, ((RealmBlueprintScope) cb.getPropertyScope()).getRealmBlueprintId());

		ServerFixture.write("blueprints/rb-252.xml", blueprint("rb-252", ""));
		// Cleared in finally so that later fetches in the same run are not made as the offline
		// installer.
		System.setProperty("com.privavik.pulse.client.offline.installer.enabled", "true");
		try {
			cb = ClientBlueprintServices.getBlueprint("rb-252-7", ClientBlueprintFreshness.SERVERPREFERRED, new NullProgressMonitor());
		} finally {
			System.clearProperty("com.privavik.pulse.client.offline.installer.enabled");
		}
		assertEquals("rb-252-7", cb.getPrimaryID());
		assertTrue(cb.getRepresentedIDs().contains("rb-252"));
		// A local lookup by the server's "rb-252" reaches the blueprint kept under rb-252-7
		// through its represented ids.
		assertEquals("rb-252-7", ClientBlueprintServices.getLocalBlueprint("rb-252", new NullProgressMonitor()).getPrimaryID());

		// a registry entry kept under a represented "rb-" id moves to the primary id; others stay
		ServerFixture.write("blueprints/rmb-260.xml", blueprint("rmb-260", "<representedID id=\"rmb-261\"/>"));
		ClientBlueprint member = ClientBlueprintServices.getBlueprint("rmb-260", ClientBlueprintFreshness.SERVERPREFERRED, new NullProgressMonitor());
		// A member blueprint gets a RealmMemberBlueprintScope, and its toString is the primary id.
		assertEquals("rmb-260", member.getPropertyScope().toString());
		assertTrue(member.getPropertyScope() instanceof RealmMemberBlueprintScope);
		// Registry entries are written under the represented ids of both blueprints: rb-252 for cb
		// and rmb-261 for member.
		writeRegistry("rb-252", "rmb-261");
		// Loading cb's entry moves the rb-252 keys to rb-252-7, as the registry file checks below
		// show. The member's rmb-261 entry keeps its key.
		ClientBlueprintRegistryEntry entry = ClientBlueprintRegistry.loadEntryFor(cb);
		assertEquals("rb-252-7", entry.blueprintID);
		assertEquals(ClientBlueprintInstallState.NOT_INSTALLED, entry.installed);
		assertEquals(ClientBlueprintRegistry.UNINSTALLER_ONEINSTALL, entry.uninstallerType);
		assertEquals("rmb-261", ClientBlueprintRegistry.loadEntryFor(member).blueprintID);
		Properties registry = readRegistry();
		assertEquals("NOT_INSTALLED", registry.getProperty("rb-252-7.installed"));
		assertNull(registry.getProperty("rb-252.installed"));
		assertEquals("oneinstall", registry.getProperty("rb-252-7.uninstaller"));
		assertNull(registry.getProperty("rb-252.uninstaller"));
		assertEquals("NOT_INSTALLED", registry.getProperty("rmb-261.installed"));
	}

	/** The "rb-" profile search skips a matching profile without install folder, and takes an id without '-'. */
	@Test
	public void realmProfileSearch() throws Exception {
		// The profile carries the blueprint id property rb-253-1 and no install folder, so every
		// search below must return null.
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		registry.addProfile("lookup.rb-253-1", Collections.singletonMap("pulse.blueprintid", "rb-253-1"));
		try {
			// rb-253-7 names the same realm blueprint number 253 as the profile. Per this test's
			// comment, the search finds the profile but skips it because it has no install folder.
			assertNull(ClientBlueprintStorage.getProfile("rb-253-7", false, true));
			// An id without '-' must be accepted and give null rather than throw.
			assertNull(ClientBlueprintStorage.getProfile("rb253", false, true));
			// 2530 is a different realm blueprint number from 253, so it must not match the
			// profile.
			assertNull(ClientBlueprintStorage.getProfile("rb-2530-1-7", false, true));
		} finally {
			// The profile registry outlives the test, so the profile is removed even if an
			// assertion fails.
			registry.removeProfile("lookup.rb-253-1");
		}
	}

	/** A snapshot's lock file stays while another thread waits for it. */
	@Test
	public void heldLockStays() throws Exception {
		// The lock is taken on the test thread, so the waiter thread blocks in its own obtain
		// until held.release() runs.
		ClientBlueprintLock held = ClientBlueprintStorage.obtainLockRuntimeException("rmb-254");
		Thread waiter = new Thread(() -> ClientBlueprintStorage.obtainLockRuntimeException("rmb-254").release());
		try {
			waiter.start();
			// The 300 ms give the waiter time to start waiting; the lock file must still exist
			// while it waits.
			Thread.sleep(300);
			assertTrue(storage("rmb-254.latest.snapshot.lck").isFile());
		} finally {
			held.release();
		}
		// The join returns only after the waiter has obtained and released the lock, so no lock
		// stays held for later tests.
		waiter.join();
	}

	static Properties readRegistry() throws IOException {
		// A missing registry file gives empty properties rather than an error.
		Properties registry = new Properties();
		File file = storage("blueprint.registry");
		if (file.isFile()) {
			try (FileReader in = new FileReader(file)) {
				registry.load(in);
			}
		}
		return registry;
	}

	/** Marks the ids NOT_INSTALLED, with the oneinstall uninstaller, in the blueprint registry, as an older client left it. */
	private static void writeRegistry(String... ids) throws IOException {
		// Starts from the current registry, so entries already written by other tests are kept
		// when the file is rewritten.
		Properties registry = readRegistry();
		for (String id : ids) {
			registry.setProperty(id + ".installed", "NOT_INSTALLED");
			registry.setProperty(id + ".uninstaller", "oneinstall");
		}
		try (FileWriter out = new FileWriter(storage("blueprint.registry"))) {
			registry.store(out, null);
		}
	}
}
