/*
 * Checks how a blueprint's local edits and the server's changes are synced. Each test fetches a
 * blueprint, edits it or changes the server's reply file, and then checks the result with persist
 * or with another fetch under a given freshness. It checks the stored snapshots, the registry, the
 * audit log and the queued changes. The blueprints share the server and storage started by
 * ServerFixture, so each test uses its own ids.
 */
package com.privavik.pulse2.client.common.provisioning;

import static com.privavik.pulse2.client.common.provisioning.ClientBlueprintLookupTest.blueprint;
import static com.privavik.pulse2.client.common.provisioning.ClientBlueprintLookupTest.storage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Syncing a blueprint with the server.
 */
public class ClientBlueprintSyncTest {

	@BeforeClass
	public static void start() throws Exception {
		// Started once for the class; the ids used here (rmb-210 to rmb-241) do not clash with
		// those of the lookup tests.
		ServerFixture.start();
	}

	private static ClientBlueprint get(String id, ClientBlueprintFreshness freshness) throws CoreException {
		return ClientBlueprintServices.getBlueprint(id, freshness, new NullProgressMonitor());
	}

	private static ClientBlueprintRequiredSoftware software(int id) {
		// Builds a requirement equal in id and range to the SHARED entry of blueprint(), so
		// software(101) can remove that entry by value.
		ClientBlueprintRequiredSoftware software = new ClientBlueprintRequiredSoftware();
		software.setCatalogSoftwareID(id);
		software.setOmniRange(new VersionRange("[1.0.0,2.0.0)"));
		return software;
	}

	@Test
	public void localEditsSent() throws Exception {
		ServerFixture.write("blueprints/rmb-210.xml", blueprint("rmb-210", ""));
		ClientBlueprint cb = get("rmb-210", ClientBlueprintFreshness.SERVERPREFERRED);
		cb.addRequirement(ClientBlueprintRequirementScope.PERSONAL, software(102));
		// This returns true for a newly built object, so removal goes by the requirement's value
		// and not by identity.
		assertTrue(cb.removeRequirement(ClientBlueprintRequirementScope.SHARED, software(101)));
		// persist sends the queued edits to the server, whose stored reply then has 102 and not
		// 101.
		assertTrue(cb.persist(new NullProgressMonitor()).isOK());

		String stored = ServerFixture.read("blueprints/rmb-210.xml");
		assertTrue(stored, stored.contains("catalogSoftwareID=\"102\""));
		assertFalse(stored, stored.contains("catalogSoftwareID=\"101\""));
		// the scope revisions the server raised are stored, and the server copy matches the latest
		ClientBlueprint local = ClientBlueprintServices.getLocalBlueprint("rmb-210", new NullProgressMonitor());
		// The server raised SHARED from revision 1 to 2 and gave the new PERSONAL scope revision
		// 1; the local copy stores both.
		assertEquals(2, local.getServerRevisionForScope(ClientBlueprintRequirementScope.SHARED));
		assertEquals(1, local.getServerRevisionForScope(ClientBlueprintRequirementScope.PERSONAL));
		assertFalse(local.hasQueuedChanges());
		assertFalse(local.getQueuedChanges().hasDifferences());
		assertTrue(local.getRequirementsByScope(ClientBlueprintRequirementScope.SHARED).isEmpty());
	}

	/**
	 * A server that answers update="false" leaves the snapshot as it is; offline edits stay queued;
	 * REVERTTOSERVER takes the server's state and drops them.
	 */
	@Test
	public void noUpdateOfflineAndRevert() throws Exception {
		ServerFixture.write("blueprints/rmb-230.xml", blueprint("rmb-230", ""));
		get("rmb-230", ClientBlueprintFreshness.SERVERPREFERRED);
		// same scope revisions: the server answers update="false" with its catalog uid only
		ServerFixture.write("blueprints/rmb-230.xml", blueprint("rmb-230", "").replace("Team", "Renamed").replace("cataloguid=\"4\"", "cataloguid=\"9\""));
		// The scope revisions are unchanged, so the renamed title is not taken, but the new
		// catalog uid 9 is.
		ClientBlueprint cb = get("rmb-230", ClientBlueprintFreshness.SERVERPREFERRED);
		assertEquals("Team", ClientBlueprintServices.getUncustomizedBlueprintBranding(cb).getTitle());
		assertEquals(9, cb.getCatalogUID());
		// The local revision stays 1 when the server sends no update.
		assertEquals(1, cb.getRevision());

		String url = System.getProperty("maynstall.server.url");
		// Port 0 picks a free port, and the socket closes when the try ends, so nothing listens at
		// the URL and every request fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("maynstall.server.url", "http://localhost:" + closed.getLocalPort() + "/");
		}
		try {
			cb.addRequirement(ClientBlueprintRequirementScope.PERSONAL, software(103));
			// An unreachable server gives a WARNING and not an ERROR: the edit stays queued and
			// the local revision goes from 1 to 2.
			assertEquals(IStatus.WARNING, cb.persist(new NullProgressMonitor()).getSeverity());
			assertTrue(cb.hasQueuedChanges());
			assertEquals(2, cb.getRevision());
			// SERVERPREFERRED falls back to the local copy and reports the failure, while
			// SERVERREQUIRED throws.
			assertNotNull(get("rmb-230", ClientBlueprintFreshness.SERVERPREFERRED).hadSyncFailure());
			try {
				get("rmb-230", ClientBlueprintFreshness.SERVERREQUIRED);
				fail();
			} catch (CoreException expected) {
			}
		} finally {
			// The real URL is restored before REVERTTOSERVER, which needs the server.
			System.setProperty("maynstall.server.url", url);
		}

