/*
 * Checks ClientCatalogServices, which fetches a realm's catalog, keeps it in an in-memory map and
 * writes a cache.xml and control.xml per realm. The tests age the in-memory entry through
 * reflection and rewrite control.xml with an older last_refresh. In this way they steer each
 * lookup to the memory entry, the disk cache or a new server fetch. Catalog software is also built
 * from values and written back with toXML.
 */
package com.privavik.pulse2.client.common.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogCategory;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogRoot;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The catalog of a realm, fetched from the stand-in server and cached in memory and on disk.
 */
public class ClientCatalogServicesTest {

	@BeforeClass
	public static void start() throws Exception {
		// Each test uses its own realm number (500 to 509), so the shared cache map and the
		// per-realm folders do not clash.
		ServerFixture.start();
	}

	/** A catalog reply: one public site, root "Tools" with category 10, and the given software. */
	private static String catalog(int uid, String software) {
		// The root references icon 1 by icon_id; fetchAndRead expects its image to be 3 bytes. The
		// software text goes after the root and is not placed in a category unless it lists one.
		return "<response uid=\"" + uid + "\" compatibilityVersion=\"3.0.0\"><icons><icon id=\"1\">AAEC</icon></icons><catalog>"
				+ "<updatesite id=\"https://example.org/catalog\" title=\"Catalog site\"/>"
				+ "<catalog_root id=\"1\" name=\"Tools\" icon_id=\"1\"><category id=\"10\" title=\"Editors\"/></catalog_root>"
				+ software + "</catalog></response>";
	}

	private static String software(int id, String softwareID, String children) {
		// The title is set to the software id, so the title needs no separate argument.
		return "<realmsoftware id=\"" + id + "\" software_id=\"" + softwareID + "\" title=\"" + softwareID + "\">" + children + "</realmsoftware>";
	}

