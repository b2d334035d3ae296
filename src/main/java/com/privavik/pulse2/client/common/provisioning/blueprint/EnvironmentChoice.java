package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * One choice of a target resolution environment: the target it selects and its display name.
 */
public class EnvironmentChoice {

	private final String target;
	private final String name;

	public EnvironmentChoice(String target, String name) {
		this.target = target;
		this.name = name;
	}

	public String getTarget() {
		return target;
	}

	public String getName() {
		return name;
	}
}
