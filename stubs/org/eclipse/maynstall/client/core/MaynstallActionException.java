/*
 * Stand-in for the outside Maynstall client library (org.eclipse.maynstall.client.core), which no
 * registry serves. Written from the bundle's calls: only the members the bundle uses.
 */
package org.eclipse.maynstall.client.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The server refused the action; getMessage() is the server's text.
 */
public class MaynstallActionException extends RemoteCoreException {
	private static final long serialVersionUID = 1L;

	MaynstallActionException(String message) {
		super(new Status(IStatus.ERROR, "org.eclipse.maynstall.client.core", message));
	}
}
