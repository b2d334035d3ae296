/*
 * Lists the scopes a requirement can carry; areScopesSimilar compares them by identity.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

public enum ClientBlueprintRequirementScope {
	BASE, SHARED, DYNAMIC, PERSONAL, THISSYSTEMONLY
}
