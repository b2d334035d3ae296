/*
 * Stand-in for the outside Maynstall client library (org.eclipse.maynstall.client.core), which no
 * registry serves. Written from the bundle's calls: only the members the bundle uses.
 */
package org.eclipse.maynstall.client.core;

import org.w3c.dom.Element;

/**
 * The server's reply to a MaynstallActionRequest.
 */
public class MaynstallActionResponse {
	private final Element responseData;

	MaynstallActionResponse(Element responseData) {
		this.responseData = responseData;
	}

	/**
	 * The reply's &lt;response&gt; element, or null when the reply had none.
	 */
	public Element getResponseData() {
		return responseData;
	}

	/**
	 * True when the reply carried no &lt;response&gt; element. An error reply of the server is
	 * thrown by execute() as a MaynstallActionException instead.
	 */
	public boolean isError() {
		return responseData == null;
	}
}
