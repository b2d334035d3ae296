/*
 * Regression checks that each pin one behaviour: realm blueprint lookup by the requested id, the
 * testing-mode catalog, sync of blueprints below compatibility 3, per-unit properties of cached
 * resolve responses, update site flags across persistence, and the registry entry in a support
 * bundle. Most blueprints come from fromServer, which writes a minimal server reply into the
 * shared server's data folder and fetches it with SERVERPREFERRED. Ids are distinct per test
 * (rmb-700 to rmb-702, rb-700-1), because the server data and local storage are shared by every
 * test class in the JVM.
 */
package com.privavik.pulse2.client.common.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite.ClientBlueprintUpdateSiteFlag;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogRoot;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffEntry;
import com.privavik.pulse2.client.common.provisioning.internal.TestingService;
import com.privavik.pulse2.client.common.provisioning.internal.legacy.LegacyResolveResponse;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;
import com.privavik.pulse2.client.common.provisioning.support.SupportBundleBuilder;
import com.privavik.pulse2.client.common.provisioning.support.SupportBundleBuilder.SupportBundleGranularity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One check each of blueprint lookup, testing catalog, sync, legacy units, update sites and support bundles.
 */
public class RegressionTest {

	@BeforeClass
	public static void start() throws Exception {
		// Starts the shared server only on the first call, so every class can call this safely in
		// any order.
		ServerFixture.start();
	}

	/**
	 * Realm 700, BASE unmodifiable, a branding title T and the given compatibility version;
	 * writing the same id twice would overwrite the earlier reply.
	 */
	private static ClientBlueprint fromServer(String id, String compatibility) throws Exception {
		ServerFixture.write("blueprints/" + id + ".xml", "<response id=\"" + id + "\" realmID=\"700\" userID=\"700\" revision=\"1\" compatibilityVersion=\""
				+ compatibility + "\" unmodifiableScopes=\"BASE\"><scope name=\"BASE\" revision=\"1\"><requirement class=\"ClientBlueprintBranding\" title=\"T\"/></scope></response>");
		return ClientBlueprintServices.getBlueprint(id, ClientBlueprintFreshness.SERVERPREFERRED, new NullProgressMonitor());
	}

