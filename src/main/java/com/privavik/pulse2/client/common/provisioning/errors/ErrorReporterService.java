/*
 * Builds error reports and sends them as a "reportError" action request. Each report holds the
 * message, an environment summary, details that combine the status with records captured by a
 * CollectingLogListener, and stack traces. report first applies per-type filter properties and the
 * offline-installer check; the protected helpers produce the individual text parts. A report that
 * cannot be built or sent is logged at WARNING.
 */
package com.privavik.pulse2.client.common.provisioning.errors;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.osgi.framework.Bundle;
import org.w3c.dom.Element;

public class ErrorReporterService {

	private ErrorReporterService() {
	}

	public static void report(ErrorReportType type, String message,
			IStatus status) {
		report(type, message, status, null);
	}

	/**
	 * Returns null when no EnvironmentInfo is given; otherwise one "label: value" line per item.
	 * The product title comes from a property and defaults to "Pulse".
	 */
	protected static String createEnvironmentInfo(EnvironmentInfo environment) {
		if (environment == null) {
			return null;
		}
		StringBuffer envString = new StringBuffer();
		envString.append(DelegatingPropertyService.getInstance()
				.getStringProperty(
						"com.privavik.pulse.common.application.title",
						"Pulse")
				+ " version: ");
		envString.append(lookupPulseVersion());
		envString.append("\n");
		envString.append(DelegatingPropertyService.getInstance()
				.getStringProperty(
						"com.privavik.pulse.common.application.title",
						"Pulse")
				+ " mode: ");
		envString.append(determinePulseMode());
		envString.append("\n");
		envString.append("Java runtime name: ");
		envString.append(System.getProperty("java.runtime.name"));
		envString.append("\n");
		envString.append("Java runtime version: ");
		envString.append(System.getProperty("java.runtime.version"));
		envString.append("\n");
		envString.append("Java version: ");
		envString.append(System.getProperty("java.version"));
		envString.append("\n");
		envString.append("Java vm version: ");
		envString.append(System.getProperty("java.vm.version"));
		envString.append("\n");
		envString.append("Java vendor: ");
		envString.append(System.getProperty("java.vendor"));
		envString.append("\n");
		envString.append("OS: ");
		envString.append(environment.getOS());
		envString.append("\n");
		envString.append("OS Architecture: ");
		envString.append(environment.getOSArch());
		envString.append("\n");
		envString.append("WS: ");
		envString.append(environment.getWS());
		envString.append("\n");
		envString.append("Command line args: ");
		envString.append(dump(environment.getCommandLineArgs()));
		envString.append("\n");
		envString.append("Framework args: ");
		envString.append(dump(environment.getFrameworkArgs()));
		envString.append("\n");
		envString.append("Non-framework args: ");
		envString.append(dump(environment.getNonFrameworkArgs()));
		envString.append("\n");
		envString.append("NL: ");
		envString.append(environment.getNL());
		envString.append("\n");
		envString.append("In debug mode: ");
		envString.append(environment.inDebugMode());
		envString.append("\n");
		envString.append("In development mode: ");
		envString.append(environment.inDevelopmentMode());
		envString.append("\n");
		return envString.toString();
	}

	private static String determinePulseMode() {
		// The mode is decided only by whether the target configuration UI bundle is installed.
		boolean isTargetConfig = Platform
				.getBundle("com.privavik.pulse2.client.targetcfg.ui") != null;
		return isTargetConfig ? "running in targetcfg"
				: "running in explorer/launcher";
	}

	/**
	 * Formats an array such as {"-a", "-b"} as "[-a, -b]"; a null array gives "[null]" and an
	 * empty one gives "[empty]".
	 */
	private static Object dump(String[] commandLineArgs) {
		if (commandLineArgs == null) {
			return "[null]";
		}
		if (commandLineArgs.length == 0) {
			return "[empty]";
		}
		StringBuffer dump = new StringBuffer("[");
		for (int i = 0; i < commandLineArgs.length; i++) {
			if (i > 0) {
				dump.append(", "); //$NON-NLS-1$
			}
			dump.append(commandLineArgs[i]);
		}
		dump.append(']');
		return dump.toString();
	}

