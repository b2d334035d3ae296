/*
 * Models one blueprint requirement on a p2 capability identified by namespace and name, with an
 * optional version range, filter, flags, update site and migration flag. Values arrive through the
 * setters or fromXML, validate checks them against the other requirements of the blueprint, and
 * toXML writes them back out; clone, equals and equivalent copy or compare them at different
 * depths. determineInstallState turns the requirement into a p2 IRequirement and queries an
 * installed profile twice, once ignoring the version range and once with it, to tell missing,
 * outdated and installed apart. conflictsWith and isSimilarTo treat namespace plus name as the
 * identity.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.eclipseaccess.AnyRequirementQuery;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.common.util.PulseURIUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.w3c.dom.Element;

/**
 * Represents a capability requirement from the blueprint.
 */
public class ClientBlueprintRequiredCapability extends ClientBlueprintRequirement {
    private String name = null;
    private String namespace = null;
    private String filter = null;
    private boolean multiple = false;
    private boolean optional = false;
    private boolean greedy = false;
    /**
     * Stays null until set; getOmniRange reports null as VersionRange.emptyRange, but validate
     * reads this field directly and rejects null.
     */
    private VersionRange range = null;
    /**
     * Holds the normalized form when set through setUpdateSiteURI, but fromXML stores the parsed
     * URI without normalizing it.
     */
    private URI updateSite = null;
    private ClientBlueprintRequiredCapabilityFlag flag;
    
    /**
     * The capability name.
     */
    public String getName() {
        return name;
    }
    
    /**
     * The capability name.
     * 
     * @param name
     *            the capability name
     */
    public void setName(String name) {
        checkUpdateOK();
        this.name = name;
    }
    
    /**
     * The capability namespace.
     */
    public String getNamespace() {
        return namespace;
    }
    
    /**
     * The capability namespace.
     * 
     * @param namespace
     *            the capability namespace
     */
    public void setNamespace(String namespace) {
        checkUpdateOK();
        this.namespace = namespace;
    }
    
    /**
     * The capability's filter.
     */
    public String getFilter() {
        return filter;
    }
    
    /**
     * The capability's filter.
     * 
     * @param filter
     *            the capability's filter
     */
    public void setFilter(String filter) {
        checkUpdateOK();
        this.filter = filter;
    }
    
    /**
     * Whether multiple values are needed.
     */
    public boolean isMultiple() {
        return multiple;
    }
    
    /**
     * Whether multiple values are needed.
     * 
     * @param multiple
     *            whether multiple values are needed
     */
    public void setMultiple(boolean multiple) {
        checkUpdateOK();
        this.multiple = multiple;
    }
    
    /**
     * Whether the capability is optional.
     */
    public boolean isOptional() {
        return optional;
    }
    
    /**
     * Sets whether the capability is optional.
     * 
     * @param optional
     *            whether the capability is optional
     */
    public void setOptional(boolean optional) {
        checkUpdateOK();
        this.optional = optional;
    }
    
    /**
     * Returns whether this capability is greedy.
     */
    public boolean isGreedy() {
        return greedy;
    }
    
    /**
     * Sets whether this capability is greedy.
     * 
     * @param greedy
     *                if <code>true</code>, the capability is greedy.  
     */
    public void setGreedy(boolean greedy) {
        checkUpdateOK();
        this.greedy = greedy;
    }
    
    /**
     * @deprecated use getOmniRange()
     */
    @Deprecated
    public org.eclipse.osgi.service.resolver.VersionRange getRange() {
        // Builds the older OSGi resolver range from the string form of getOmniRange, so an unset
        // range comes back as the converted empty range, not null.
        return new org.eclipse.osgi.service.resolver.VersionRange(
			getOmniRange().toString()
		);
    }
    
    public VersionRange getOmniRange() {
    	// Callers never get null from here; ClientBlueprintRequiredPulseVersion differs, since its
    	// getOmniRange returns null unchanged.
    	if(range==null) return VersionRange.emptyRange;
    	return range;
    }
    
