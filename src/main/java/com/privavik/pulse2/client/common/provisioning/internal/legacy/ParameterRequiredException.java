/*
 * A checked exception whose only payload is the LegacyCommandLineArgument passed in, returned by
 * getArg; it sets no message or cause.
 */
package com.privavik.pulse2.client.common.provisioning.internal.legacy;

public class ParameterRequiredException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	private final LegacyCommandLineArgument arg;

	public ParameterRequiredException( LegacyCommandLineArgument arg ) {
		this.arg = arg;
	}

	public LegacyCommandLineArgument getArg() {
		return arg;
	}

}
