/*
 * Callback that receives the properties object after each change to its contents.
 */
package com.privavik.pulse2.client.common.provisioning.user.properties;

public interface IClientUserPropertiesListener {

	public void propertiesChanged(ClientUserProperties properties);
}
