/*
 * Models a blueprint requirement on one catalog software entry, named by its numeric ID and a
 * version range that is kept non-null. Besides validation, comparison and XML round-tripping, it
 * works out whether the software is installed: determineInstallState looks the entry up in the
 * blueprint's catalog, caches it through markSoftwareInResolve, and turns each required capability
 * that applies to the running platform into a p2 requirement. A profile query with every range
 * opened up tells missing from present, and a second query with the catalog ranges tells INSTALLED
 * from NEEDSUPDATE. toPrettyString uses the cached entry's title when there is one.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.client.common.eclipseaccess.AnyRequirementQuery;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.internal.Activator;
import com.privavik.pulse2.common.util.SortedProperties;

import java.util.Dictionary;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.w3c.dom.Element;

/**
 * Represents a catalog software requirement from the blueprint.
 */
public class ClientBlueprintRequiredSoftware extends ClientBlueprintRequirement {
    /**
     * -1 means unset, and validate rejects it.
     */
    int catalogSoftwareID = -1;
    /**
     * Kept non-null: both setOmniRange and fromXML turn a missing range into
     * VersionRange.emptyRange.
     */
    VersionRange range = VersionRange.emptyRange;
    /**
     * Cache filled during resolve and by determineInstallState; it is not copied by clone and
     * takes no part in equals or XML.
     */
    private ClientCatalogSoftware software;
    
    public int getCatalogSoftwareID() {
        return catalogSoftwareID;
    }

    public void setCatalogSoftwareID(int catalogSoftwareID) {
        checkUpdateOK();
        this.catalogSoftwareID = catalogSoftwareID;
    }
    
    /**
     * @deprecated use getOmniRange()
     */
    @Deprecated
    public org.eclipse.osgi.service.resolver.VersionRange getRange() {
        if(range==null) {
        	return org.eclipse.osgi.service.resolver.VersionRange.emptyRange;
        }
        return new org.eclipse.osgi.service.resolver.VersionRange(
			range.toString()
		);
    }
    
    public VersionRange getOmniRange() {
    	return range;
    }
    
    /**
     * @deprecated use setOmniRange()
     */
    @Deprecated
    public void setRange(org.eclipse.osgi.service.resolver.VersionRange range) {
    	if(range==null) {
    		setOmniRange(null);
    	} else {
	    	setOmniRange(new org.eclipse.equinox.p2.metadata.VersionRange(
	    		range.toString()
	    	));
    	}
    }
    
    public void setOmniRange(VersionRange range) {
        checkUpdateOK();
        // null is stored as emptyRange, so the field stays non-null.
        if (range == null)
            range = VersionRange.emptyRange;
        this.range = range;
    }
    
    /**
     * During resolve, marks the catalog software.
     * 
     * @param software
     *            the catalog software resolved for this requirement
     */
    public void markSoftwareInResolve(ClientCatalogSoftware software) {
        this.software = software;
    }
    
    /**
     * Returns the software represented by this catalog software. Note: only valid during resolve.
     */
    public ClientCatalogSoftware retrieveSoftwareFromResolve() {
        return software;
    }
    
    @Override
    public boolean conflictsWith(ClientBlueprintRequirement req) {
        if (!(req instanceof ClientBlueprintRequiredSoftware)) {
            return false;
        }
        ClientBlueprintRequiredSoftware other = (ClientBlueprintRequiredSoftware) req;
        // The same catalog ID means a conflict, regardless of range.
        if (other.getCatalogSoftwareID() != getCatalogSoftwareID()) {
            return false;
        } else {
            return true;
        }
    }
    
