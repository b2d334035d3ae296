/*
 * Checks that starting the shared provisioning host puts the bundle's version and a handshake id
 * into the Maynstall session. It also checks that the id is saved both through
 * PulseClientProperties and in pulse2.properties under the common base directory. Finally it
 * checks that running initialize() again restores the same id rather than making a new one.
 */
package com.privavik.pulse2.client.common.provisioning.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.junit.Test;

public class InitializeMaynstallSessionTest {

	@Test
	public void versionAndHandshakeMadeOnceAndPersisted() throws Exception {
		ProvisioningHostTest.host(); // the host's start ran initialize()
		Map<String, Object> session = MaynstallActionServices.getInstance().getSession();
		assertEquals(Activator.getDefault().getBundle().getVersion().toString(), session.get("pulse.version"));
		assertNotEquals("0.0.0", session.get("pulse.version"));
		String id = (String) session.get("_handshake");
		assertNotNull(id);
		// UUID.fromString throws on any string not in UUID form, so this line works as an
		// assertion.
		UUID.fromString(id);
		assertEquals(id, PulseClientProperties.getProperty("pulse.handshake.id"));

		Properties stored = new Properties();
		try (InputStream in = new FileInputStream(new File(PulseClientPaths.getInstance().getCommonBaseDirectory(), "pulse2.properties"))) {
			stored.load(in);
		}
		assertEquals(id, stored.getProperty("pulse.handshake.id"));

		// Removing the id from the session forces initialize() to set it again; getting the same
		// value back shows it was taken from the stored property.
		session.remove("_handshake");
		InitializeMaynstallSession.initialize();
		assertEquals(id, session.get("_handshake"));
	}
}