	/**
	 * Returns the first PERSONAL requirement of the given type in the scope's iteration order, or
	 * null if there is none.
	 */
	private static <T> T find(ClientBlueprint cb, Class<T> type) {
		for (ClientBlueprintRequirement r : cb.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL))
			if (type.isInstance(r))
				return type.cast(r);
		return null;
	}

	/** Without the offline installer a realm blueprint keeps the id it was asked for. */
	@Test
	public void realmBlueprintLookupKeepsRequestedID() throws Exception {
		// The file is named rb-700-1 but its response says id rb-700, which is why the assertions
		// below test which id survives.
		ServerFixture.write("blueprints/rb-700-1.xml", "<response id=\"rb-700\" realmID=\"700\" revision=\"1\"><scope name=\"BASE\" revision=\"1\"/></response>");
		ClientBlueprint cb = ClientBlueprintServices.getBlueprint("rb-700-1", ClientBlueprintFreshness.SERVERPREFERRED, new NullProgressMonitor());
		assertEquals("rb-700-1", cb.getPrimaryID());
		// The snapshot in local storage is also named after the requested id, with a
		// .latest.snapshot suffix.
		assertTrue(new File(ClientBlueprintStorage.getStorageDirectory(), "rb-700-1.latest.snapshot").isFile());
	}

	/** Testing mode's catalog sorts and folds its roots like a stored catalog. */
	@Test
	public void testingCatalogRoots() throws Exception {
		// The finally block resets the testing context, so later tests do not run in testing mode
		// even if an assertion fails.
		try {
			TestingService.setEnabled(true);
			TestingService.addTestingCatalogRoot(new ClientCatalogRoot(702, "b", null, null));
			TestingService.addTestingCatalogRoot(new ClientCatalogRoot(701, "A", null, null));
			// 702 is added twice and 701 only after it. The expected ids 701, 702 show that the
			// duplicate is folded and that the order is not insertion order.
			TestingService.addTestingCatalogRoot(new ClientCatalogRoot(702, "b", null, null));
			ClientCatalog catalog = ClientCatalogServices.getCatalog(700);
			List<Integer> ids = new ArrayList<Integer>();
			for (ClientCatalogRoot root : catalog.getRoots())
				ids.add(root.getID());
			assertEquals(List.of(701, 702), ids);
			// An id unknown to the catalog gives null rather than an exception.
			assertNull(catalog.getSoftwareByID(799));
		} finally {
			TestingService.resetTestingContext();
		}
	}

	/** Below compatibility 3 only V25 requirements are queued and sent to the server. */
	@Test
	public void preV3SyncLeavesOutV30Requirements() throws Exception {
		// Compatibility 2.5.0 is below 3, which decides which requirement kinds may be queued and
		// sent.
		ClientBlueprint cb = fromServer("rmb-700", "2.5.0");
		ClientBlueprintRequiredCapability cap = new ClientBlueprintRequiredCapability();
		cap.setName("org.example.regression");
		cap.setNamespace("org.eclipse.equinox.p2.iu");
		cap.setOmniRange(VersionRange.emptyRange);
		cb.addRequirement(ClientBlueprintRequirementScope.PERSONAL, cap);
		// The group requirement is expected to be left out of the queue and the stored XML, while
		// the capability is kept.
		ClientBlueprintSharedWithGroup group = new ClientBlueprintSharedWithGroup();
		group.setGroupID(700);
		cb.addRequirement(ClientBlueprintRequirementScope.PERSONAL, group);
		Set<ClientBlueprintDiffEntry> queued = cb.getQueuedChanges().getDifferencesForScope(ClientBlueprintRequirementScope.PERSONAL);
		assertEquals(1, queued.size());
		assertEquals(cap, queued.iterator().next().getRequirement());
		cb.persist(new NullProgressMonitor());
		// persist sends the queued change, so the server's data file for rmb-700 shows what was
		// actually sent.
		String stored = ServerFixture.read("blueprints/rmb-700.xml");
		assertTrue(stored.contains("org.example.regression"));
		assertFalse(stored.contains("ClientBlueprintSharedWithGroup"));
	}

	/** Each unit of a cached resolve response gets its own properties. */
	@Test
	public void legacyUnitProperties() throws Exception {
		// Both units use the same property name k with different values, so a property shared
		// between units would show up as two equal values.
		String xml = "<response blueprint_id=\"rb-701\" version=\"1\" requiredpulseversion=\"0.0.0\"><product id=\"p\"/>"
				+ "<iu name=\"a\" version=\"1.0.0\"><prop name=\"k\">A</prop></iu><iu name=\"b\" version=\"1.0.0\"><prop name=\"k\">B</prop></iu></response>";
		IInstallableUnit[] ius = LegacyResolveResponse.fromCachedXML(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement()).getInstallableUnits();
		// Units are expected in document order: a first, then b.
		assertEquals("A", ius[0].getProperty("k"));
		assertEquals("B", ius[1].getProperty("k"));
	}

	/** An added update site keeps its flag, in memory and once stored. */
	@Test
	public void addedUpdateSiteKeepsFlag() throws Exception {
		ClientBlueprint cb = fromServer("rmb-701", "3.0.0");
		ClientBlueprintUpdateSite site = new ClientBlueprintUpdateSite();
		site.setAlias("regression");
		site.setUpdateSiteURI(new URI("https://example.org/regression"));
		// The flag is set before the site is added, and the test expects it to be carried into the
		// stored requirement.
		site.setFlag(ClientBlueprintUpdateSiteFlag.NEEDS_MIGRATION_TO_REALM_SOFTWARE);
		cb.addRequirement(ClientBlueprintRequirementScope.PERSONAL, site);
		assertEquals(ClientBlueprintUpdateSiteFlag.NEEDS_MIGRATION_TO_REALM_SOFTWARE, find(cb, ClientBlueprintUpdateSite.class).getFlag());
		cb.persist(new NullProgressMonitor());
		// Reading the local copy after persist checks that the flag survives storage, not only
		// memory.
		ClientBlueprint local = ClientBlueprintServices.getLocalBlueprint("rmb-701", new NullProgressMonitor());
		assertEquals(ClientBlueprintUpdateSiteFlag.NEEDS_MIGRATION_TO_REALM_SOFTWARE, find(local, ClientBlueprintUpdateSite.class).getFlag());
	}

	/** The support bundle holds the blueprint registry. */
	@Test
	public void supportBundleHoldsRegistry() throws Exception {
		ClientBlueprint cb = fromServer("rmb-702", "3.0.0");
		// The registry is still expected to name rmb-702 after uninstall.
		ClientBlueprintServices.uninstall(cb);
		SupportBundleBuilder builder = new SupportBundleBuilder(cb, SupportBundleGranularity.LOW, null);
		// generate writes the bundle into a fresh temporary directory; getTargetFile then names
		// the zip it made.
		builder.generate(Files.createTempDirectory("regression-support").toFile(), "regression-", 0, new NullProgressMonitor());
		try (ZipFile zip = new ZipFile(builder.getTargetFile())) {
			assertNotNull(zip.getEntry("metadata/blueprint.registry"));
			// The entry must exist and its UTF-8 text must mention the blueprint id.
			assertTrue(new String(zip.getInputStream(zip.getEntry("metadata/blueprint.registry")).readAllBytes(), StandardCharsets.UTF_8).contains("rmb-702"));
		}
	}
}
