/*
 * Carries one provisioning operation's data to customizer hooks and collects their requests back:
 * restart, launch or bypassing launch, and extra command-line and VM arguments. The blueprint is
 * fixed at construction. The other values start unset and are filled by setters or add calls.
 */
package com.privavik.pulse2.client.common.provisioning.customizer;

import com.privavik.pulse2.client.common.provisioning.IPulseSoftwareUpdate;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProvisioningCustomizationEvent {

	private final ClientBlueprint blueprint;
	private List<IPulseSoftwareUpdate> softwareUpdates;
	private boolean restartRequested = false;
	private boolean bypassLaunchRequested = false;
	private Map<String, ProvisioningParameter<?>> customParameters;
	private List<String> commandLineArguments;
	private List<String> vmArguments;
	private boolean launchRequested;
	
	public ProvisioningCustomizationEvent(ClientBlueprint blueprint) {
		this.blueprint = blueprint;
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	public List<IPulseSoftwareUpdate> getSoftwareUpdates() {
		return softwareUpdates;
	}

	/**
	 * Rejects null, though getSoftwareUpdates still returns null until this is first called.
	 */
	public void setSoftwareUpdates(List<IPulseSoftwareUpdate> softwareUpdates) {
		if (softwareUpdates == null) {
			throw new IllegalArgumentException("softwareUpdates cannot be null");
		}
		this.softwareUpdates = softwareUpdates;
	}

	public boolean isRestartRequested() {
		return restartRequested;
	}

	public void setRestartRequested(boolean restartRequested) {
		this.restartRequested = restartRequested;
	}
	
	public boolean isBypassLaunchRequested() {
		return bypassLaunchRequested;
	}

	public void setBypassLaunchRequested(boolean bypassLaunchRequested) {
		this.bypassLaunchRequested = bypassLaunchRequested;
	}
	
	/**
	 * Null until setCustomParameters is called; the map is stored as given.
	 */
	public Map<String, ProvisioningParameter<?>> getCustomParameters() {
		return customParameters;
	}

	public void setCustomParameters(Map<String, ProvisioningParameter<?>> customParameters) {
		this.customParameters = customParameters;
	}
	
	/**
	 * The list is created on the first add, so getCommandLineArguments returns null rather than an
	 * empty list when nothing was added. Arguments keep their add order, and duplicates are kept.
	 */
	public void addCommandLineArgument(String arg) {
		if(commandLineArguments == null) {
			commandLineArguments = new ArrayList<String>();
		}
		commandLineArguments.add(arg);
	}
	
	public List<String> getCommandLineArguments() {
		return commandLineArguments;
	}

	/**
	 * Same lazy creation as the command-line arguments: getVMArguments is null until the first
	 * add.
	 */
	public void addVMArgument(String arg) {
		if(vmArguments == null) {
			vmArguments = new ArrayList<String>();
		}
		vmArguments.add(arg);
	}
	
	public List<String> getVMArguments() {
		return vmArguments;
	}	
	
	public void setLaunchRequested(boolean launchRequested) {
		this.launchRequested = launchRequested;
	}
	
	public boolean isLaunchRequested() {
		return this.launchRequested;
	}
}
