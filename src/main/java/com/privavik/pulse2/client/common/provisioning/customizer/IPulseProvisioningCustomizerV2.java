package com.privavik.pulse2.client.common.provisioning.customizer;

import java.util.List;
import java.util.Map;

/**
 * Interface for Provisioning customizer extensions. These allow introjecting
 * customized behavior into the Pulse provisioning flow.
 * 
 */
public interface IPulseProvisioningCustomizerV2 extends IPulseProvisioningCustomizer {

	/**
	 * Returns a map of properties to associate with a profile entry.
	 * 
	 * @param context
	 * @return map of properties
	 */
	public Map<String, String> getProfileEntryProperties(ProvisioningCustomizationContext context);

	/**
	 * Notifies errors for update site retrieval, with a list of strings
	 * showing the sites. It also receives a {@link ProvisioningCustomizationContext}
	 * to which blueprint requirements can be added.
	 * 
	 * @param siteError
	 *            strings containing the urls with the problem
	 * @param context 
	 * 
	 * @return ProvisioningFlowResult is used to trigger one of the following outcomes:
	 *         <ul>
	 *         <li>
	 *         {@link ProvisioningFlowResult#CONTINUE CONTINUE} the update
	 *         <li>
	 *         {@link ProvisioningFlowResult#STOP STOP} the operation
	 *         <li>
	 *         {@link ProvisioningFlowResult#USE_PULSE_DEFAULT USE_PULSE_DEFAULT} Pulse default 
	 *         is executed
	 *         </ul>
	 */
	public ProvisioningFlowResult updateSitesUnavailable(List<String> siteError, ProvisioningCustomizationContext context);

	/**
	 * Lets each module decide whether the installation can be cancelled.
	 * The 'cancelSource' parameter specifies which part of the Pulse flow calls this method.
	 * 
	 * @param context
	 * @param cancelSource
	 */
	public boolean confirmInstallationCancel(ProvisioningCustomizationContext context, InstallationCancelSource cancelSource);
	
	/**
	 * Called before the profile is launched.
	 * 
	 * @param context
	 */
	public void preProfileLaunch(ProvisioningCustomizationEvent context);
	
}
