/*
 * Checks that SupportBundleBuilder zips the client's shared files, a blueprint's install folder
 * and contributed entries into one timestamped archive, and reads each archive back through read
 * as a sorted map of entry names to text. generate registers a p2 profile that points at a fake
 * install folder, fetches its blueprint from the server and builds at MAXIMUM with a lambda
 * contributor. granularityAndDefaults passes nulls throughout to reach the builder's defaults,
 * compares LOW with MAXIMUM and checks cancellation. The @BeforeClass method must start the server
 * before either test runs.
 */
package com.privavik.pulse2.client.common.provisioning.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.ServerFixture;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.support.SupportBundleBuilder.SupportBundleGranularity;
import com.privavik.pulse2.common.support.ISupportBundleContributor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.junit.BeforeClass;
import org.junit.Test;

/** Support bundles generated from the client's files, a blueprint's install and the contributors. */
public class SupportBundleBuilderTest {

	/** Contributed by the test bundle (src/test/resources/plugin.xml). */
	public static class Contributor implements ISupportBundleContributor {
		/**
		 * Writes a fixed text that granularityAndDefaults expects at support/contributed.txt, even
		 * though that test passes no contributors itself.
		 */
		public void addSupportFiles(com.privavik.pulse2.common.support.ISupportBundleBuilder builder, IProgressMonitor monitor) throws IOException {
			builder.addStream(new ByteArrayInputStream("contributed".getBytes()), "support/contributed.txt");
		}
	}

	/** Contributed by the test bundle to the legacy point. */
	public static class LegacyContributor implements com.privavik.pulse2.client.common.provisioning.support.ISupportBundleContributor {
		public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
		}

