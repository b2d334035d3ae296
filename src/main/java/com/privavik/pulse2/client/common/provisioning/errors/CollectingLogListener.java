/*
 * Gathers Eclipse platform log statuses and java.util.logging records into one synchronized list,
 * in arrival order, so a caller can see what was logged during an operation. registerNewListener
 * creates and attaches a listener, unregister detaches it, and getRecords returns a snapshot copy.
 */
package com.privavik.pulse2.client.common.provisioning.errors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

public class CollectingLogListener extends Handler implements ILogListener {

	/**
	 * Holds IStatus and LogRecord objects mixed together; it is synchronized because log entries
	 * can arrive from any thread.
	 */
	private List<Object> records = Collections
			.synchronizedList(new ArrayList<Object>());
	private Logger logger;

	private CollectingLogListener() {
		setFormatter(new SimpleFormatter());
	}

	public void logging(IStatus status, String plugin) {
		records.add(status);
	}

	public List<Object> getRecords() {
		return new ArrayList<Object>(records);
	}

	public void close() throws SecurityException {
	}

	public void flush() {
	}

	public void publish(LogRecord record) {
		records.add(record);
	}

	public static CollectingLogListener registerNewListener() {
		CollectingLogListener listener = new CollectingLogListener();
		listener.register();
		return listener;
	}

	private void register() {
		// listen for Eclipse platform log entries
		Platform.addLogListener(this);

		// listen for JUL records
		logger = Logger.getLogger(CollectingLogListener.class.getName());
		// find the top-most parent
		Logger parent = logger.getParent();
		while (parent != null) {
			logger = parent;
			parent = logger.getParent();
		}
		logger.addHandler(this);
	}

	public static CollectingLogListener unregister(
			CollectingLogListener listener) {
		listener.unregister();
		return listener;
	}

	private void unregister() {
		// A null logger marks the listener as unregistered, so a second unregister call does
		// nothing.
		if (logger != null) {
			Platform.removeLogListener(this);

			// stop listening for JUL
			logger.removeHandler(this);
			logger = null;
		}
	}

}
