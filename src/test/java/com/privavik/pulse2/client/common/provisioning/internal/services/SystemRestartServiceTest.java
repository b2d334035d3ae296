/*
 * Checks that on linux, restartSystem returns an ERROR status from this plugin whose message
 * mentions Windows.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse2.client.common.provisioning.internal.Activator;
import com.privavik.pulse2.client.common.provisioning.internal.ProvisioningHostTest;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.junit.Test;

public class SystemRestartServiceTest {

	@Test
	public void refusedOffWindows() throws Exception {
		// Starts the shared host so the Activator and its plugin id are available.
		ProvisioningHostTest.host();
		// Guards that the run is on linux, which the expected refusal relies on.
		assertEquals(Platform.OS_LINUX, Platform.getOS());
		IStatus status = SystemRestartService.restartSystem();
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals(Activator.PLUGIN_ID, status.getPlugin());
		assertTrue(status.getMessage(), status.getMessage().contains("Windows"));
	}
}
