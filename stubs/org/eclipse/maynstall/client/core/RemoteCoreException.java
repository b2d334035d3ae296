/*
 * Stand-in for the outside Maynstall client library (org.eclipse.maynstall.client.core), which no
 * registry serves. Written from the bundle's calls: only the members the bundle uses.
 */
package org.eclipse.maynstall.client.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/**
 * A failure reported by the server; getStatus() carries the server's text.
 */
public class RemoteCoreException extends CoreException {
	private static final long serialVersionUID = 1L;

	RemoteCoreException(IStatus status) {
		super(status);
	}
}