    /**
     * @deprecated use setOmniRange()
     */
    @Deprecated
    public void setRange(org.eclipse.osgi.service.resolver.VersionRange range) {
    	// Converts through the string form; the argument must not be null, because its toString is
    	// called directly.
    	setOmniRange(new org.eclipse.equinox.p2.metadata.VersionRange(
    		range.toString()
    	));
    }
    
    public void setOmniRange(org.eclipse.equinox.p2.metadata.VersionRange range) {
        checkUpdateOK();
        this.range = range;
    }
    
    /**
     * @deprecated use getUpdateSiteURI()
     */
    @Deprecated
    public String getUpdateSite() {
        if (updateSite == null) {
            return null;
        }
        // Turns the stored URI back to text with URIUtil.toUnencodedString, the same form toXML
        // writes.
        return URIUtil.toUnencodedString(updateSite);
    }

    /**
     * Returns the update site for this capability.
     */
    public URI getUpdateSiteURI() {
        return updateSite;
    }
    
    /**
     * @deprecated use setUpdateSiteURI()
     */
    @Deprecated
    public void setUpdateSite(String s) {
        // A string URIUtil cannot parse surfaces as IllegalArgumentException, with the
        // URISyntaxException as its cause.
        try {
            setUpdateSiteURI(URIUtil.fromString(s));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Could not parse update site URI: " + s, e);
        }
    }
    
    /**
     * Sets the update site for this capability.
     * 
     * @param uri
     *          the update site
     */
    public void setUpdateSiteURI(URI uri) {
        checkUpdateOK();
        // Normalizing here keeps the stored site equal to its own normalized form, which is the
        // first thing validate checks about it.
        updateSite = PulseURIUtil.normalize(uri);
    }
    
    @Override
    public IStatus validate(Set<ClientBlueprintRequirement> requirements) {
        // range is read from the field, not through getOmniRange, so a requirement whose range was
        // never set, or was absent from the XML, fails here.
        if (isEmpty(name) || isEmpty(namespace) || range == null)
            return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.provisioning", "Fields name, namespace, and range are all required");
        
        if (updateSite != null) {
            // A site read by fromXML is stored unnormalized; if normalizing would change it, the
            // requirement is rejected.
            if (!updateSite.equals(PulseURIUtil.normalize(updateSite))) {
                return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.provisioning", "Update site URLs must not end with trailing slashes");
            }
            boolean found = false;
            // Only ClientBlueprintUpdateSite entries count, compared by URI equality; for example,
            // a capability with site S passes only if the set holds an update site requirement
            // whose URI equals S, otherwise an ERROR status is returned.
            for (ClientBlueprintRequirement r : requirements) {
                if (!(r instanceof ClientBlueprintUpdateSite))
                    continue;
                ClientBlueprintUpdateSite update = (ClientBlueprintUpdateSite)r;
                if (updateSite.equals(update.getUpdateSiteURI())) {
                    found = true;
                    break;
                }
            }
            
            if (!found)
                return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.provisioning", "An update site requirement must exist for " + updateSite);
        }
        
        return Status.OK_STATUS;
    }
    
    @Override
    public boolean conflictsWith(ClientBlueprintRequirement req) {
        // Two capability requirements conflict whenever they share namespace and name, whatever
        // their ranges, filters or flags.
        if (!(req instanceof ClientBlueprintRequiredCapability))
            return false;
        ClientBlueprintRequiredCapability cap = (ClientBlueprintRequiredCapability)req;
        // The other requirement's namespace and name are dereferenced, so both must be set before
        // this is called.
        if (!cap.getNamespace().equals(namespace))
            return false;
        if (!cap.getName().equals(name))
            return false;
        return true;
    }
    
    public void setFlag(ClientBlueprintRequiredCapabilityFlag flag) {
        this.flag = flag;
    }
    
