/*
 * Checks ClientUserProperties from ClientUserPropertiesServices: lookup from the server's stored
 * properties, local edits that notify listeners and are written to a local file, and
 * syncWithServer, which sends the changes and replaces the local map with the reply.
 * lookupEditSync follows one user through this cycle. localCacheAndOffline shows local files
 * merged with the server, and lookup against a port where nothing listens. The server is started
 * first, and its data folder is kept for direct file changes.
 */
package com.privavik.pulse2.client.common.provisioning.user.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.provisioning.ServerFixture;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * User properties looked up from the server, edited locally and synced back.
 */
public class ClientUserPropertiesTest {

	/**
	 * The server's data folder, returned by ServerFixture.start; lookupEditSync deletes a stored
	 * file in it to show that no request goes out.
	 */
	private static File data;

	@BeforeClass
	public static void start() throws Exception {
		data = ServerFixture.start();
	}

	/**
	 * Local files live under the provisioning userProperties configuration folder, named by user
	 * id.
	 */
	private static File local(String name) {
		return new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "com.privavik.pulse2.client.common.provisioning/userProperties/" + name);
	}

	@Test
	public void lookupEditSync() throws Exception {
		ServerFixture.write("userProperties/500.xml", "<response><userProperties><property key=\"a\">1</property><property key=\"b\">2</property></userProperties></response>");
		// The later call with true returns this same instance, so one object is kept per user id
		// whatever the flag.
		ClientUserProperties properties = ClientUserPropertiesServices.getPropertiesForUser(500, false);
		assertEquals("[a, b]", properties.keySet().toString());
		assertEquals("1", properties.getProperty("a"));
		assertSame(properties, ClientUserPropertiesServices.getPropertiesForUser(500, true));
		assertTrue(local("500.server.userProps").isFile());

		List<ClientUserProperties> events = new ArrayList<ClientUserProperties>();
		// Each edit notifies once: three edits give three events, the sync adds a fourth, and none
		// come after the listener is removed.
		IClientUserPropertiesListener listener = events::add;
		properties.addListener(listener);
		properties.setProperty("c", "3");
		properties.setProperty("b", "22");
		properties.clearProperty("a");
		assertEquals(3, events.size());
		// Edits are written to <id>.userProps right away, apart from <id>.server.userProps written
		// at lookup.
		assertTrue(new String(Files.readAllBytes(local("500.userProps").toPath()), StandardCharsets.UTF_8).contains("key=\"c\""));

		// the server gets c added, b replaced and a removed, and its reply replaces the local map
		properties.syncWithServer();
		// The server applies removals before additions, so b's old value 2 and key a are gone.
		String stored = ServerFixture.read("userProperties/500.xml");
		assertTrue(stored, stored.contains("<property key=\"b\">22</property>") && stored.contains("<property key=\"c\">3</property>"));
		assertFalse(stored, stored.contains("key=\"a\"") || stored.contains(">2<"));
		assertEquals("[b, c]", properties.keySet().toString());
		// Replacing the local map with the server's reply fires exactly one event.
		assertEquals(4, events.size());

		// nothing changed since: nothing is sent, so the server losing its data is not seen
		new File(data, "userProperties/500.xml").delete();
		// b keeps 22 because the local map was not replaced by an empty reply.
		properties.syncWithServer();
		assertEquals("22", properties.getProperty("b"));

		properties.removeListener(listener);
		properties.setProperty("d", "4");
		assertEquals(4, events.size());
	}

	@Test
	public void localCacheAndOffline() throws Exception {
		// a local cache wins over the server; with sync it sends what the server lacks
		ServerFixture.write("userProperties/501.xml", "<response><userProperties><property key=\"y\">2</property></userProperties></response>");
		local("501.userProps").getParentFile().mkdirs();
		Files.write(local("501.userProps").toPath(), "<userProperties><property key=\"x\">1</property></userProperties>".getBytes(StandardCharsets.UTF_8));
		// x comes from the local file and y from the server, and the keys come back sorted.
		assertEquals("[x, y]", ClientUserPropertiesServices.getPropertiesForUser(501, true).keySet().toString());

		// the server out of reach: an empty set, and later every local key is sent as an addition
		ServerFixture.write("userProperties/502.xml", "<response><userProperties><property key=\"z\">9</property></userProperties></response>");
		ClientUserProperties properties;
		int port;
		// Port 0 takes a free port, and the socket closes at once, so nothing listens on that port
		// when the lookup runs.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The client is pointed there for this one lookup, and finally restores the fixture URL so
		// later calls reach the server.
		System.setProperty("maynstall.server.url", "http://localhost:" + port + "/");
		try {
			properties = ClientUserPropertiesServices.getPropertiesForUser(502, false);
		} finally {
			System.setProperty("maynstall.server.url", ServerFixture.url());
		}
		assertTrue(properties.keySet().isEmpty());
		properties.setProperty("k", "v");
		// k is sent as an addition, and the server's reply merges it with its stored z.
		properties.syncWithServer();
		assertEquals("[k, z]", properties.keySet().toString());
	}
}
