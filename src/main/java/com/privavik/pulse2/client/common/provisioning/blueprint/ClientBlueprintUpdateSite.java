/*
 * Models one repository location that a client blueprint requires: a normalized URI, an alias,
 * switches for fetching artifacts and metadata from it, and an optional flag. The URI setters and
 * fromXML pass the URI through PulseURIUtil.normalize, and validate rejects a missing URI or
 * alias, or a URI that differs from its normalized form. conflictsWith treats two entries with
 * equal URIs as the same site, and mergeWith combines such a pair. toXML and fromXML use the same
 * attribute names, so an entry can be written and read back.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.common.util.PulseURIUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.w3c.dom.Element;

public class ClientBlueprintUpdateSite extends ClientBlueprintRequirement {
   
    /**
     * Set in normalized form by setUpdateSiteURI, the deprecated string setter and fromXML;
     * mergeWith and clone copy it from another instance without normalizing again.
     */
    URI updateSite = null;
    String alias = null;
    /**
     * Both switches start as true, and fromXML passes true as the default to getAttr when reading
     * them.
     */
    boolean artifacts = true;
    boolean metadata = true;
    /**
     * Optional marker. fromXML leaves it unchanged when the attribute is absent or names no enum
     * constant; clone copies it, mergeWith does not.
     */
    private ClientBlueprintUpdateSiteFlag flag;

    /** existing flags */
    public enum ClientBlueprintUpdateSiteFlag{
        NEEDS_MIGRATION_TO_REALM_SOFTWARE
    }
	
    @Deprecated
    public String getUpdateSite() {		
		// Uses URIUtil.toUnencodedString, the same string form that toXML writes.
		return URIUtil.toUnencodedString(updateSite);
	}

    public URI getUpdateSiteURI(){
        return updateSite;
    }

    @Deprecated
    public void setUpdateSite(String updateSite) {
        // A string that URIUtil.fromString cannot parse is rethrown as an unchecked
        // IllegalArgumentException wrapping the URISyntaxException.
        try {
            setUpdateSiteURI(URIUtil.fromString(updateSite));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Could not set update site: " + updateSite, e);
        }
    }

    public void setUpdateSiteURI(URI uri){
        // checkUpdateOK runs before the field changes, as it does in the alias, artifacts and
        // metadata setters.
        checkUpdateOK();
        this.updateSite = PulseURIUtil.normalize(uri);
    }

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		checkUpdateOK();
		this.alias = alias;
	}
	
	public boolean isArtifacts() {
		return artifacts;
	}

	public void setArtifacts(boolean artifacts) {
		checkUpdateOK();
		this.artifacts = artifacts;
	}

	public boolean isMetadata() {
		return metadata;
	}

	public void setMetadata(boolean metadata) {
		checkUpdateOK();
		this.metadata = metadata;
	}

	public IStatus validate(Set<ClientBlueprintRequirement> parentBlueprintsRequirements) {
		// The null checks come first, so the normalization comparison below never receives a null
		// URI.
		if (updateSite == null || alias == null)
			return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.provisioning", "Fields updateSite and alias are both required");
		
		// Any difference between the stored URI and its normalized form is reported with the
		// trailing-slash message.
		if (!updateSite.equals(PulseURIUtil.normalize(updateSite)))
			return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.provisioning", "Update site URLs must not end with trailing slashes");
		
		return Status.OK_STATUS;
	}

	public boolean conflictsWith(ClientBlueprintRequirement req) {
		if (!(req instanceof ClientBlueprintUpdateSite))
			return false;
		
		ClientBlueprintUpdateSite otherUpdateSite = (ClientBlueprintUpdateSite) req;
		// Only the URI decides a conflict; alias, switches and flag are ignored. For example,
		// entries for the same URI with aliases a and b conflict. A null URI on the other entry
		// never conflicts.
		if (otherUpdateSite.updateSite != null && otherUpdateSite.updateSite.equals(updateSite))
			return true;
		return false;
	}

	public ClientBlueprintRequirement mergeWith(ClientBlueprintRequirement req) {
		// Requirements of another type, and update sites with a different URI, give null instead
		// of a merged entry.
		if (!conflictsWith(req)) 
			return null;
		
		ClientBlueprintUpdateSite otherUpdateSite = (ClientBlueprintUpdateSite) req;
		
		ClientBlueprintUpdateSite mergedUpdateSite = new ClientBlueprintUpdateSite();

		// The merged entry keeps this entry's URI and alias, and each switch is on if either side
		// has it on: artifacts true with false merges to true.
		mergedUpdateSite.updateSite = updateSite;
		mergedUpdateSite.alias = alias;
        mergedUpdateSite.artifacts = artifacts || otherUpdateSite.artifacts;
        mergedUpdateSite.metadata = metadata || otherUpdateSite.metadata;

		return mergedUpdateSite;
	}

	@Override
	public boolean equals(Object obj) {
		if (! (obj instanceof ClientBlueprintUpdateSite))
			return false;
		
		ClientBlueprintUpdateSite other = (ClientBlueprintUpdateSite) obj;
        // Compares URI, alias and both switches but not the flag; hashCode uses only URI and
        // alias, so equal objects hash alike.
        if (eq(getUpdateSiteURI(), other.getUpdateSiteURI())
				&& eq(getAlias(), other.getAlias())
				&& isMetadata() == other.isMetadata()
				&& isArtifacts() == other.isArtifacts() )
			return true;
		return false;
	}
	
	@Override
	public int hashCode() {
        int hc = 0;
        hc = addToHash(hc, getUpdateSiteURI());
        hc = addToHash(hc, getAlias());
        return hc;
	}

	@Override
	public String toString() {
		return "Update Site [url=" + updateSite + "; alias=" + alias
				+ "; artifacts=" + artifacts + "; metadata=" + metadata + "]";
	}

	@Override
	public ClientBlueprintRequirement clone() {
		ClientBlueprintUpdateSite copy = new ClientBlueprintUpdateSite();
		copy.alias = alias;
		copy.updateSite = updateSite;
		copy.metadata = metadata;
		copy.artifacts = artifacts;
		copy.flag = flag;
		return copy;
	}

	@Override
	public void fromXML(Element e) {
	    try {
           // The URI is parsed first, so a malformed value throws IllegalArgumentException before
           // alias and the switches are read.
           this.updateSite = URIUtil.fromString(getAttr(e, "updateSite"));
        } catch (URISyntaxException ex) {
           throw new IllegalArgumentException("Could not read client blueprint update site.", ex);
        }
        this.updateSite = PulseURIUtil.normalize(this.updateSite);
		this.alias = getAttr(e, "alias");
		this.metadata = getAttr(e, "metadata", true);
		this.artifacts = getAttr(e, "artifacts", true);
        // The catch lets an element whose flag names no enum constant still load; the flag then
        // keeps its previous value.
        if (e.hasAttribute("flag")) {
            try {
                this.flag = ClientBlueprintUpdateSiteFlag.valueOf(e.getAttribute("flag"));
            } catch (Throwable t) {
                // we just ignore this flag
            }
        }
	}

	@Override
	public void toXML(Element e) {
        setAttr(e, "updateSite", URIUtil.toUnencodedString(updateSite));
		setAttr(e, "alias", alias);
		setAttr(e, "metadata", metadata);
		setAttr(e, "artifacts", artifacts); 
        if (flag != null) {
            setAttr(e, "flag", flag.name());
        }
	}

	@Override
	protected RequirementInstallState determineInstallState(IClientBlueprintMeta meta, IProfile profile) {
		// An update site never has an install state to compute, so it always reports
		// NOTAPPLICABLE.
		return RequirementInstallState.NOTAPPLICABLE;
	}

	@Override
	public String toPrettyString() {
		return "update site " + alias;
	}

    public void setFlag(final ClientBlueprintUpdateSiteFlag flag) { 
        this.flag = flag;
    }

    public ClientBlueprintUpdateSiteFlag getFlag() {
        return flag;
    }

    public boolean isSimilarTo(ClientBlueprintRequirement requirement) {
        if (requirement instanceof ClientBlueprintUpdateSite) {
            // Scopes must pass areScopesSimilar before the URIs are compared; unlike
            // conflictsWith, this calls equals on this entry's own URI.
            if(!areScopesSimilar(requirement)) {
                return false;
            }
            ClientBlueprintUpdateSite otherUpdateSite = (ClientBlueprintUpdateSite) requirement;
            return getUpdateSiteURI().equals(otherUpdateSite.getUpdateSiteURI());
        }
        return false;
    }

}
