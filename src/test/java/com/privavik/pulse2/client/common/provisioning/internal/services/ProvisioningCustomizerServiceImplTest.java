/*
 * Checks that the customizer service registered by this plugin collects the Customizer contributed
 * through the test bundle's plugin.xml. When rmb-199 is fetched, its branding title is replaced
 * while the server's description and the uncustomized branding are kept. The service must also
 * return the uninstall parameters of all customizers in a fixed order.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.ServerFixture;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizer;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizerService;
import com.privavik.pulse2.client.common.provisioning.customizer.ProvisioningCustomizationContext;
import com.privavik.pulse2.client.common.provisioning.customizer.ProvisioningCustomizationEvent;
import com.privavik.pulse2.client.common.provisioning.customizer.ProvisioningParameter;
import com.privavik.pulse2.client.common.provisioning.internal.Activator;
import com.privavik.pulse2.client.common.provisioning.internal.ProvisioningHostTest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class ProvisioningCustomizerServiceImplTest {

	/**
	 * Contributed by the test bundle (src/test/resources/plugin.xml). Acts on blueprint rmb-199
	 * only, so other tests' blueprints keep their branding.
	 */
	public static class Customizer implements IPulseProvisioningCustomizer {
		/**
		 * Adds a branding with only a title, so the test can show that the server's description
		 * survives alongside it.
		 */
		public void customizeBlueprint(ProvisioningCustomizationContext context) {
			if ("rmb-199".equals(context.getBlueprint().getPrimaryID())) {
				ClientBlueprintBranding branding = new ClientBlueprintBranding();
				branding.setTitle("Customized");
				context.addRequirement(branding);
			}
		}

		public void postProfileUpdate(ProvisioningCustomizationEvent context) {
		}

		public void postProfileInstall(ProvisioningCustomizationEvent context) {
		}

		public void postProfileUninstall(ProvisioningCustomizationEvent context) {
		}

		/**
		 * Set.of gives no iteration order, so the a-before-b order the test expects must come from
		 * the service's own sorting.
		 */
		public Set<ProvisioningParameter<Boolean>> getCustomUninstallBooleanParameters() {
			return Set.of(new ProvisioningParameter<Boolean>("rmb-199.b", "B", true, 2), new ProvisioningParameter<Boolean>("rmb-199.a", "A", false, 1));
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
	}

	@Test
	public void customizerFromAnotherBundleBrandsBlueprint() throws Exception {
		// Looks the service up through the shared host's OSGi framework rather than a static
		// accessor.
		BundleContext framework = ProvisioningHostTest.host().getFramework().getBundleContext();
		ServiceReference<IPulseProvisioningCustomizerService> reference = framework.getServiceReference(IPulseProvisioningCustomizerService.class);
		// The service must be registered by this plugin's own bundle.
		assertEquals(Activator.getDefault().getBundle(), reference.getBundle());
		assertEquals(Activator.PLUGIN_ID, Activator.getDefault().getBundle().getBundleContext().getBundle().getSymbolicName());
		IPulseProvisioningCustomizerService service = framework.getService(reference);
		List<Class<?>> types = new ArrayList<Class<?>>();
		for (IPulseProvisioningCustomizer customizer : service.getCustomizers())
			types.add(customizer.getClass());
		// The list of found types is the message, so a failure shows which customizers were
		// loaded.
		assertTrue(types.toString(), types.contains(Customizer.class));

		// BASE is marked unmodifiable, yet the customizer's branding still applies on top of it.
		ServerFixture.write("blueprints/rmb-199.xml", "<response id=\"rmb-199\" realmID=\"199\" revision=\"1\" compatibilityVersion=\"3.0.0\" unmodifiableScopes=\"BASE\">"
				+ "<scope name=\"BASE\" revision=\"1\"><requirement class=\"ClientBlueprintBranding\" title=\"Server title\" description=\"Server text\"/></scope></response>");
		ClientBlueprint cb = ClientBlueprintServices.getBlueprint("rmb-199", ClientBlueprintFreshness.SERVERPREFERRED, new NullProgressMonitor());
		assertNotNull(cb);
		// The customized title replaces the server title, the description still comes from the
		// server, and getUncustomizedBranding keeps the server's title.
		assertEquals("Customized", cb.getBranding().getTitle());
		assertEquals("Server text", cb.getBranding().getDescription());
		assertEquals("Server title", cb.getUncustomizedBranding().getTitle());
	}

	@Test
	public void uninstallParametersSortedByWeightThenId() {
		List<String> ids = new ArrayList<String>();
		// A fresh instance, not the registered service, still collects the Customizer's two
		// parameters.
		for (ProvisioningParameter<Boolean> parameter : new ProvisioningCustomizerServiceImpl().getAllUninstallParameters())
			ids.add(parameter.getParameterId());
		assertEquals(List.of("rmb-199.a", "rmb-199.b"), ids);
	}
}
