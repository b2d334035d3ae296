package com.privavik.pulse2.model;

/**
 * Whether a user works, or has worked, as a freelancer outside a paying realm. Read by name from
 * the freelance attribute of the user's reply.
 */
public enum FreelanceState {
	NEVER, ACTIVE, EXPIRED;
}
