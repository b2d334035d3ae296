/*
 * Checks that, while the testing service is enabled, blueprints and catalogs placed in its memory
 * are returned by the normal ClientBlueprintServices and ClientCatalogServices calls. This holds
 * even with SERVERREQUIRED freshness for ids the server does not know. After the service is
 * disabled, the same id is no longer found.
 */
package com.privavik.pulse2.client.common.provisioning.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.ServerFixture;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogCategory;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogRoot;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.After;
import org.junit.Test;

public class TestingServiceTest {

	@After
	public void reset() {
		// Clears the testing memory after each test so testing blueprints and catalogs cannot leak
		// into other tests.
		TestingService.resetTestingContext();
	}

	/** Neither the server nor storage knows rmb-150 or realm 150: all comes from testing memory. */
	@Test
	public void testingBlueprintAndCatalogServed() throws Exception {
		ServerFixture.start();
		TestingService.setEnabled(true);
		TestingClientBlueprint bp = TestingService.newTestingBlueprint("rmb-150");
		ClientBlueprintBranding branding = new ClientBlueprintBranding();
		branding.setTitle("Testing");
		bp.addTestingRequirement(ClientBlueprintRequirementScope.BASE, branding);
		// persist takes null here and must still report an OK status.
		assertTrue(bp.persist(null).isOK());
		// Makes rmb-150 the current blueprint, so getThisBlueprint below returns it.
		TestingService.setThisBlueprint(bp);

		// SERVERREQUIRED still succeeds although the fixture server has no rmb-150, because the
		// enabled testing service answers first with the in-memory TestingClientBlueprint.
		ClientBlueprint found = ClientBlueprintServices.getBlueprint("rmb-150", ClientBlueprintFreshness.SERVERREQUIRED, new NullProgressMonitor());
		assertSame(TestingClientBlueprint.class, found.getClass());
		assertEquals("Testing", ((ClientBlueprintBranding) found.getRequirementsByScope(ClientBlueprintRequirementScope.BASE).first()).getTitle());
		assertEquals("rmb-150", ClientBlueprintServices.getThisBlueprint(ClientBlueprintFreshness.SERVERREQUIRED, new NullProgressMonitor()).getPrimaryID());

		// Builds a catalog tree for realm 150: one root, one category "1500" and one software
		// entry with catalog id 150.
		ClientCatalogRoot root = new ClientCatalogRoot(150, "Root", null, null);
		ClientCatalogCategory category = new ClientCatalogCategory("1500", "Category", null, root);
		root.addCategory(category);
		category.addSoftware(new ClientCatalogSoftware(150, "org.example.t150", "Software", null, null, null, null, null, 0, null, null, null, null));
		TestingService.addTestingCatalogRoot(root);
		// The same root is added twice, yet the catalog below holds one root, so a repeated root
		// does not add a duplicate.
		TestingService.addTestingCatalogRoot(root);
		ClientCatalog catalog = ClientCatalogServices.getCatalog(150);
		assertSame(TestingClientCatalog.class, catalog.getClass());
		assertEquals(1, catalog.getRoots().size());
		assertEquals("org.example.t150", catalog.getSoftwareByID(150).getSoftwareID());
		// An id the tree does not contain gives null rather than an error.
		assertNull(catalog.getSoftwareByID(151));

		TestingService.setEnabled(false);
		// Once the service is disabled, the local lookup finds nothing, which shows the persisted
		// testing blueprint was kept in testing memory and not written to storage.
		assertNull(ClientBlueprintServices.getLocalBlueprint("rmb-150", new NullProgressMonitor()));
	}
}
