/*
 * Represents a blueprint requirement for one optional capability, named by namespace and name, of
 * a catalog software item identified by its numeric catalog ID. Those three fields drive
 * validation, equality, conflict checks and XML round-tripping, while the resolved catalog
 * software is cached separately and is neither copied nor compared. To decide the install state,
 * it finds the catalog software, looks up the matching optional capability and queries the p2
 * profile twice: first for any version, then within the capability's omni range.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.client.common.eclipseaccess.AnyRequirementQuery;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.w3c.dom.Element;

public class ClientBlueprintRelatedSoftware extends ClientBlueprintRequirement {

    private String name = null;
    private String namespace = null;
    /**
     * -1 marks an unset ID; validate rejects it and toXML writes it out as '-1'.
     */
    private int catalogSoftwareID = -1;

    // cached catalog software, so it is not looked up again
    private ClientCatalogSoftware software; // resolved reference

    public int getCatalogSoftwareID() {
        return catalogSoftwareID;
    }

    public void setCatalogSoftwareID(int catalogSoftwareID) {
        checkUpdateOK();
        this.catalogSoftwareID = catalogSoftwareID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        checkUpdateOK();
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        checkUpdateOK();
        this.namespace = namespace;
    }

    public void markSoftwareInResolve(ClientCatalogSoftware software) {
        this.software = software;
    }

    public ClientCatalogSoftware retrieveSoftwareFromResolve() {
        return this.software;
    }

    @Override
    public IStatus validate(Set<ClientBlueprintRequirement> requirements) {
        // All three identifying fields must be set; the other requirements in the set are not
        // consulted.
        if (isEmpty(name) || isEmpty(namespace) || catalogSoftwareID == -1) {
            return new Status(IStatus.ERROR,
                    "com.privavik.pulse2.client.common.provisioning", //$NON-NLS-1$
                    "Fields name, namespace, and catalogSoftwareID are all required"); //$NON-NLS-1$
        }
        return Status.OK_STATUS;
    }

    @Override
    public boolean conflictsWith(ClientBlueprintRequirement requirement) {
        if (!(requirement instanceof ClientBlueprintRelatedSoftware)) {
            return false;
        }
        ClientBlueprintRelatedSoftware other = (ClientBlueprintRelatedSoftware) requirement;
        // Conflict means the same catalog ID, name and namespace, the same fields that equals
        // compares.
        if (this.catalogSoftwareID != other.catalogSoftwareID) {
            return false;
        }
        if (!eq(this.name, other.name)) {
            return false;
        }
        if (!eq(this.namespace, other.namespace)) {
            return false;
        }
        return true;
    }

    @Override
    public ClientBlueprintRequirement clone() {
        // The cached catalog software is not carried over, so the clone looks it up again when its
        // install state is needed.
        ClientBlueprintRelatedSoftware clone = new ClientBlueprintRelatedSoftware();
        clone.catalogSoftwareID = this.catalogSoftwareID;
        clone.name = this.name;
        clone.namespace = this.namespace;
        return clone;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ClientBlueprintRelatedSoftware)) {
            return false;
        }
        ClientBlueprintRelatedSoftware other = (ClientBlueprintRelatedSoftware) obj;
        if (catalogSoftwareID != other.getCatalogSoftwareID()) {
            return false;
        }
        if (!eq(this.name, other.getName())) {
            return false;
        }
        if (!eq(this.namespace, other.getNamespace())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Starts from the catalog ID and mixes in name and namespace, matching the fields that
        // equals uses.
        int hash = catalogSoftwareID;
        hash = addToHash(hash, name);
        hash = addToHash(hash, namespace);
        return hash;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Related [catalogSoftwareID="); //$NON-NLS-1$
        buf.append(catalogSoftwareID);
        buf.append(";namespace="); //$NON-NLS-1$
        buf.append(this.namespace);
        buf.append("; name="); //$NON-NLS-1$
        buf.append(this.name);
        buf.append("]"); //$NON-NLS-1$
        return buf.toString();
    }

    @Override
    public void fromXML(Element rootElement) {
        // A non-numeric ID attribute makes parseInt throw NumberFormatException, and then name and
        // namespace are not read.
        this.catalogSoftwareID = Integer.parseInt(getAttr(rootElement,
                "catalogSoftwareID")); //$NON-NLS-1$
        this.name = getAttr(rootElement, "name"); //$NON-NLS-1$
        this.namespace = getAttr(rootElement, "namespace"); //$NON-NLS-1$
    }

    @Override
    public void toXML(Element rootElement) {
        setAttr(rootElement, "catalogSoftwareID", String //$NON-NLS-1$
                .valueOf(this.catalogSoftwareID));
        setAttr(rootElement, "name", this.name); //$NON-NLS-1$
        setAttr(rootElement, "namespace", this.namespace); //$NON-NLS-1$
    }

    @Override
    protected RequirementInstallState determineInstallState(IClientBlueprintMeta meta, IProfile profile) {
        // Without a profile there is nothing to find the capability in.
        if (profile == null) {
            return RequirementInstallState.NOTINSTALLED;
        }
        Set<IRequirement> optionalRequirements = new HashSet<IRequirement>();
        ClientCatalogSoftware catalogSoftware = retrieveSoftwareFromResolve();
        // Uses the cached software when present; otherwise looks it up in the blueprint's catalog
        // and caches it. A null result, rather than a state, means the state could not be decided
        // because the catalog failed to load or does not contain this ID.
        if (catalogSoftware == null) {
            ClientCatalog catalog;
            try {
                catalog = ClientCatalogServices.getCatalogForBlueprint(meta);
            } catch (CoreException ce) {
                return null;
            }
            catalogSoftware = catalog.getSoftwareByID(getCatalogSoftwareID());
            if (catalogSoftware == null) {
                return null;
            }
            markSoftwareInResolve(catalogSoftware);
        }
        ClientCatalogSoftwareRequiredCapability rc = catalogSoftware
                .getOptionalCapability(getNamespace(), getName());
        // Also null when the software has no optional capability with this namespace and name.
        if (rc == null) {
            return null;
        }
        // The requirement is non-optional and greedy, keeps the capability's filter and multiple
        // flag, and uses VersionRange.emptyRange, which in p2 spans every version, so this query
        // only asks whether some version is in the profile.
        optionalRequirements.add(MetadataFactory.createRequirement(
                rc.getNamespace(), rc.getName(), VersionRange.emptyRange,
                rc.getFilter(), false, rc.isMultiple(), true));

        AnyRequirementQuery queryAnyVersion = P2Provider
                .createIUsForRequirementsQuery(optionalRequirements);
        profile.query(queryAnyVersion, new NullProgressMonitor());
        // The query reports the requirements it matched; since the set holds exactly one
        // requirement, equality means that capability was found.
        if (queryAnyVersion.getMatchedRequirements().equals(
                optionalRequirements)) {
            // The same set is reused, now bounded by the omni range: a match means INSTALLED, a
            // miss means some version is present but outside that range, hence NEEDSUPDATE, while
            // a miss on the first query gives NOTINSTALLED.
            optionalRequirements.clear();
            optionalRequirements.add(MetadataFactory
                    .createRequirement(rc.getNamespace(), rc.getName(), rc
                            .getOmniRange(), rc.getFilter(), false, rc
                            .isMultiple(), true));
            AnyRequirementQuery queryOmniVersion = P2Provider
                    .createIUsForRequirementsQuery(optionalRequirements);
            profile.query(queryOmniVersion, new NullProgressMonitor());
            if (queryOmniVersion.getMatchedRequirements().equals(
                    optionalRequirements)) {
                // satisfied!
                return RequirementInstallState.INSTALLED;
            }
            return RequirementInstallState.NEEDSUPDATE;
        }
        return RequirementInstallState.NOTINSTALLED;
    }

    @Override
    public String toPrettyString() {
        return "related software for " + name; //$NON-NLS-1$
    }

    @Override
    public boolean isSimilarTo(ClientBlueprintRequirement r) {
        if (r instanceof ClientBlueprintRelatedSoftware) {
            ClientBlueprintRelatedSoftware other = (ClientBlueprintRelatedSoftware) r;
            if (!areScopesSimilar(r)) {
                return false;
            }
            // Similar means similar scopes and the same name; namespace and catalog ID are not
            // compared, so two requirements can be similar without conflicting.
            return getName().equals(other.getName());
        }
        return false;
    }
}
