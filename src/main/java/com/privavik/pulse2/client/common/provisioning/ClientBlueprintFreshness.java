package com.privavik.pulse2.client.common.provisioning;

/**
 * Chooses how far client-side blueprint data is checked against or replaced by the server copy.
 */
public enum ClientBlueprintFreshness {
	CLIENTONLY, // simply use client-side data
	SERVERPREFERRED, // refresh client data with server if pulse2 server is
						// available; use client data otherwise
	SERVERREQUIRED, // refresh client data with server, complain if pulse2
					// server is not available but use client data
	REVERTTOSERVER // revert client data to server-level values
}
