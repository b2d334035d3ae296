/*
 * Starts one ProvisioningHost for the whole JVM on a temporary folder and checks what it brings
 * up: the active bundle, filter creation, a p2 profile registry that writes to the configuration
 * directory, and the customizer service. Other test classes call host() so they all share this
 * single start.
 */
package com.privavik.pulse2.client.common.provisioning.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizerService;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Filter;

public class ProvisioningHostTest {

	/**
	 * Null until the first host() call; read and written only inside the synchronized host().
	 */
	private static ProvisioningHost host;

	/**
	 * The host shared by every test class of this JVM: started once on a temporary folder (the
	 * client paths can be set up only once), stopped when the JVM exits.
	 */
	public static synchronized ProvisioningHost host() throws Exception {
		// The synchronized check lets only the first caller start the host; later callers, from
		// any test class, get the same instance.
		if (host == null) {
			host = ProvisioningHost.start(Files.createTempDirectory("provisioning-host").toFile());
			// The host is stopped only when the JVM exits, since any test class may still use it;
			// a failure there can only be printed.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					host.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}));
		}
		return host;
	}

	@BeforeClass
	public static void start() throws Exception {
		host();
	}

	@Test
	public void bundleActive() {
		assertNotNull(Activator.getDefault());
		assertEquals(Bundle.ACTIVE, Activator.getDefault().getBundle().getState());
		// The filter needs both keys to match, so a map with only osgi.os set to win32 fails it.
		Filter filter = Activator.createFilter("(&(osgi.os=linux)(osgi.arch=x86_64))");
		assertTrue(filter.matches(Map.of("osgi.os", "linux", "osgi.arch", "x86_64")));
		assertFalse(filter.matches(Collections.singletonMap("osgi.os", "win32")));
	}

	@Test(expected = IllegalArgumentException.class)
	public void badFilter() {
		// A filter string cut off mid-expression must raise IllegalArgumentException.
		Activator.createFilter("(osgi.os=");
	}

	@Test
	public void profileRegistry() throws Exception {
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		// The added profile must be readable through a fresh service lookup and persisted as a
		// "host.test.profile" folder under the configuration directory's p2 profile registry.
		registry.addProfile("host.test", Collections.singletonMap("host.test.key", "value"));
		assertEquals("value", P2Provider.service(IProfileRegistry.class).getProfile("host.test").getProperty("host.test.key"));
		File profiles = new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "v2/org.eclipse.equinox.p2.engine/profileRegistry");
		assertTrue(new File(profiles, "host.test.profile").isDirectory());
	}

	@Test
	public void customizerService() {
		IPulseProvisioningCustomizerService service = P2Provider.service(IPulseProvisioningCustomizerService.class);
		assertNotNull(service);
		// The service is registered once the host runs, and its customizer list is never null.
		assertNotNull(service.getCustomizers());
	}
}