    public ClientBlueprintRequiredCapabilityFlag getFlag() {
        return flag;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ClientBlueprintRequiredCapability))
            return false;
        ClientBlueprintRequiredCapability cbrc = (ClientBlueprintRequiredCapability) obj;
        if (!eq(getFilter(), cbrc.getFilter()))
            return false;
        if (isGreedy() != cbrc.isGreedy())
            return false;
        if (isMultiple() != cbrc.isMultiple())
            return false;
        if (!eq(getName(), cbrc.getName()))
            return false;
        if (!eq(getNamespace(), cbrc.getNamespace()))
            return false;
        if (!eq(getOmniRange(), cbrc.getOmniRange()))
            return false;
        if (!eq(getUpdateSiteURI(), cbrc.getUpdateSiteURI()))
            return false;
        if (isOptional() != cbrc.isOptional())
            return false;
        if(!eq(getFlag(), cbrc.getFlag()))
            return false;
        return true;
    }
    
    @Override
    public int hashCode() {
        // Hashes only the filter, name, namespace and update site text, all of which equals also
        // compares, so equal objects get equal hashes.
        int result = 0;
        result = addToHash(result, getFilter());
        result = addToHash(result, getName());
        result = addToHash(result, getNamespace());
        result = addToHash(result, getUpdateSite());
        return result;
    }
    
    @Override
    public String toString() {
        return "Capability [namespace=" + getNamespace() + "; name=" + getName() + "; filter=" + getFilter() + "; greedy=" + isGreedy() + "; multiple=" + isMultiple() + "; optional=" + isOptional() + "; range=" + getOmniRange() + "; updateSite=" + getUpdateSiteURI() + "; flag=" + (getFlag() != null ? getFlag().name() : null) + "]";
    }
    
    @Override
    public ClientBlueprintRequirement clone() {
        // Copies the fields straight into the new object rather than through the setters; range
        // comes from getOmniRange, so an unset range becomes emptyRange in the copy.
        ClientBlueprintRequiredCapability result = new ClientBlueprintRequiredCapability();
        result.name = getName();
        result.namespace = getNamespace();
        result.filter = getFilter();
        result.multiple = isMultiple();
        result.optional = isOptional();
        result.greedy = isGreedy();
        if(getOmniRange()==null) {
        	// normalize a null range to 0.0.0
        	result.range = new org.eclipse.equinox.p2.metadata.VersionRange("0.0.0");
        } else {
        	result.range = getOmniRange();
        }
        result.updateSite = getUpdateSiteURI();
        result.flag = getFlag();
        return result;
    }
    
    @Override
    public void fromXML(Element element) {
        // Every field is overwritten, so reading into a used object keeps none of its former
        // values, except updateSite when that attribute fails to parse.
        name = getAttr(element, "name");
        namespace = getAttr(element, "namespace");

        filter = getAttr(element, "filter");
        multiple = getAttr(element, "multiple", false);
        optional = getAttr(element, "optional", false);
        greedy = getAttr(element, "greedy", false);
        
        String updateSiteURL = getAttr(element, "updateSite");
        if (updateSiteURL == null) {
            updateSite = null;
        } else {
            try {
                updateSite = URIUtil.fromString(updateSiteURL);
            } catch (URISyntaxException e) {
                // A bad URI is only logged; updateSite then keeps whatever value it held before
                // this call.
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not load URI from requirement: " + updateSiteURL, e);
            }
        }
        
        String rangeString = getAttr(element, "range");
        if (rangeString != null) {
            // A missing range attribute leaves range null, which validate reports as an error.
            range = new org.eclipse.equinox.p2.metadata.VersionRange(rangeString);
        } else {
            range = null;
        }
        
        // valueOf throws IllegalArgumentException when the attribute does not name a
        // ClientBlueprintRequiredCapabilityFlag constant; toXML writes name(), so its own output
        // reads back.
        flag = element.hasAttribute("flag") ? ClientBlueprintRequiredCapabilityFlag.valueOf(element.getAttribute("flag")) : null;
    }
    
    @Override
    public void toXML(Element element) {
        setAttr(element, "name", getName());
        setAttr(element, "namespace", getNamespace());
        setAttr(element, "filter", getFilter());
        setAttr(element, "multiple", isMultiple());
        setAttr(element, "optional", isOptional());
        setAttr(element, "greedy", isGreedy());
        // updateSite and flag are written only when set, so fromXML reads their absence back as
        // null.
        if (getUpdateSiteURI() != null) {
            setAttr(element, "updateSite", URIUtil.toUnencodedString(getUpdateSiteURI()));
        }
        // An unset range is written as the string form of VersionRange.emptyRange, which fromXML
        // then reads back as a set range that passes validate.
        setAttr(element, "range", getOmniRange() != null ? getOmniRange().toString() : "0.0.0");
        if (getFlag() != null) { 
            setAttr(element, "flag", getFlag().name());
        }
    }
    
    @Override
    protected RequirementInstallState determineInstallState(IClientBlueprintMeta meta, IProfile p) {
        // Without a profile there is nothing to query, so the requirement counts as not installed.
        if (p == null)
            return RequirementInstallState.NOTINSTALLED;
        
        // test that any version is installed
        Set<org.eclipse.equinox.p2.metadata.IRequirement> testRequirements = new HashSet<org.eclipse.equinox.p2.metadata.IRequirement>();
        // The first pass puts VersionRange.emptyRange in place of the range, so any installed
        // version of this namespace and name matches; if the matched set is not exactly the test
        // set, the result is NOTINSTALLED.
        testRequirements.add(MetadataFactory.createRequirement(
        		getNamespace(), getName(), org.eclipse.equinox.p2.metadata.VersionRange.emptyRange, 
        		getFilter(), isOptional(), isMultiple(), true
    		)
		);
        AnyRequirementQuery query=P2Provider.createIUsForRequirementsQuery(testRequirements);
        p.query(query, new NullProgressMonitor());
        if (!query.getMatchedRequirements().equals(testRequirements))
            return RequirementInstallState.NOTINSTALLED;
        
        // test that the specified version is installed
        testRequirements.clear();
        // The second pass uses the real range: a match means INSTALLED, otherwise some version is
        // present but outside the range, giving NEEDSUPDATE.
        testRequirements.add(MetadataFactory.createRequirement(
        		getNamespace(), getName(), getOmniRange(), 
        		getFilter(), isOptional(), isMultiple(), true
    		)
		);
        query=P2Provider.createIUsForRequirementsQuery(testRequirements);
        p.query(query, new NullProgressMonitor());
        if (query.getMatchedRequirements().equals(testRequirements))
            return RequirementInstallState.INSTALLED;

        return RequirementInstallState.NEEDSUPDATE;
    }
    
    @Override
    public String toPrettyString() {
        // Uses only the name, so it reads "requirement to null" when the name is unset.
        return "requirement to " + name;
    }
    
    @Override
    public boolean isSimilarTo(ClientBlueprintRequirement other) {
        if (other instanceof ClientBlueprintRequiredCapability) {
            ClientBlueprintRequiredCapability rhs = (ClientBlueprintRequiredCapability) other;
            // Scopes are compared first through the parent's areScopesSimilar; name and namespace
            // must then match, and both must be set on this object, since equals is called on
            // them.
            if (!areScopesSimilar(other)) {
                return false;
            }
            if (!getName().equals(rhs.getName())) {
                return false;
            }
            if (!getNamespace().equals(rhs.getNamespace())) {
                return false;
            }
            return true;
        }
        return false;
    }
    
    @Override
    public boolean equivalent(ClientBlueprintRequirement other) {
        // Looser than equals: only name, namespace and range matter, so the filter, the boolean
        // flags, the update site and the migration flag are ignored.
        if (!(other instanceof ClientBlueprintRequiredCapability)) {
            return false;
        }
        ClientBlueprintRequiredCapability rhs = (ClientBlueprintRequiredCapability)other;
        
        if (!eq(getName(), rhs.getName())) {
            return false;
        }
        if (!eq(getNamespace(), rhs.getNamespace())) {
            return false;
        }
        if (!eq(getOmniRange(), rhs.getOmniRange())) {
            return false;
        }
        
        return true;
    }
}