    @Override
    public IStatus validate(Set<ClientBlueprintRequirement> requirements) {
        if (catalogSoftwareID == -1)
            return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.provisioning", "The catalog's software ID is required");

        return Status.OK_STATUS;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ClientBlueprintRequiredSoftware))
            return false;
        ClientBlueprintRequiredSoftware cbrs = (ClientBlueprintRequiredSoftware) obj;
        if (getCatalogSoftwareID() != cbrs.getCatalogSoftwareID())
            return false;
        if (!eq(getOmniRange(), cbrs.getOmniRange()))
            return false;
        return true;
    }
    
    @Override
    public int hashCode() {
        // Uses only the ID, which equals also compares, so equal requirements hash equally.
        return catalogSoftwareID * 7;
    }
    
    @Override
    public String toString() {
        return "Software [software=" + catalogSoftwareID + "; range=" + range + "]";
    }
    
    @Override
    public ClientBlueprintRequirement clone() {
        ClientBlueprintRequiredSoftware result = new ClientBlueprintRequiredSoftware();
        result.catalogSoftwareID = getCatalogSoftwareID();
        // The resolved catalog entry is not copied; the clone starts with no cached software.
        result.range = getOmniRange();
        return result;
    }
    
    @Override
    public void fromXML(Element element) {
        // Integer.parseInt throws NumberFormatException when the attribute is absent or not a
        // number.
        catalogSoftwareID = Integer.parseInt(getAttr(element, "catalogSoftwareID"));
        String rangeString = getAttr(element, "range");
        if (rangeString != null) {
            range = new org.eclipse.equinox.p2.metadata.VersionRange(rangeString);
        } else {
            range = VersionRange.emptyRange;
        }
    }
    
    @Override
    public void toXML(Element element) {
        setAttr(element, "catalogSoftwareID", String.valueOf(catalogSoftwareID));
        setAttr(element, "range", range != null ? range.toString() : VersionRange.emptyRange.toString());
    }
    
    @Override
    protected RequirementInstallState determineInstallState(IClientBlueprintMeta meta, IProfile p) {
        if (p == null)
            return RequirementInstallState.NOTINSTALLED;

        Set<org.eclipse.equinox.p2.metadata.IRequirement> testRequirements = new HashSet<org.eclipse.equinox.p2.metadata.IRequirement>();
                
        ClientCatalogSoftware software = retrieveSoftwareFromResolve();
        // The catalog lookup runs only when nothing has been cached yet; its result is cached for
        // later calls and for toPrettyString.
        if (software == null) {
            ClientCatalog catalog;
            try {
                catalog = ClientCatalogServices.getCatalogForBlueprint(meta);
            } catch (CoreException e) {
                // null, not a RequirementInstallState, comes back when the catalog cannot be
                // loaded or has no entry with this ID, so callers must handle it.
                return null;
            }
            software = catalog.getSoftwareByID(getCatalogSoftwareID());
            if (software == null) {
                return null;
            }
            markSoftwareInResolve(software);
        }
        
        // Filters are matched against the running platform's OS, windowing system and architecture
        // under the osgi.os, osgi.ws and osgi.arch keys.
        Dictionary environment = new SortedProperties();
        environment.put("osgi.os", Platform.getOS());
        environment.put("osgi.ws", Platform.getWS());
        environment.put("osgi.arch", Platform.getOSArch());
        
        for (ClientCatalogSoftwareRequiredCapability capability : software.getRequiredCapabilities()) {
            // Capabilities whose filter does not match this platform are left out; those with no
            // filter, or a blank one, always take part.
            if (capability.getFilter() != null && capability.getFilter().trim().length() > 0) {
                if (!Activator.createFilter(capability.getFilter()).match(environment))
                    continue;
            }

            // The first pass opens every range to emptyRange, so it asks only whether some version
            // of each capability is present.
            testRequirements.add(MetadataFactory.createRequirement(capability.getNamespace(), capability.getName(), org.eclipse.equinox.p2.metadata.VersionRange.emptyRange, 
            		capability.getFilter(), capability.isOptional(), capability.isMultiple(), true));
        }
        AnyRequirementQuery query=P2Provider.createIUsForRequirementsQuery(testRequirements);
        p.query(query, new NullProgressMonitor());
        // Only a match of the whole set counts; for example, with three applicable capabilities of
        // which two are found, the result is NOTINSTALLED.
        if (query.getMatchedRequirements().equals(testRequirements)) {
            testRequirements.clear();
            
            for (ClientCatalogSoftwareRequiredCapability capability : software.getRequiredCapabilities()) {
                if (capability.getFilter() != null && capability.getFilter().length() > 0) {
                    if (!Activator.createFilter(capability.getFilter()).match(environment))
                        continue;
                }

                // The second pass rebuilds the set with each capability's own range; if all are in
                // range the result is INSTALLED, and if any falls outside it is NEEDSUPDATE.
                testRequirements.add(MetadataFactory.createRequirement(capability.getNamespace(), capability.getName(), capability.getOmniRange(), 
                    capability.getFilter(), capability.isOptional(), capability.isMultiple(), true));
            }
            
            query=P2Provider.createIUsForRequirementsQuery(testRequirements);
            p.query(query, new NullProgressMonitor());
            if (query.getMatchedRequirements().equals(testRequirements)) {
                return RequirementInstallState.INSTALLED;
            }
            return RequirementInstallState.NEEDSUPDATE;
        } else {
            return RequirementInstallState.NOTINSTALLED;
        }
    }
    
    @Override
    public String toPrettyString() {
        ClientCatalogSoftware software = retrieveSoftwareFromResolve();
        if (software != null) {
            // Falls back to the ID when no catalog entry has been resolved.
            return "software " + software.getTitle();
        }
        return "software with ID " + getCatalogSoftwareID();
    }

    @Override
    public boolean isSimilarTo(ClientBlueprintRequirement other) {
        if (other instanceof ClientBlueprintRequiredSoftware) {
            // Scopes are compared first; after that only the catalog ID matters, not the range.
            if (!areScopesSimilar(other)) {
                return false;
            }
            ClientBlueprintRequiredSoftware rhs = (ClientBlueprintRequiredSoftware) other;
            if (getCatalogSoftwareID() != rhs.getCatalogSoftwareID()) {
                return false;
            }
            return true;
        }
        return false;
    }
}