	private static File folder(int realm) {
		// Each realm has its own folder, holding cache.xml with the last reply and control.xml
		// with the last refresh time in ms.
		return new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "com.privavik.pulse2.client.common.provisioning/catalog/" + realm);
	}

	/** Moves the in-memory entry of the realm back in time by ms. */
	private static void ageMemory(int realm, long ms) throws Exception {
		// Reads the private static map "cache" by reflection; the realm is boxed as the key, so it
		// must already have been fetched or entry is null.
		Field cache = ClientCatalogServices.class.getDeclaredField("cache");
		cache.setAccessible(true);
		Object entry = ((Map<?, ?>) cache.get(null)).get(realm);
		Field when = entry.getClass().getDeclaredField("when");
		when.setAccessible(true);
		// Subtracting ms from the entry's "when" time makes it look that much older without
		// waiting.
		when.setLong(entry, when.getLong(entry) - ms);
	}

	/** Writes the control file as if the last refresh was ms ago. */
	private static void ageControl(int realm, long ms) throws Exception {
		// The file is overwritten, so only the new last_refresh value counts.
		String control = "<refresh_control last_refresh=\"" + (System.currentTimeMillis() - ms) + "\"/>";
		Files.write(new File(folder(realm), "control.xml").toPath(), control.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void fetchAndRead() throws Exception {
		// Software 500 is listed in category 10, with one required capability, one optional
		// capability, an update site and a property. Software 501 lists no category and implies
		// 500's software id.
		ServerFixture.write("catalogs/500.xml", catalog(1, software(500, "org.catalog.a", "<categories id=\"10\"/>"
				+ "<required_cap namespace=\"org.eclipse.equinox.p2.iu\" name=\"org.catalog.a.feature.group\" range=\"[1.0.0,2.0.0)\"/>"
				+ "<required_cap namespace=\"org.eclipse.equinox.p2.iu\" name=\"org.catalog.opt\" range=\"0.0.0\" optional=\"true\"/>"
				+ "<updatesite>https://example.org/a</updatesite><property key=\"homepage\">https://example.org</property>")
				+ software(501, "org.catalog.b", "<impliedsoftware id=\"org.catalog.a\"/>")));
		ClientCatalog catalog = ClientCatalogServices.getCatalog(500);
		assertEquals(1, catalog.getUID());
		assertTrue(new File(folder(500), "cache.xml").isFile());
		assertTrue(new File(folder(500), "control.xml").isFile());

		ClientCatalogRoot root = catalog.getRoots().first();
		assertEquals("Tools", root.getTitle());
		assertEquals(3, root.getImage().length);
		ClientCatalogCategory category = root.getCategories().first();
		assertEquals("Editors", category.getTitle());
		ClientCatalogSoftware a = category.getSoftware().first();
		// The same object is reached through its category and by id, so the catalog keeps one
		// entry per software.
		assertSame(a, catalog.getSoftwareByID(500));
		assertTrue(a.isPublic());
		// The first required capability is the non-optional one; the optional one is reached with
		// getOptionalCapability.
		assertEquals("org.catalog.a.feature.group", a.getRequiredCapabilities().iterator().next().getName());
		assertNotNull(a.getOptionalCapability("org.eclipse.equinox.p2.iu", "org.catalog.opt"));
		assertEquals("[https://example.org/a]", a.getUpdateSiteURIs().toString());
		assertEquals("https://example.org", a.getProperty("homepage"));

		// software no category lists is still found, not public, with its implied software
		ClientCatalogSoftware b = catalog.getSoftwareBySoftwareID("org.catalog.b");
		assertFalse(b.isPublic());
		assertEquals("org.catalog.a", b.getImpliedSoftware().iterator().next().getId());
		assertEquals("https://example.org/catalog", catalog.getPublicSites().first().getURI().toString());
		assertEquals("Catalog site", catalog.getPublicSites().first().getName());
		assertNull(catalog.getSoftwareByID(599));
	}

	@Test
	public void freshness() throws Exception {
		ServerFixture.write("catalogs/502.xml", catalog(1, software(520, "org.catalog.old", "")));
		ClientCatalog first = ClientCatalogServices.getCatalog(502);

		// within ten minutes the same instance is served, though the server has a newer catalog
		ServerFixture.write("catalogs/502.xml", catalog(2, software(521, "org.catalog.new", "")));
		// 595000 ms is 5 s short of ten minutes, so memory still counts as fresh and the newer uid
		// on the server is not fetched.
		ageMemory(502, 595000);
		assertSame(first, ClientCatalogServices.getCatalog(502));
		// A refresh is reported only for a uid newer than the cached 1.
		assertTrue(ClientCatalogServices.willRefreshCatalogContents(502, 2));
		assertFalse(ClientCatalogServices.willRefreshCatalogContents(502, 1));

		// expired in memory, but the control file is fresh: rebuilt from the disk cache only
		ageMemory(502, 5000);
		ClientCatalog second = ClientCatalogServices.getCatalog(502);
		assertNotSame(first, second);
		assertNull(second.getSoftwareByID(521, false));

		// a control file an hour old makes the next expired lookup ask the server
		ageControl(502, 3600000);
		// With both the entry and control.xml older than their limits, the lookup asks the server
		// and gets uid 2, which has 521 and no 520.
		ageMemory(502, 600000);
		assertTrue(ClientCatalogServices.willRefreshCatalogContents(502, 1));
		ClientCatalog third = ClientCatalogServices.getCatalog(502);
		assertEquals(2, third.getUID());
		assertNotNull(third.getSoftwareByID(521, false));
		assertNull(third.getSoftwareByID(520, false));

		// realm 0 is refused, realm -1 gets an empty catalog that is never cached
		try {
			ClientCatalogServices.getCatalog(0);
			fail("realm 0 accepted");
		} catch (CoreException expected) {
		}
		// Realm 0 reports no refresh even for uid 5, while getCatalog throws for it.
		assertFalse(ClientCatalogServices.willRefreshCatalogContents(0, 5));
		assertTrue(ClientCatalogServices.getCatalog(-1).getRoots().isEmpty());
		// Each call for realm -1 builds a new empty catalog, since nothing is cached for it.
		assertNotSame(ClientCatalogServices.getCatalog(-1), ClientCatalogServices.getCatalog(-1));
	}

	@Test
	public void latestCatalogReply() throws Exception {
		ServerFixture.write("catalogs/503.xml", catalog(4, software(530, "org.catalog.kept", "")));
		ClientCatalogServices.getCatalog(503);
		String cache = new String(Files.readAllBytes(new File(folder(503), "cache.xml").toPath()), StandardCharsets.UTF_8);

		// same uid on the server: it answers "You already have the latest catalog" and the cache stays
		ServerFixture.write("catalogs/503.xml", catalog(4, software(531, "org.catalog.same.uid", "")));
		ageControl(503, 3600000);
		ageMemory(503, 600000);
		ClientCatalog catalog = ClientCatalogServices.getCatalog(503);
		assertNotNull(catalog.getSoftwareByID(530, false));
		assertNull(catalog.getSoftwareByID(531, false));
		// cache.xml is byte for byte what it was, so the "latest" answer leaves the disk cache
		// alone.
		assertEquals(cache, new String(Files.readAllBytes(new File(folder(503), "cache.xml").toPath()), StandardCharsets.UTF_8));

		// a realm the server does not know and nothing cached: the error reaches the caller
		try {
			// Realm 509 has no reply file and no cache, so the error is thrown, not an empty
			// catalog returned.
			ClientCatalogServices.getCatalog(509);
			fail("no catalog, yet no error");
		} catch (CoreException expected) {
		}
	}

	@Test
	public void refreshRewritesControlFile() throws Exception {
		ServerFixture.write("catalogs/504.xml", catalog(1, ""));
		ClientCatalogServices.getCatalog(504);
		ageControl(504, 3600000);
		ageMemory(504, 600000);
		// This lookup asks the server and writes a new last_refresh. So the next expired memory
		// entry is rebuilt from disk, and no refresh is reported for uid 1.
		ClientCatalogServices.getCatalog(504);
		ageMemory(504, 600000);
		assertFalse(ClientCatalogServices.willRefreshCatalogContents(504, 1));
	}

	@Test
	public void catalogForBlueprint() throws Exception {
		// The catalog cached for realm 505 has uid 1 and no software 550.
		ServerFixture.write("catalogs/505.xml", catalog(1, ""));
		ClientCatalog old = ClientCatalogServices.getCatalog(505);
		assertNull(old.getSoftwareByID(550, false));

		// the blueprint names catalog 2, newer than the one cached: it is refreshed at once
		ServerFixture.write("catalogs/505.xml", catalog(2, software(550, "org.catalog.bp", "<categories id=\"10\"/>")));
		// The reply has no cataloguid attribute, yet the blueprint reports 2, the uid of the
		// realm's catalog on the server.
		ServerFixture.write("blueprints/rmb-505.xml", "<response id=\"rmb-505\" realmID=\"505\" userID=\"505\" revision=\"1\" compatibilityVersion=\"3.0.0\">"
				+ "<scope name=\"BASE\" revision=\"1\"><requirement class=\"ClientBlueprintBranding\" title=\"Catalog\" description=\"d\" provider=\"p\"/></scope></response>");
		ClientBlueprint blueprint = ClientBlueprintServices.getBlueprint("rmb-505", ClientBlueprintFreshness.SERVERPREFERRED, new NullProgressMonitor());
		assertEquals(2, blueprint.getCatalogUID());
		// 2 is newer than the cached 1, so the blueprint's catalog needs a refresh.
		assertTrue(ClientCatalogServices.willRefreshCatalogContents(blueprint));
		ClientCatalog catalog = ClientCatalogServices.getCatalogForBlueprint(blueprint);
		assertEquals(2, catalog.getUID());
		assertEquals("org.catalog.bp", catalog.getSoftwareByID(550, false).getSoftwareID());
		// Once fetched for the blueprint, the catalog is the one returned when only local copies
		// may be used.
		assertSame(catalog, ClientCatalogServices.getCatalogForBlueprintIfLocal(blueprint));
	}

	@Test
	public void initializedCatalogNeverExpires() throws Exception {
		// initializeCatalog reads the reply inside a cache element.
		String xml = "<cache>" + catalog(7, software(560, "org.catalog.init", "")) + "</cache>";
		ClientCatalogServices.initializeCatalog(506, DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
		ClientCatalog catalog = ClientCatalogServices.getCatalog(506);
		// Aged an hour, the entry is still served as the same instance; even uid 8 reports no
		// refresh, and no cache.xml is written for it.
		ageMemory(506, 3600000);
		assertSame(catalog, ClientCatalogServices.getCatalog(506));
		assertEquals("org.catalog.init", catalog.getSoftwareByID(560, false).getSoftwareID());
		assertFalse(ClientCatalogServices.willRefreshCatalogContents(506, 8));
		assertFalse(new File(folder(506), "cache.xml").exists());
	}

	/** Writes the entry with toXML into a new element and reads it back. */
	private static ClientCatalogSoftware writeAndRead(ClientCatalogSoftware software) throws Exception {
		// The new element belongs to a new document, so nothing from the first parse is shared
		// with what is read back.
		Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("software");
		software.toXML(element);
		return new ClientCatalogSoftware(element, null);
	}

	@Test
	public void softwareWrittenAndReadBack() throws Exception {
		// softwareUpdatesite is a separate child from updatesite and is read back through
		// getSoftwareUpdateSiteURIs.
		String xml = software(570, "org.catalog.sites", "<softwareUpdatesite>https://example.org/s</softwareUpdatesite>");
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		ClientCatalogSoftware read = writeAndRead(new ClientCatalogSoftware(document.getDocumentElement(), null));
		assertEquals("[https://example.org/s]", read.getSoftwareUpdateSiteURIs().toString());

		// software and a capability built from values, the capability with no range
		ClientCatalogSoftwareRequiredCapability capability = new ClientCatalogSoftwareRequiredCapability("org.eclipse.equinox.p2.iu", "org.catalog.cap", null);
		ClientCatalogSoftware built = new ClientCatalogSoftware(571, "org.catalog.built", "Built", "d", null, null, null, null, 0,
				Collections.singleton(capability), Collections.emptySet(), Collections.emptySet(), Collections.emptySet());
		ClientCatalogSoftwareRequiredCapability readCapability = writeAndRead(built).getRequiredCapabilities().iterator().next();
		assertEquals("org.catalog.cap", readCapability.getName());
		// A capability built with a null range reads back with the range 0.0.0.
		assertEquals("0.0.0", readCapability.getOmniRange().toString());
	}

	@Test
	public void builtSoftwareTakesCategories() {
		ClientCatalogSoftware software = new ClientCatalogSoftware(572, "org.catalog.cat", "Cat", "d", null, null, null, null, 0,
				Collections.emptySet(), Collections.emptySet(), Collections.emptySet(), Collections.emptySet());
		// Software built with no categories is not public until a category is added.
		assertFalse(software.isPublic());
		software.addCategory(new ClientCatalogCategory("57", "Editors", null, new ClientCatalogRoot(57, "Tools", null, null)));
		assertTrue(software.isPublic());
	}

	@Test
	public void blankCapabilityFieldHashesAsAbsent() {
		ClientCatalogSoftwareRequiredCapability blank = new ClientCatalogSoftwareRequiredCapability(" ", "org.catalog.cap", null);
		ClientCatalogSoftwareRequiredCapability absent = new ClientCatalogSoftwareRequiredCapability(null, "org.catalog.cap", null);
		// A namespace of only a space counts as no namespace, for equals and for hashCode alike.
		assertEquals(absent, blank);
		assertEquals(absent.hashCode(), blank.hashCode());
	}
}
