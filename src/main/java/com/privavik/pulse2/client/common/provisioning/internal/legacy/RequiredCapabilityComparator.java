/*
 * Orders p2 requirements by namespace and then name, both compared case-sensitively. Version
 * range, filter and flags are ignored, so requirements that differ only there compare equal.
 */
package com.privavik.pulse2.client.common.provisioning.internal.legacy;

import java.util.Comparator;

import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;

public class RequiredCapabilityComparator implements Comparator<IRequirement> {

	public int compare(IRequirement o1, IRequirement o2) {
		// Every argument must be an IRequiredCapability; any other IRequirement implementation
		// makes the cast throw ClassCastException.
		IRequiredCapability rc1 = (IRequiredCapability)o1;
		IRequiredCapability rc2 = (IRequiredCapability)o2;
		int result = rc1.getNamespace().compareTo(rc2.getNamespace());
		if (result != 0) {
			return result;
		}
		return rc1.getName().compareTo(rc2.getName());
	}

}