		// Reverting drops the queued edit for software 103, takes the renamed title and raises the
		// local revision to 3; the server never gets 103.
		cb = get("rmb-230", ClientBlueprintFreshness.REVERTTOSERVER);
		assertTrue(cb.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL).isEmpty());
		assertEquals("Renamed", ClientBlueprintServices.getUncustomizedBlueprintBranding(cb).getTitle());
		assertEquals(3, cb.getRevision());
		assertFalse(ServerFixture.read("blueprints/rmb-230.xml").contains("catalogSoftwareID=\"103\""));
	}

	@Test
	public void primaryIdChange() throws Exception {
		ServerFixture.write("blueprints/rmb-220.xml", blueprint("rmb-220", ""));
		ClientBlueprint cb = get("rmb-220", ClientBlueprintFreshness.SERVERPREFERRED);
		assertFalse(cb.isInstalled()); // enters the blueprint in the registry and starts its audit log
		File logs = PulseClientPaths.getInstance().getLogsDirectory();
		assertTrue(new File(logs, "audit-rmb-220.log").isFile());

		// the server now knows it as rmb-221, with a new BASE requirement
		ServerFixture.write("blueprints/rmb-220.xml", blueprint("rmb-221", "").replace("revision=\"2\"", "revision=\"3\"")
				.replaceFirst("</scope>", "<requirement class=\"ClientBlueprintRequiredSoftware\" catalogSoftwareID=\"104\" range=\"0.0.0\"/></scope>"));
		// The new reply is kept in the same rmb-220.xml file, but names rmb-221 and raises BASE
		// from revision 2 to 3, so the client takes it as an update.
		ClientBlueprintLookupTest.Recorder recorder = new ClientBlueprintLookupTest.Recorder();
		ClientBlueprintServices.addClientBlueprintListener(recorder);
		try {
			cb = get("rmb-220", ClientBlueprintFreshness.SERVERPREFERRED);
		} finally {
			ClientBlueprintServices.removeClientBlueprintListener(recorder);
		}
		// The local revision goes from 1 to 2, and exactly one ID-updated event is fired with the
		// old id rmb-220.
		assertEquals("rmb-221", cb.getPrimaryID());
		assertEquals(2, cb.getRevision());
		assertEquals("[rmb-220 -> rmb-221]", recorder.events.toString());
		// Both snapshots move to the new id and the old latest snapshot is gone, yet a lookup by
		// the old id still reaches rmb-221.
		assertTrue(storage("rmb-221.latest.snapshot").isFile());
		assertTrue(storage("rmb-221.server.snapshot").isFile());
		assertFalse(storage("rmb-220.latest.snapshot").exists());
		assertEquals("rmb-221", ClientBlueprintServices.getLocalBlueprint("rmb-220", new NullProgressMonitor()).getPrimaryID());

		Properties registry = ClientBlueprintLookupTest.readRegistry();
		// The registry entry and the audit log also move to the new id; the log keeps its opening
		// line with the old id and records the change.
		assertEquals("NOT_INSTALLED", registry.getProperty("rmb-221.installed"));
		assertNull(registry.getProperty("rmb-220.installed"));
		assertFalse(new File(logs, "audit-rmb-220.log").exists());
		String log = new String(Files.readAllBytes(new File(logs, "audit-rmb-221.log").toPath()));
		assertTrue(log, log.contains("Beginning audit log for blueprint rmb-220"));
		assertTrue(log, log.contains("Received blueprint ID change: [was=rmb-220; now=rmb-221]"));
	}

	/** A reply under a new id that cannot be stored fails the persist that sent the queued edits. */
	@Test
	public void primaryIdChangeNotStored() throws Exception {
		ServerFixture.write("blueprints/rmb-240.xml", blueprint("rmb-240", ""));
		ClientBlueprint cb = get("rmb-240", ClientBlueprintFreshness.SERVERPREFERRED);
		cb.addRequirement(ClientBlueprintRequirementScope.PERSONAL, software(105));
		// While ServerFixture.offline runs the persist, it gives a WARNING as in
		// noUpdateOfflineAndRevert, so the edit for 105 stays queued.
		ServerFixture.offline(() -> assertEquals(IStatus.WARNING, cb.persist(new NullProgressMonitor()).getSeverity()));
		ServerFixture.write("blueprints/rmb-240.xml", blueprint("rmb-241", "").replace("revision=\"2\"", "revision=\"3\""));
		// A folder at the path of the new id's snapshot file keeps the reply under rmb-241 from
		// being written.
		assertTrue(storage("rmb-241.server.snapshot.new").mkdir());
		// The persist sends the queued edit, gets the reply under rmb-241, cannot store it, and
		// returns ERROR rather than the WARNING of an unreachable server.
		assertEquals(IStatus.ERROR, cb.persist(new NullProgressMonitor()).getSeverity());
	}
}
