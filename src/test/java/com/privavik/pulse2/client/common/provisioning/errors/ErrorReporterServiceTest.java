/*
 * Checks that error reports reach the server fixture and carry environment, details and trace,
 * whether they are sent directly through ErrorReporterService.report or by a failed blueprint
 * sync. Every report lands in the fixture's shared "reports" folder for the whole class. The
 * helpers find a report by parsing each stored file and matching the start of its message element.
 * single() demands exactly one match, so each test uses message texts that no other report in the
 * run starts with.
 */
package com.privavik.pulse2.client.common.provisioning.errors;

import static org.eclipse.maynstall.common.util.MaynstallElements.extractText;
import static org.eclipse.maynstall.common.util.MaynstallElements.findFirstChild;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.ServerFixture;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/** Error reports sent to the server. */
public class ErrorReporterServiceTest {

	/**
	 * System property that, while set to "true", stops SYNCFAILED reports from being sent; it is
	 * set only inside syncFailure's try block and cleared in finally so later tests still get
	 * their reports.
	 */
	private static final String FILTER = "com.privavik.pulse.client.errors.filter.SYNCFAILED";

	/**
	 * Data folder returned by ServerFixture.start(); reports are read from its "reports" subfolder
	 * and served blueprints are deleted from its "blueprints" subfolder.
	 */
	private static File data;

	@BeforeClass
	public static void start() throws Exception {
		data = ServerFixture.start();
	}

	@Test
	public void report() throws Exception {
		// The listener only collects records logged while it is registered, so the first warning
		// must appear in the details and the second, logged after unregister, must not.
		CollectingLogListener listener = CollectingLogListener.registerNewListener();
		Logger.getLogger("report").warning("report collected warning");
		CollectingLogListener.unregister(listener);
		Logger.getLogger("report").warning("report after unregister");
		// One ERROR child carrying an exception under a MultiStatus: the details must list the
		// parent message, then the child indented by a tab, and the trace must start from the
		// child's exception.
		MultiStatus status = new MultiStatus("report", 0, "report status", null);
		status.add(new Status(IStatus.ERROR, "report", "report child", new IllegalStateException("report cause")));
		ErrorReporterService.report(ErrorReportType.OTHER, "report direct report", status, listener);

		Element report = single("report direct report");
		assertEquals("OTHER", report.getAttribute("type"));
		String environment = text(report, "environment");
		assertTrue(environment.contains("\nJava version: " + System.getProperty("java.version") + "\n"));
		// The expected OS line ties this test to a linux run.
		assertTrue(environment.contains("\nOS: linux\n"));
		String details = text(report, "details");
		assertTrue(details.startsWith("report direct report\n\nStatus reported as:\nreport status\n\treport child"));
		assertTrue(details.contains("report collected warning"));
		assertFalse(details.contains("report after unregister"));
		// The trace names the status child it came from before the exception's own stack trace.
		assertTrue(text(report, "trace").startsWith("Stack trace from report child:\njava.lang.IllegalStateException: report cause"));

		// without a status: details hold only the message, and there is no trace
		ErrorReporterService.report(ErrorReportType.FAILSAFE, "report without status", null);
		report = single("report without status");
		assertEquals("report without status", text(report, "details"));
		// Checked through findFirstChild rather than text(), because text() turns a missing
		// element into "" and cannot tell absent from empty.
		assertNull(findFirstChild(report, "trace"));
	}

	@Test
	public void syncFailure() throws Exception {
		// The server first knows rmb-660, so the SERVERPREFERRED fetch stores a local copy; the
		// server file is then deleted so the SERVERREQUIRED fetch must fail.
		ServerFixture.write("blueprints/rmb-660.xml", "<response id='rmb-660' realmID='660' userID='660' revision='1' compatibilityVersion='3.0.0'>"
				+ "<scope name='BASE' revision='1'><requirement class='ClientBlueprintBranding' title='Report Sync'/></scope></response>");
		ClientBlueprintServices.getBlueprint("rmb-660", ClientBlueprintFreshness.SERVERPREFERRED, new NullProgressMonitor());
		assertTrue(new File(data, "blueprints/rmb-660.xml").delete());
		try {
			ClientBlueprintServices.getBlueprint("rmb-660", ClientBlueprintFreshness.SERVERREQUIRED, new NullProgressMonitor());
			fail();
		} catch (CoreException expected) {
		}
		// The failed sync sends one SYNCFAILED report whose message names the blueprint, realm 660
		// and user 660 from the response attributes.
		Element report = single("Failure syncing blueprint rmb-660 in realm 660 for user 660");
		assertEquals("SYNCFAILED", report.getAttribute("type"));
		assertTrue(text(report, "details").contains("Status reported as:\nUnknown blueprint rmb-660"));

		// filtered by type: the local copy is used and nothing more is sent for SYNCFAILED
		System.setProperty(FILTER, "true");
		try {
			// With the server file gone, SERVERPREFERRED falls back to the local copy and marks it
			// as having had a sync failure.
			assertNotNull(ClientBlueprintServices.getBlueprint("rmb-660", ClientBlueprintFreshness.SERVERPREFERRED, new NullProgressMonitor())
					.hadSyncFailure());
			ErrorReporterService.report(ErrorReportType.SYNCFAILED, "report filtered", null);
			ErrorReporterService.report(ErrorReportType.OTHER, "report not filtered", null);
		} finally {
			System.clearProperty(FILTER);
		}
		// Still exactly one sync report, the one from before the filter, so the filtered fetch
		// sent none; the trailing space keeps the prefix from matching other blueprint ids that
		// start with rmb-660.
		single("Failure syncing blueprint rmb-660 ");
		// reports() instead of single(), because zero matches are expected here.
		assertTrue(reports("report filtered").isEmpty());
		single("report not filtered");
	}

	/** The stored reports whose message starts with prefix. */
	private static List<Element> reports(String prefix) throws Exception {
		List<Element> result = new ArrayList<Element>();
		// listFiles returns null while no report has been written and the folder is missing; that
		// case is read as an empty list.
		File[] files = new File(data, "reports").listFiles();
		for (File file : files == null ? new File[0] : files) {
			Element report = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			if (text(report, "message").startsWith(prefix))
				result.add(report);
		}
		return result;
	}

	/**
	 * Fails the test unless exactly one stored report starts with prefix, then returns it.
	 */
	private static Element single(String prefix) throws Exception {
		List<Element> reports = reports(prefix);
		assertEquals(1, reports.size());
		return reports.get(0);
	}

	/**
	 * Returns "" for a missing element so callers can use startsWith and contains without null
	 * checks.
	 */
	private static String text(Element report, String tag) {
		Element child = findFirstChild(report, tag);
		return child == null ? "" : extractText(child);
	}
}
