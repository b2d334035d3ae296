/*
 * Checks that an anonymous account can be obtained from the fixture server and that the
 * client-side blueprints kept for user -1 are then moved to that account. It also checks that an
 * unreachable server makes getAnonymousUserID fail with a CoreException. The server is started
 * once for the class, and serverOutOfReach restores the server URL property afterwards so tests
 * that follow still reach the fixture.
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

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Anonymous login through the server's public key, and the move of client-only anonymous
 * blueprints to the new user.
 */
public class AnonymousServicesTest {

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
	}

	/**
	 * Primary ids of the blueprints stored on the client for userID.
	 */
	private static Set<String> ids(int userID) {
		Set<String> ids = new HashSet<String>();
		for (ClientBlueprint blueprint : ClientBlueprintServices.getClientBlueprints(userID, new NullProgressMonitor()))
			ids.add(blueprint.getPrimaryID());
		return ids;
	}

	@Test
	public void loginAndMigrate() throws Exception {
		// a blueprint kept for the anonymous user -1, who has no account yet
		ServerFixture.write("blueprints/rmb-550.xml", "<response id=\"rmb-550\" realmID=\"550\" revision=\"1\" compatibilityVersion=\"3.0.0\">"
				+ "<scope name=\"BASE\" revision=\"1\"><requirement class=\"ClientBlueprintBranding\" title=\"Anon\" description=\"d\" provider=\"p\"/></scope></response>");
		ClientBlueprintServices.getBlueprint("rmb-550", ClientBlueprintFreshness.SERVERPREFERRED, new NullProgressMonitor());
		assertTrue(ids(-1).contains("rmb-550"));

		// the password is encrypted with the server's key; the server stores the user and hands out credentials
		int id = AnonymousServices.getAnonymousUserID(new NullProgressMonitor());
		// A real account id is positive, unlike the -1 used before login.
		assertTrue(id > 0);
		// The fixture server stores each user as users/<id>.xml and marks this one as anonymous.
		assertTrue(ServerFixture.read("users/" + id + ".xml").contains("anonymous=\"true\""));
		// The session's credentials begin with the new user's id and a colon.
		assertTrue(String.valueOf(MaynstallActionServices.getInstance().getSession().get("_credentials")).startsWith(id + ":"));

		AnonymousServices.migrateClientOnlyAnonymousProfiles(id, new NullProgressMonitor());
		// Migration moves rmb-550 from -1 to the new user and rewrites the stored copy's user id
		// to match.
		assertTrue(ids(id).contains("rmb-550"));
		assertFalse(ids(-1).contains("rmb-550"));
		assertEquals(id, ClientBlueprintServices.getLocalBlueprint("rmb-550", new NullProgressMonitor()).getUserID());
	}

	@Test
	public void serverOutOfReach() throws Exception {
		int port;
		// Port 0 asks for a free port, and the socket closes at once, so nothing listens there and
		// connecting must fail.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("maynstall.server.url", "http://localhost:" + port + "/");
		try {
			AnonymousServices.getAnonymousUserID(new NullProgressMonitor());
			fail("no server, yet an anonymous id");
		} catch (CoreException expected) {
		} finally {
			// Restored in finally, since other tests in this JVM read the same system property to
			// find the fixture server.
			System.setProperty("maynstall.server.url", ServerFixture.url());
		}
	}
}