		/**
		 * Its entry, support/legacy.txt, is asserted in granularityAndDefaults next to the
		 * new-style one, so both extension points are collected.
		 */
		public void addSupportFiles(ISupportBundleBuilder builder, IProgressMonitor monitor) throws IOException {
			builder.addStream(new ByteArrayInputStream("legacy".getBytes()), "support/legacy.txt");
		}
	}

	/**
	 * Runs once per class; getBlueprint with SERVERPREFERRED in generate needs the server running.
	 */
	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
	}

	@Test
	public void generate() throws Exception {
		// The stored blueprint reply has realm and user 650 and one BASE scope whose branding
		// title "Support Bundle" later turns up in the latest snapshot.
		ServerFixture.write("blueprints/rmb-650.xml", "<response id='rmb-650' realmID='650' userID='650' revision='1' compatibilityVersion='3.0.0'>"
				+ "<scope name='BASE' revision='1'><requirement class='ClientBlueprintBranding' title='Support Bundle'/></scope></response>");
		// A fake install folder: config.ini sits under configuration/ and the launcher ini is
		// named after the launcherName property, yet both are expected flat under
		// blueprints/rmb-650/.
		File install = Files.createTempDirectory("support-install").toFile();
		write(new File(install, "configuration/config.ini"), "support=ini");
		write(new File(install, "supportlauncher.ini"), "-support");
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(IProfile.PROP_INSTALL_FOLDER, install.getPath());
		properties.put("pulse.blueprintid", "rmb-650");
		properties.put("eclipse.touchpoint.launcherName", "supportlauncher");
		// The profile's pulse.blueprintid names rmb-650, and the assertion two lines down shows
		// that getBlueprint picked up this profile.
		P2Provider.service(IProfileRegistry.class).addProfile("support.bundle.650", properties);
		ClientBlueprint cb = ClientBlueprintServices.getBlueprint("rmb-650", ClientBlueprintFreshness.SERVERPREFERRED, new NullProgressMonitor());
		assertEquals("support.bundle.650", cb.getProfile().getProfileId());
		File extra = write(new File(install, "extra.txt"), "support extra");
		// Covers both contributor calls, a file copied under a new name and a stream.
		ISupportBundleContributor contributor = (builder, monitor) -> {
			builder.addFile(extra, "support/extra.txt");
			builder.addStream(new ByteArrayInputStream("support stream".getBytes()), "support/stream.txt");
		};

		SupportBundleBuilder builder = new SupportBundleBuilder(cb, SupportBundleGranularity.MAXIMUM, Collections.singleton(contributor));
		File dir = Files.createTempDirectory("support-support").toFile();
		// Explicit target folder and name prefix, so the bundle lands in dir, unlike the defaults
		// used in the other test.
		builder.generate(dir, "support-", 650, new NullProgressMonitor());
		assertEquals(dir, builder.getTargetFile().getParentFile());
		// Prefix, a four-digit field, then five two-digit fields, each joined by '-', then ".zip".
		assertTrue(builder.getTargetFile().getName().matches("support-\\d{4}(-\\d\\d){5}\\.zip"));
		Map<String, String> zip = read(builder.getTargetFile());
		assertTrue(zip.get("metadata/system.properties.txt").contains("maynstall.server.url="));
		assertTrue(zip.get("metadata/blueprint.registry").contains("rmb-650"));
		assertTrue(zip.get("blueprints/rmb-650/rmb-650.latest.snapshot").contains("Support Bundle"));
		// Only the presence of the server snapshot is checked, not its content.
		assertTrue(zip.containsKey("blueprints/rmb-650/rmb-650.server.snapshot"));
		assertTrue(zip.get("blueprints/rmb-650/audit-rmb-650.log").contains("rmb-650"));
		assertEquals("support=ini", zip.get("blueprints/rmb-650/config.ini"));
		assertEquals("-support", zip.get("blueprints/rmb-650/supportlauncher.ini"));
		// The profile file is a number, with or without .gz, so the pattern accepts both forms.
		assertTrue(zip.keySet().stream().anyMatch(name -> name.matches("blueprints/rmb-650/registry-v2/\\d+\\.profile(\\.gz)?")));
		assertTrue(zip.get("bundle.xml").contains("<currentBlueprint primaryId=\"rmb-650\" userId=\"650\">"));
		assertEquals("support extra", zip.get("support/extra.txt"));
		assertEquals("support stream", zip.get("support/stream.txt"));
	}

	@Test
	public void granularityAndDefaults() throws Exception {
		// These files go into the client's shared folders, which every builder in this test reads.
		PulseClientPaths paths = PulseClientPaths.getInstance();
		write(new File(paths.getConfigurationDirectory(), "com.privavik.pulse2.client.updatesite/support-site.xml"), "site");
		write(new File(paths.getLogsDirectory(), "explorer-support.log"), "log");
		// With the other log and the lock file, LOW is shown to keep explorer-support.log only.
		write(new File(paths.getLogsDirectory(), "explorer-support.log.lck"), "");
		write(new File(paths.getLogsDirectory(), "other-support.log"), "log");

		// No blueprint and no contributors: the registered contributors still run, and bundle.xml
		// names no current blueprint.
		SupportBundleBuilder low = new SupportBundleBuilder(null, SupportBundleGranularity.LOW, null);
		// A null folder and prefix fall back to the "support" folder under the common base
		// directory and the "SupportBundle-" prefix.
		low.generate(null, null, 699, new NullProgressMonitor());
		assertEquals(new File(paths.getCommonBaseDirectory(), "support"), low.getTargetFile().getParentFile());
		assertTrue(low.getTargetFile().getName().startsWith("SupportBundle-"));
		Map<String, String> zip = read(low.getTargetFile());
		assertTrue(zip.containsKey("logs/explorer-support.log"));
		assertFalse(zip.containsKey("logs/explorer-support.log.lck") || zip.containsKey("logs/other-support.log"));
		assertFalse(zip.keySet().stream().anyMatch(name -> name.startsWith("updatesites/") || name.startsWith("blueprints/")));
		assertFalse(zip.get("bundle.xml").contains("currentBlueprint"));
		assertEquals("contributed", zip.get("support/contributed.txt"));
		assertEquals("legacy", zip.get("support/legacy.txt"));
		// bundle.xml records each client path by name and location, for example logsDirectory.
		assertTrue(zip.get("bundle.xml").contains("<path name=\"logsDirectory\" location=\"" + paths.getLogsDirectory() + "\"/>"));

		File dir = Files.createTempDirectory("support-support").toFile();
		// MAXIMUM adds the update sites, and the site file from the updatesite configuration
		// folder appears under updatesites/pulse/.
		new SupportBundleBuilder(null, SupportBundleGranularity.MAXIMUM, null).generate(dir, "support-", 699, new NullProgressMonitor());
		// dir is new, so its only file is the bundle just written.
		assertTrue(read(dir.listFiles()[0]).containsKey("updatesites/pulse/support-site.xml"));

		NullProgressMonitor cancelled = new NullProgressMonitor();
		// The monitor is cancelled before generate starts, so generate must throw
		// OperationCanceledException, and fail() catches a run that completes.
		cancelled.setCanceled(true);
		try {
			new SupportBundleBuilder(null, SupportBundleGranularity.LOW, null).generate(dir, "support-cancelled-", 699, cancelled);
			fail();
		} catch (OperationCanceledException expected) {
		}
	}

	/**
	 * Creates missing parent folders first and returns the file, so generate can hand it straight
	 * to the contributor.
	 */
	private static File write(File file, String content) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Entry names and their text. */
	private static Map<String, String> read(File zip) throws Exception {
		// A TreeMap keeps the names sorted. Every entry is decoded as UTF-8, so a compressed entry
		// gives meaningless text, and for those only the names are checked.
		Map<String, String> result = new TreeMap<String, String>();
		try (ZipFile file = new ZipFile(zip)) {
			// try-with-resources closes the ZipFile after every entry has been read.
			for (ZipEntry entry : Collections.list(file.entries()))
				result.put(entry.getName(), new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
		}
		return result;
	}
}
