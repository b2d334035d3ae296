/*
 * Puts the client version and a handshake ID into the Maynstall session; the ID lives in the
 * client properties, so it stays the same across runs.
 */
package com.privavik.pulse2.client.common.provisioning.internal;

import com.privavik.pulse2.client.common.PulseBuild;
import com.privavik.pulse2.client.common.PulseClientProperties;

import java.io.IOException;
import java.util.UUID;

import org.eclipse.maynstall.client.core.MaynstallActionServices;

public class InitializeMaynstallSession{

	public static void initialize() throws IOException {
		String version = PulseBuild.getVersion(new String[] { Activator.PLUGIN_ID }).toString();
		if( version != null )
			MaynstallActionServices.getInstance().getSession().put("pulse.version",version);
		// The version is already in the session by now, so an IOException from persisting a new ID
		// leaves the session with a version but no handshake.
		String id = setupUniqueHandshakeID();
		MaynstallActionServices.getInstance().getSession().put("_handshake",id);
	 }
	
	/**
	 * On a fresh install the key is missing, so a random UUID is generated, persisted and read
	 * back; later calls return that stored value unchanged.
	 */
	protected static String setupUniqueHandshakeID() throws IOException {
		if(PulseClientProperties.containsKey("pulse.handshake.id"))
			return PulseClientProperties.getProperty("pulse.handshake.id");
		PulseClientProperties.setProperty("pulse.handshake.id",generateHandshakeID());
		PulseClientProperties.persist();
		return PulseClientProperties.getProperty("pulse.handshake.id");
	}
	private static String generateHandshakeID(){
		return UUID.randomUUID().toString();
	}

}
