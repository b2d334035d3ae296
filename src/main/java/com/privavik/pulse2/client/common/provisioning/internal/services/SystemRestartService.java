/*
 * Triggers an immediate forced Windows restart by running the shutdown command, and reports the
 * outcome as an Eclipse IStatus. On any other OS it returns an error status without running
 * anything. Otherwise it polls the child process's output streams and exit value in a loop until
 * the process ends, collecting all text into one buffer. Any collected output is treated as
 * failure and returned in an error status. No output yields CANCEL_STATUS, and an exception while
 * starting or reading the process yields an error status carrying that exception.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

@SuppressWarnings("restriction")
public class SystemRestartService {
	private static final String RESTART_CMD_WIN = "shutdown /r /t 00 /f"; //$NON-NLS-1$

	private static Logger logger = Logger.getLogger(SystemRestartService.class
			.getName());

	public static IStatus restartSystem() {
		// The check is a substring match on the OS name, so any value containing win takes the
		// restart path.
		if (!Platform.getOS().contains("win")) {
			return new Status(
					IStatus.ERROR,
					"com.privavik.pulse2.client.common.provisioning",
					"This feature is only availiable on Windows Systems");
		} else {
			try {
				Process process = Runtime.getRuntime()
						.exec(RESTART_CMD_WIN);
				InputStream stdout = process.getInputStream();
				InputStream stderr = process.getErrorStream();
				BufferedReader brStdout = new BufferedReader(
						new InputStreamReader(stdout));
				BufferedReader brErr = new BufferedReader(
						new InputStreamReader(stderr));
				int exitValue;
				StringBuffer output = new StringBuffer();
				// The loop polls without sleeping, repeating available() and exitValue() until the
				// process has exited.
				outerLoop: while (true) {

					// check stdout
					int stdoutSize = stdout.available();
					if (stdoutSize > 0) {
						String line = null;
						// readLine returns null only at end of stream, so once output appears this
						// keeps reading stdout until the process closes it.
						while ((line = brStdout.readLine()) != null) {
							output.append(line);
							output.append(System.getProperty("line.separator")); //$NON-NLS-1$
						}
					}

					// check errors
					int stderrSize = stderr.available();
					if (stderrSize > 0) {
						String line = null;
						while ((line = brErr.readLine()) != null) {
							output.append(line);
							output.append(System.getProperty("line.separator")); //$NON-NLS-1$
						}
					}

					// check process exit value
					try {
						// exitValue throws IllegalThreadStateException while the process is still
						// running; the catch below swallows it and the loop polls again.
						exitValue = process.exitValue();
						// if exit value is not an exception it means the
						// process finished normally
						if (exitValue != 0) {
							// A non-zero code is appended to the output, for example ExitValue:1,
							// so it also makes the call report failure below.
							output.append("ExitValue:" + exitValue);
						}
						break outerLoop;
					} catch (Throwable t) {
						// still running
					}

				}
				// log output
				if (output.length() > 0) {
					logger.log(Level.INFO, output.toString());
					// Any output at all, including only an exit-code note, is reported as a failed
					// restart.
					return new Status(
							IStatus.ERROR,
							"com.privavik.pulse2.client.common.provisioning",
							"Could not trigger system restart. Command output:" + output);
				}
				// cleanup
				brStdout.close();
				brErr.close();
			} catch (Throwable e) {
				Logger.getLogger(SystemRestartService.class.getName()).log(
						Level.SEVERE,
						"An error occurred while sending a restart command", e);
				return new Status(
						IStatus.ERROR,
						"com.privavik.pulse2.client.common.provisioning",
						"An error occurred while sending a restart command", e);
			}
			// Returned when the command ran with no output.
			return Status.CANCEL_STATUS;
		}
	}
}
