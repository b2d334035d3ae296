/*
 * Models a blueprint requirement on the version of the client itself, holding one version range
 * that may be null. It validates, clones, merges, compares and serializes that range, and reports
 * NOTAPPLICABLE as its install state without querying any profile. Any two such requirements
 * conflict, and mergeWith combines their ranges into a new requirement.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.w3c.dom.Element;

/**
 * Represents a required Pulse client version from the blueprint.
 */
public class ClientBlueprintRequiredPulseVersion extends ClientBlueprintRequirement {
    private VersionRange range;
    
    /**
     * @deprecated use setOmniRange()
     */
    @Deprecated
    public void setRange(org.eclipse.osgi.service.resolver.VersionRange range) {
    	// Unlike the capability class, this setter accepts null and clears the range.
    	if(range==null) {
    		setOmniRange(null);
    	} else {
	    	setOmniRange(new org.eclipse.equinox.p2.metadata.VersionRange(
	    		range.toString()
	    	));
    	}
    }
    
    public void setOmniRange(org.eclipse.equinox.p2.metadata.VersionRange range) {
        checkUpdateOK();
        this.range = range;
    }

    /**
     * @deprecated use getOmniRange()
     */
    @Deprecated
    public org.eclipse.osgi.service.resolver.VersionRange getRange() {
        // getRange maps a null range to the resolver's emptyRange, while getOmniRange returns null
        // as it is.
        if(range==null) {
        	return org.eclipse.osgi.service.resolver.VersionRange.emptyRange;
        }
        return new org.eclipse.osgi.service.resolver.VersionRange(
			range.toString()
		);
    }
    
    public org.eclipse.equinox.p2.metadata.VersionRange getOmniRange() {
    	return range;
    }
    
    @Override
    public IStatus validate(Set<ClientBlueprintRequirement> requirements) {
        if (range == null)
            return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.provisioning", "Field range is required");
        return Status.OK_STATUS;
    }
    
    @Override
    public ClientBlueprintRequirement clone() {
        ClientBlueprintRequiredPulseVersion result = new ClientBlueprintRequiredPulseVersion();
        result.range = range;
        return result;
    }
    
    @Override
    public boolean conflictsWith(ClientBlueprintRequirement req) {
        // Every other requirement of this type conflicts with this one, whatever the ranges.
        return req instanceof ClientBlueprintRequiredPulseVersion;
    }
    
    @Override
    public ClientBlueprintRequirement mergeWith(ClientBlueprintRequirement req) {
        if (!(req instanceof ClientBlueprintRequiredPulseVersion))
            return null;
        
        ClientBlueprintRequiredPulseVersion result = new ClientBlueprintRequiredPulseVersion();
        // The other requirement's range goes first to the parent's merge; the result is a fresh
        // object, and this code changes neither input.
        result.range = merge(((ClientBlueprintRequiredPulseVersion) req).getOmniRange(), range);
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ClientBlueprintRequiredPulseVersion))
            return false;
        ClientBlueprintRequiredPulseVersion cbrpv = (ClientBlueprintRequiredPulseVersion) obj;
        if (!eq(range, cbrpv.getOmniRange()))
            return false;
        return true;
    }
    
    @Override
    public int hashCode() {
        // A null range hashes to a fixed constant rather than failing on the null.
        return range != null ? range.hashCode() : 31423;
    }
    
    @Override
    public String toString() {
        return "Pulse Version [range=" + range + "]";
    }
    
    @Override
    public void fromXML(Element element) {
        String rangeString = getAttr(element, "range");
        if (rangeString != null) {
            range = new org.eclipse.equinox.p2.metadata.VersionRange(rangeString);
        } else {
            range = null;
        }
    }
    
    @Override
    public void toXML(Element element) {
        setAttr(element, "range", range != null ? range.toString() : null);
    }
    
    @Override
    protected RequirementInstallState determineInstallState(IClientBlueprintMeta meta, IProfile p) {
        // The client version is not checked against the profile, so no install state applies.
        return RequirementInstallState.NOTAPPLICABLE;
    }
    
    @Override
    public String toPrettyString() {
        return "client version requirement";
    }
}
