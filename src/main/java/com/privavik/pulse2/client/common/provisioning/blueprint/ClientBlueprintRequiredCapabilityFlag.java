package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * Stored in blueprint XML by constant name; renaming a constant makes existing flag values fail to
 * load.
 */
public enum ClientBlueprintRequiredCapabilityFlag {
    /**
     * Indicates the capability needs migrating to realm software
     */
    NEEDS_MIGRATION_TO_REALM_SOFTWARE,
}
