package com.privavik.pulse2.client.common.provisioning.customizer;

public enum ProvisioningFlowResult {

	/**
	 * Continue Pulse operation
	 */
	CONTINUE,
	/**
	 * Cancel Pulse operation
	 */
	STOP,

	/**
	 * Let the default Pulse operation take place
	 */
	USE_PULSE_DEFAULT
}
