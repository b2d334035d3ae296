package com.privavik.pulse2.client.common.provisioning.customizer;

import java.util.List;
import java.util.SortedSet;

public interface IPulseProvisioningCustomizerService {

	/**
	 * To use V2 callbacks, callers must check each customizer for IPulseProvisioningCustomizerV2.
	 */
	public List<IPulseProvisioningCustomizer> getCustomizers();
	
	/**
	 * Get the uninstall parameters of the provisioning customizers, as
	 * provided by
	 * {@link IPulseProvisioningCustomizer#getCustomUninstallBooleanParameters()}.
	 * 
	 * @return sorted set of provisioning parameters
	 */
	public SortedSet<ProvisioningParameter<Boolean>> getAllUninstallParameters();
}
