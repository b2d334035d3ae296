package com.privavik.pulse2.model;

/**
 * Why a user's enablement expires. Read by name from the expiresReason attribute of the user's
 * reply; the expiresReasonDetails text may say more.
 */
public enum UserEnablementExpiresReason {
	TRIAL, SUBSCRIPTION, REVOKED, OTHER;
}
