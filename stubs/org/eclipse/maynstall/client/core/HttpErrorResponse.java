/*
 * Stand-in for the outside Maynstall client library (org.eclipse.maynstall.client.core), which no
 * registry serves. Written from the bundle's calls: only the members the bundle uses.
 */
package org.eclipse.maynstall.client.core;

import java.io.IOException;

/**
 * The server answered with an HTTP status other than 200.
 */
public class HttpErrorResponse extends IOException {
	private static final long serialVersionUID = 1L;

	HttpErrorResponse(int code, String message) {
		super("HTTP " + code + " " + message);
	}
}