	/**
	 * Appends the message, then the status description, then each captured record in recorded
	 * order, each followed by a newline. IStatus records go through describe, LogRecord records
	 * through the listener's formatter, and anything else through toString.
	 */
	protected static String createDetails(String message, IStatus status,
			CollectingLogListener logListener) {
		StringBuffer details = new StringBuffer();
		if (message != null) {
			details.append(message);
		}
		if (status != null) {
			details.append("\n\nStatus reported as:\n");
			details.append(describe(status));
		}
		if (logListener != null) {
			details.append("\nLog listener recorded:\n");
			for (Object record : logListener.getRecords()) {
				if (record instanceof IStatus) {
					details.append(describe((IStatus) record));
				} else if (record instanceof LogRecord) {
					details.append(logListener.getFormatter().format(
							(LogRecord) record));
				} else {
					details.append(record);
				}
				details.append("\n");
			}
		}
		return details.toString();
	}

	/**
	 * Includes only the direct children's messages, one per tab-indented line; grandchildren do
	 * not appear.
	 */
	private static String describe(IStatus status) {
		if (status == null) {
			return null;
		}
		StringBuffer details = new StringBuffer();
		details.append(status.getMessage());
		if (status.isMultiStatus()) {
			for (IStatus child : status.getChildren()) {
				details.append("\n\t");
				details.append(child.getMessage());
			}
		}
		return details.toString();
	}

	/**
	 * Recurses through children and returns null when a status has neither an exception nor
	 * children. A multi-status whose children carry no exceptions yields an empty string, not
	 * null. Example: a multi-status without an exception and with two failing children yields the
	 * two child traces one after the other.
	 */
	protected static String createTrace(IStatus status) {
		if (status == null
				|| (status.getException() == null && !status.isMultiStatus())) {
			return null;
		}
		StringWriter buffer = new StringWriter();
		PrintWriter writer = new PrintWriter(buffer, true);
		if (status.getException() != null) {
			writer.println("Stack trace from " + status.getMessage() + ":");
			status.getException().printStackTrace(writer);
			writer.println();
		}
		if (status.isMultiStatus()) {
			IStatus[] children = status.getChildren();
			for (IStatus child : children) {
				String childTrace = createTrace(child);
				if (childTrace != null) {
					writer.append(childTrace);
				}
			}
		}
		return buffer.toString();
	}

	private static String lookupPulseVersion() {
		Bundle bundle = Platform
				.getBundle("com.privavik.pulse2.client.common.exec");
		// Reads the Bundle-Version header of the exec bundle, or returns "unknown" when that
		// bundle is not installed.
		if (bundle != null && bundle.getHeaders() != null) {
			return bundle.getHeaders().get(
					org.osgi.framework.Constants.BUNDLE_VERSION);
		}
		return "unknown";
	}

	public static void report(ErrorReportType type, String message,
			IStatus status, CollectingLogListener logListener) {
		// Reports of a type are dropped when the property
		// "com.privavik.pulse.client.errors.filter." plus the type name is true, for example
		// ...filter.SYNCFAILED.
		if (DelegatingPropertyService.getInstance().getBooleanProperty(
				"com.privavik.pulse.client.errors.filter." + type.toString(),
				false)) {
			return;
		}
		// No report is sent at all while the offline installer is enabled.
		if (OfflineInstallerBundleService.getInstance().isEnabled()) {
			return;
		}
		// Sent as action reportError: attribute type plus one text child per part that is not
		// null. A report that cannot be built or sent is logged, never thrown.
		try {
			MaynstallActionRequest request = new MaynstallActionRequest();
			request.setAction("reportError");
			Element data = request.getRequestData();
			data.setAttribute("type", type.toString());
			// The tags and texts are paired by index, so both arrays must keep the same length and
			// order.
			String[] tags = { "message", "environment", "details", "trace" };
			// The environment summary uses the EnvironmentInfo service looked up on every report;
			// if that lookup yields null, the environment element is left out.
			String[] texts = { message,
					createEnvironmentInfo(P2Provider.service(EnvironmentInfo.class)),
					createDetails(message, status, logListener),
					createTrace(status) };
			for (int i = 0; i < tags.length; i++) {
				if (texts[i] != null) {
					MaynstallElements.encodeText(
							MaynstallElements.createElement(data, tags[i]), texts[i]);
				}
			}
			request.execute();
		} catch (Exception e) {
			Logger.getLogger(ErrorReporterService.class.getName()).log(
					Level.WARNING, "Unable to send the " + type + " error report", e);
		}
	}
}
