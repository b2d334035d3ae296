/*
 * Edits blueprints fetched from the server and checks the rules the edits keep: which scopes
 * accept additions and removals, which requirements are refused, how revert and
 * replaceRequirementsAtScope change requirements and revision, how the target environment behaves
 * before and after install and across online and offline persists, and how copies and the audit
 * log look. The public static helpers build the inputs: blueprint(n, shared) writes rmb-n into the
 * shared server's data and fetches it, install registers a p2 profile and marks the blueprint
 * applied to it, and capability and software build requirements. Each test uses its own n from 301
 * to 309, because server data and local storage are shared across the JVM.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import static com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope.BASE;
import static com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope.DYNAMIC;
import static com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope.PERSONAL;
import static com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope.SHARED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.ServerFixture;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintStorage;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.junit.BeforeClass;
import org.junit.Test;

public class ClientBlueprintEditTest {

	/** Catalog software 101 as the server writes it. */
	public static final String SOFTWARE_101 = "<requirement class=\"ClientBlueprintRequiredSoftware\" catalogSoftwareID=\"101\" range=\"[1.0.0,2.0.0)\"/>";

	@BeforeClass
	public static void start() throws Exception {
		// Starts the shared server and host on first use; later classes reuse them.
		ServerFixture.start();
	}

	/**
	 * Stores rmb-&lt;n&gt; (realm n, BASE unmodifiable, shared in SHARED) on the server and looks it up
	 * the way callers do.
	 */
	public static ClientBlueprint blueprint(int n, String shared) throws Exception {
		// Revision 5 overall, BASE at revision 2 with branding and catalog software 100, SHARED
		// holding the raw XML passed in (an empty string leaves it empty), and an empty PERSONAL
		// at revision 1.
		ServerFixture.write("blueprints/rmb-" + n + ".xml", "<response id=\"rmb-" + n + "\" realmID=\"" + n
				+ "\" revision=\"5\" cataloguid=\"4\" compatibilityVersion=\"3.0.0\" unmodifiableScopes=\"BASE\"><scope name=\"BASE\" revision=\"2\">"
				+ "<requirement class=\"ClientBlueprintBranding\" title=\"Team setup\" provider=\"Example\"/>"
				+ "<requirement class=\"ClientBlueprintRequiredSoftware\" catalogSoftwareID=\"100\" range=\"0.0.0\"/></scope>"
				+ "<scope name=\"SHARED\" revision=\"1\">" + shared + "</scope><scope name=\"PERSONAL\" revision=\"1\"/></response>");
		return ClientBlueprintServices.getBlueprint("rmb-" + n, ClientBlueprintFreshness.SERVERPREFERRED, new NullProgressMonitor());
	}

	/** Installs the blueprint into a new p2 profile (with a configuration/config.ini) with the given environment. */
	public static IProfile install(ClientBlueprint cb, String environments) throws Exception {
		File folder = Files.createTempDirectory("edit-install").toFile();
		// The install folder gets an empty configuration/config.ini before the profile is
		// registered.
		new File(folder, "configuration").mkdir();
		new File(folder, "configuration/config.ini").createNewFile();
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(IProfile.PROP_INSTALL_FOLDER, folder.getPath());
		properties.put(IProfile.PROP_ENVIRONMENTS, environments);
		// The profile id is edit.<primary id>, with the environments string as its p2 environment
		// property.
		IProfile profile = P2Provider.service(IProfileRegistry.class).addProfile("edit." + cb.getPrimaryID(), properties);
		// markApplied must return an OK status, which ties the blueprint to this profile;
		// targetEnvironment relies on this.
		assertTrue(cb.markApplied(cb, profile, null, true).isOK());
		return profile;
	}

	/**
	 * A p2 unit requirement with range [1.0.0,2.0.0) and no update site, so it passes the update
	 * site check in refusedAdditionsAndRemovals.
	 */
	public static ClientBlueprintRequiredCapability capability(String name) {
		ClientBlueprintRequiredCapability capability = new ClientBlueprintRequiredCapability();
		capability.setNamespace("org.eclipse.equinox.p2.iu");
		capability.setName(name);
		capability.setOmniRange(new VersionRange("[1.0.0,2.0.0)"));
		return capability;
	}

	public static ClientBlueprintRequiredSoftware software(int id, String range) {
		ClientBlueprintRequiredSoftware software = new ClientBlueprintRequiredSoftware();
		software.setCatalogSoftwareID(id);
		software.setOmniRange(new VersionRange(range));
		return software;
	}

	@Test
	public void editAndRevert() throws Exception {
		ClientBlueprint cb = blueprint(301, SOFTWARE_101);
		// SHARED holds only SOFTWARE_101, so first() is that requirement.
		ClientBlueprintRequirement spellChecker = cb.getRequirementsByScope(SHARED).first();
		ClientBlueprintRequiredCapability theme = capability("org.example.theme");
		cb.addRequirement(PERSONAL, theme);
		assertTrue(cb.removeRequirement(SHARED, spellChecker));
		cb.setPersonalTitle("My setup");
		// The second title replaces the first; only My editor is expected below.
		cb.setPersonalTitle("My editor");

		// Changing the caller's object after the add must not reach the stored requirement, which
		// the next assertions confirm.
		theme.setName("changed by the caller");
		ClientBlueprintRequiredCapability stored = cb.getRequirementByScope(PERSONAL, ClientBlueprintRequiredCapability.class);
		assertEquals("org.example.theme", stored.getName());
		assertFalse(stored.isModifiable());
		// Two PERSONAL entries: the theme and the requirement that setPersonalTitle left.
		assertEquals(2, cb.getRequirementsByScope(PERSONAL).size());
		assertTrue(cb.getRequirementsByScope(SHARED).isEmpty());
		// the PERSONAL title wins, the rest comes from BASE; version ranges of all scopes merge into one
		assertEquals("My editor", cb.getBranding().getTitle());
		assertEquals("Example", cb.getBranding().getProvider());
		ClientBlueprintRequiredPulseVersion version = new ClientBlueprintRequiredPulseVersion();
		version.setOmniRange(new VersionRange("[1.0.0,2.0.0)"));
		cb.addRequirement(SHARED, version);
		// The same object is changed and added again; SHARED keeps its own [1.0.0,2.0.0). Merging
		// [1.0.0,2.0.0) with (1.5.0,3.0.0] gives [1.0.0,3.0.0]: the lower bound from the first
		// range, the upper bound from the second.
		version.setOmniRange(new VersionRange("(1.5.0,3.0.0]"));
		cb.addRequirement(PERSONAL, version);
		assertEquals(new VersionRange("[1.0.0,3.0.0]"), cb.getMergedRequirement(ClientBlueprintRequiredPulseVersion.class).getOmniRange());
		ClientBlueprintTouchpointData touchpoint = new ClientBlueprintTouchpointData();
		touchpoint.setTouchpointType("eclipse");
		touchpoint.setTouchPointDataVersion("2");
		cb.addRequirement(PERSONAL, touchpoint);
		assertEquals("2", cb.getRequirementByScope(PERSONAL, ClientBlueprintTouchpointData.class).getTouchPointDataVersion());
		// Unpersisted edits move the revision from 1 to 2; revert below brings it back to 1.
		assertEquals(2, cb.getRevision());

		// revert undoes every unpersisted edit, including the SHARED removal and the personal
		// title.
		cb.revert();
		assertFalse(cb.hasUnpersistedChanges());
		assertTrue(cb.getRequirementsByScope(PERSONAL).isEmpty());
		assertEquals(spellChecker, cb.getRequirementsByScope(SHARED).first());
		assertEquals("Team setup", cb.getBranding().getTitle());
		assertEquals(1, cb.getRevision());
	}

	@Test
	public void refusedAdditionsAndRemovals() throws Exception {
		ClientBlueprint cb = blueprint(302, SOFTWARE_101);
		try {
			// Software 101 is already in SHARED; the exception names that stored requirement as
			// its second party.
			cb.addRequirement(SHARED, software(101, "0.0.0"));
			fail("same software twice in a scope");
		} catch (ConflictingRequirementsException e) {
			assertEquals(cb.getRequirementsByScope(SHARED).first(), e.getRequirementTwo());
		}
		// The same software in a different scope is allowed, so the duplicate check is per scope.
		cb.addRequirement(PERSONAL, software(101, "0.0.0"));
		try {
			// A software requirement with no catalog id chosen is refused with ERROR severity.
			cb.addRequirement(PERSONAL, new ClientBlueprintRequiredSoftware());
			fail("no catalog software chosen");
		} catch (InvalidRequirementException e) {
			assertEquals(IStatus.ERROR, e.getStatus().getSeverity());
		}
		// a capability from an update site is valid only once the site is in its scope
		URI site = URI.create("https://example.org/updates/extra");
		ClientBlueprintRequiredCapability extra = capability("org.example.extra");
		extra.setUpdateSiteURI(site);
		try {
			cb.addRequirement(PERSONAL, extra);
			fail("update site missing");
		} catch (InvalidRequirementException e) {
			assertEquals(extra, e.getRequirement());
		}
		ClientBlueprintUpdateSite updateSite = new ClientBlueprintUpdateSite();
		updateSite.setUpdateSiteURI(site);
		updateSite.setAlias("Extra");
		// The site goes in first, so the capability that names it is then accepted.
		cb.addRequirement(PERSONAL, updateSite);
		cb.addRequirement(PERSONAL, extra);
		// Three PERSONAL entries: software 101, the update site and the extra capability.
		assertEquals(3, cb.getRequirementsByScope(PERSONAL).size());

		// BASE is unmodifiable on the server's word, DYNAMIC always
		ClientBlueprintRequirement editor = software(100, "0.0.0");
		for (ClientBlueprintRequirementScope scope : new ClientBlueprintRequirementScope[] { BASE, DYNAMIC }) {
			try {
				cb.addRequirement(scope, capability("org.example.other"));
				fail(scope.name());
			} catch (UnmodifiableScopeException e) {
				// expected
			}
		}
		try {
			// Removing from BASE throws, and the requirement stays in place.
			cb.removeRequirement(BASE, editor);
			fail();
		} catch (UnmodifiableScopeException e) {
			assertTrue(cb.getRequirementsByScope(BASE).contains(editor));
		}
		// SHARED carries no unmodifiable flag from the server, so it stays editable.
		assertTrue(cb.isScopeModifiable(SHARED));
	}

	@Test
	public void replaceRequirementsAtScope() throws Exception {
		ClientBlueprint cb = blueprint(303, SOFTWARE_101);
		SortedSet<ClientBlueprintRequirement> requirements = new TreeSet<ClientBlueprintRequirement>();
		requirements.add(software(200, "0.0.0"));
		// The transient blueprint holds only software 200; replacing BASE takes it over, and
		// replacing SHARED yields an empty scope.
		IClientBlueprintMeta newer = ClientBlueprintServices.newTransientBlueprint("rmb-303", requirements);

		// BASE is replaced even though it is unmodifiable, and its revision goes up
		cb.replaceRequirementsAtScope(newer, BASE);
		assertEquals(requirements, cb.getRequirementsByScope(BASE));
		assertEquals(3, cb.getRevision());
		cb.replaceRequirementsAtScope(newer, SHARED);
		assertTrue(cb.getRequirementsByScope(SHARED).isEmpty());
		try {
			// DYNAMIC refuses even a replacement, unlike BASE.
			cb.replaceRequirementsAtScope(newer, DYNAMIC);
			fail();
		} catch (UnmodifiableScopeException e) {
			// expected
		}
	}

	@Test
	public void targetEnvironment() throws Exception {
		ClientBlueprint cb = blueprint(304, "");
		cb.setTargetEnvironment("osgi.os=win32,osgi.arch=x86_64");
		assertEquals("osgi.os=win32,osgi.arch=x86_64", cb.getTargetEnvironment());
		// revert drops the unpersisted environment; the blueprint had none, so null comes back.
		cb.revert();
		assertEquals(null, cb.getTargetEnvironment());

		// once installed, the profile's environment is kept
		install(cb, "osgi.os=linux,osgi.arch=x86_64");
		assertEquals("osgi.os=linux,osgi.arch=x86_64", cb.getTargetEnvironment());
		// Setting the same value again is accepted; only a different value is refused.
		cb.setTargetEnvironment("osgi.os=linux,osgi.arch=x86_64");
		try {
			cb.setTargetEnvironment("osgi.os=win32,osgi.arch=x86_64");
			fail();
		} catch (IllegalStateException e) {
			// The refused call leaves the profile's value in place.
			assertEquals("osgi.os=linux,osgi.arch=x86_64", cb.getTargetEnvironment());
		}
	}

	@Test
	public void targetEnvironmentPersists() throws Exception {
		String environment = "osgi.os=linux,osgi.ws=gtk,osgi.arch=aarch64";
		ClientBlueprint cb = blueprint(307, "");
		cb.setTargetEnvironment(environment);
		// A persist with only an environment change must return OK and survive a reload from local
		// storage.
		assertTrue(cb.persist(new NullProgressMonitor()).isOK());
		assertEquals(environment, ClientBlueprintServices.getLocalBlueprint("rmb-307", new NullProgressMonitor()).getTargetEnvironment());

		// with a requirement change the server's reply, which knows no environment, replaces the snapshot
		cb = blueprint(308, "");
		cb.setTargetEnvironment(environment);
		// Adding a requirement makes the persist go through the server, whose reply carries no
		// environment.
		cb.addRequirement(PERSONAL, software(200, "[3.0.0,4.0.0)"));
		assertTrue(cb.persist(new NullProgressMonitor()).isOK());
		assertEquals(environment, cb.getTargetEnvironment());
		assertEquals(environment, ClientBlueprintServices.getLocalBlueprint("rmb-308", new NullProgressMonitor()).getTargetEnvironment());

		// saved offline, then the queued change is sent by a later persist
		ClientBlueprint queued = blueprint(309, "");
		// queued is a separate local so the lambda can capture it; while the step runs, the server
		// URL points at a closed port.
		ServerFixture.offline(() -> {
			queued.setTargetEnvironment(environment);
			queued.addRequirement(PERSONAL, software(200, "[3.0.0,4.0.0)"));
			// WARNING means the change was saved locally but could not be sent.
			assertEquals(IStatus.WARNING, queued.persist(new NullProgressMonitor()).getSeverity());
		});
		// The URL is back on the live server here, so this persist sends the queued change and
		// empties the queue.
		assertTrue(queued.persist(new NullProgressMonitor()).isOK());
		assertFalse(queued.hasQueuedChanges());
		assertEquals(environment, ClientBlueprintServices.getLocalBlueprint("rmb-309", new NullProgressMonitor()).getTargetEnvironment());
	}

	@Test
	public void copyOnTheServer() throws Exception {
		ClientBlueprint cb = blueprint(305, SOFTWARE_101);
		ClientBlueprint copy = cb.copy("Copied setup", new NullProgressMonitor());
		// the server numbers the copy past every stored rmb- id; it is removed again so that no other test meets it
		File stored = new File(ServerFixture.start(), "blueprints/" + copy.getPrimaryID() + ".xml");
		try {
			assertNotEquals(cb.getPrimaryID(), copy.getPrimaryID());
			assertTrue(ServerFixture.read("blueprints/" + stored.getName()).contains("Copied setup"));
			assertEquals("Copied setup", copy.getBranding().getTitle());
			assertEquals(cb.getRequirementsByScope(SHARED), copy.getRequirementsByScope(SHARED));
			// Copying must leave the original's title unchanged.
			assertEquals("Team setup", cb.getBranding().getTitle());
		} finally {
			// Both the local copy and the server file are removed, even when an assertion fails.
			ClientBlueprintStorage.deleteBlueprint(copy);
			stored.delete();
		}
	}

	@Test
	public void auditLog() throws Exception {
		ClientBlueprint cb = blueprint(306, "");
		// The placeholders {0} and {1} are filled from the arguments: Installed editor into
		// /opt/editor.
		cb.logToAudit("Installed {0} into {1}", "editor", "/opt/editor");
		cb.logToAudit("Done");
		// The log file is named audit-<primary id>.log in the client logs directory.
		List<String> lines = Files.readAllLines(new File(PulseClientPaths.getInstance().getLogsDirectory(), "audit-rmb-306.log").toPath());
		assertTrue(lines.get(0).endsWith(": Beginning audit log for blueprint rmb-306"));
		// Two calls still write only one header line.
		assertEquals(1, lines.stream().filter(l -> l.contains("Beginning audit log")).count());
		// Only the text after each line's prefix is checked; the last two lines are the two
		// entries, in call order.
		assertTrue(lines.get(lines.size() - 2).endsWith(": Installed editor into /opt/editor"));
		assertTrue(lines.get(lines.size() - 1).endsWith(": Done"));
	}
}
