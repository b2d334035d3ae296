package com.privavik.pulse2.client.common.provisioning.customizer;

import java.util.Set;

/**
 * Interface for Provisioning customizer extensions. These allow introjecting
 * customized behavior into the Pulse provisioning flow.
 * 
 */
public interface IPulseProvisioningCustomizer {

	/**
	 * This method is used to manipulate the blueprint being used in the update.
	 * 
	 * @param context
	 */
	public void customizeBlueprint(ProvisioningCustomizationContext context);

	/**
	 * Called after an update of the profile.
	 * 
	 * @param context
	 *            ProvisioningCustomizationEvent used to collect the operation
	 *            information
	 */
	public void postProfileUpdate(ProvisioningCustomizationEvent context);

	/**
	 * Called after an install of the profile.
	 * 
	 */
	public void postProfileInstall(ProvisioningCustomizationEvent context);

	/**
	 * Called after an uninstall of the profile. The event provides values for
	 * the custom parameters.
	 * 
	 */
	public void postProfileUninstall(ProvisioningCustomizationEvent context);

	/**
	 * Allows to define the list of custom parameters to show on the uninstall
	 * dialog.
	 * 
	 * The consumer can return suggested default values for the parameters.
	 * 
	 * Default field type is Boolean.
	 * */
	public Set<ProvisioningParameter<Boolean>> getCustomUninstallBooleanParameters();
}
