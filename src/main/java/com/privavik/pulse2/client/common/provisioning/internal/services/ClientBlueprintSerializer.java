/*
 * Writes a client blueprint into a DOM element, and sorts the known requirement classes into
 * compatibility modes so one blueprint can be written for readers that understand only some
 * requirement types. Each SerializerMode constant claims its own group of requirement classes
 * while the enum loads, and records them in the shared mappedRequirements set. ALL reuses that
 * set, so it covers every class claimed before it. toXML writes the blueprint's top-level
 * attributes and represented IDs only for V25 and ALL. Then, for every scope, it writes a scope
 * element that holds only the requirements the chosen mode claims, and it fails on any class that
 * no mode claims.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintEnablements;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredPulseVersion;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintTouchpointData;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintWorkspaceConfiguration;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintRequirementFacade;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.Version;
import org.w3c.dom.Element;

/**
 * This class keeps track of the version compatibility. You must update this
 * if you have added requirements to an old compatibility version, or add
 * new compatibility versions and handle serialization of both old and new
 * requirements. Failure to do so means installing an older client won't work
 * correctly as it will not be able to handle entries serialized with newer versions
 * of requirements.
 */
public class ClientBlueprintSerializer
{
    /**
     * Shared registry of every requirement class claimed by a SerializerMode constant. The
     * constant constructors fill it in declaration order, V25 then V30. ALL then holds this same
     * set as its own, so the set must be complete before ALL is created, and the order of the
     * constants ensures that.
     */
    private static final Set<Class<? extends ClientBlueprintRequirement>> mappedRequirements = new HashSet<Class<? extends ClientBlueprintRequirement>>();
    
    /**
     * You must make sure that each entry has its own unique set of classes
     *
     */
    public enum SerializerMode
    {
        // The version of the oldest requirements
        V25(ClientBlueprintBranding.class, ClientBlueprintEnablements.class, ClientBlueprintProperties.class, ClientBlueprintRelatedSoftware.class, ClientBlueprintRequiredCapability.class,
                ClientBlueprintRequiredPulseVersion.class, ClientBlueprintRequiredSoftware.class, ClientBlueprintTouchpointData.class, ClientBlueprintUpdateSite.class),
        V30(ClientBlueprintSharedWithGroup.class, ClientBlueprintSharedWithMember.class, ClientBlueprintWorkspaceConfiguration.class),
        // all the newest serialization versions are represented by this all constant; as long as the entries above it stay unchanged more recent versions can be just added with a new entry to the requirements list
        ALL(1);
        
        /**
         * Requirement classes this mode writes. They are matched by exact class, so a subclass of
         * a listed class does not count as handled.
         */
        private Set<Class<? extends ClientBlueprintRequirement>> requirements;
        
        /**
         * Copies the given classes, rejects any already claimed by an earlier constant, then
         * registers them. Example: V25 finds the registry empty and registers its nine classes;
         * V30 checks its three against those nine, finds no overlap, and the registry grows to
         * twelve. An overlap throws IllegalArgumentException while the enum initializes, so the
         * enum class fails to initialize.
         */
        private SerializerMode(Class<? extends ClientBlueprintRequirement>... requirements)
        {
            this.requirements = new HashSet<Class<? extends ClientBlueprintRequirement>>(Arrays.asList(requirements));
            Set<Class<? extends ClientBlueprintRequirement>> overlaps = new HashSet<Class<? extends ClientBlueprintRequirement>>(this.requirements);
            // check for overlaps with previous entries; that would cause errors during serialization
            overlaps.retainAll(mappedRequirements);
            if (!overlaps.isEmpty())
                throw new IllegalArgumentException("Requirements already mapped : " + overlaps);
            mappedRequirements.addAll(this.requirements); // add the current entries to requirement list
        }
        
        // used by ALL, which handles every requirement mapped by the other modes
        private SerializerMode(int all)
        {
            // Shares the registry itself rather than copying it, so ALL handles exactly the
            // classes registered by the constants declared before it. The int argument only
            // selects this constructor.
            this.requirements = mappedRequirements;
        }
        
        public boolean handlesRequirement(Class<? extends ClientBlueprintRequirement> requirementType)
        {
            return requirements.contains(requirementType);
        }
        
        /**
         * Ignores this mode's own set and asks whether any mode claimed the class. toXML uses it
         * to tell an unknown class, which is an error, from one that the current mode merely
         * leaves out, which is skipped.
         */
        public boolean anyCompatibilityHandlesRequirement(Class<? extends ClientBlueprintRequirement> requirementType)
        {
            return mappedRequirements.contains(requirementType);
        }
    }
    
    public static void toXML(final IClientBlueprintMeta blueprint, SerializerMode compatibility, Element serialized)
    {
        // Computes the blueprint package prefix with its trailing dot, e.g.
        // 'com.privavik.pulse2.client.common.provisioning.blueprint.'. That prefix is cut from
        // each requirement class name below, so ClientBlueprintBranding is written as just
        // 'ClientBlueprintBranding'.
        String pkgName = ClientBlueprint.class.getName();
        pkgName = pkgName.substring(0, pkgName.lastIndexOf(".") + 1);

        // Blueprint-level attributes and represented IDs are written only in V25 and ALL. A V30
        // pass therefore produces only scope elements carrying the V30 requirement types.
        if (compatibility == SerializerMode.V25 || compatibility == SerializerMode.ALL)
        {
            serialized.setAttribute("id", blueprint.getPrimaryID());
            serialized.setAttribute("realmID", String.valueOf(blueprint.getRealmID()));
            serialized.setAttribute("serverBased", String.valueOf(blueprint.isServerBased()));
            serialized.setAttribute("orphaned", String.valueOf(blueprint.isOrphanedFromServer()));
            serialized.setAttribute("revision", String.valueOf(blueprint.getRevision()));
            serialized.setAttribute("queuedChanges", String.valueOf(blueprint.hasQueuedChanges()));
            serialized.setAttribute("cataloguid", String.valueOf(blueprint.getCatalogUID()));
            
            // A blueprint without a compatibility version is recorded as 2.5.0, so the attribute
            // is always present.
            Version compatibilityVersion = blueprint.getCompatibilityVersion();
            if (compatibilityVersion == null)
                compatibilityVersion = Version.createOSGi(2, 5, 0);
            serialized.setAttribute("compatibilityVersion", compatibilityVersion.toString());
            
            if (blueprint.getTargetEnvironment() != null)
                serialized.setAttribute("targetEnvironment", blueprint.getTargetEnvironment());
            
            if (blueprint.isShared())
                serialized.setAttribute("shared", "true");
            
            if (blueprint.getFilter() != null)
                serialized.setAttribute("filter", blueprint.getFilter());
            
            for (String id : blueprint.getRepresentedIDs())
            {
                Element representedElement = serialized.getOwnerDocument().createElement("representedID");
                representedElement.setAttribute("id", id);
                serialized.appendChild(representedElement);
            }
            

            // Negative user IDs are left out; 0 and above are written.
            if (blueprint.getUserID() >= 0)
                serialized.setAttribute("userID", String.valueOf(blueprint.getUserID()));

            // Always written, even as an empty string when the scope collection is null or empty.
            // Names are joined with '|', e.g. BASE and SHARED give 'BASE|SHARED'.
            StringBuffer unmodifiableScopesText = new StringBuffer();
            if (blueprint.getUnmodifiableScopes() != null)
            {
                for (ClientBlueprintRequirementScope unmodifiableScope : blueprint.getUnmodifiableScopes())
                {
                    if (unmodifiableScopesText.length() > 0)
                        unmodifiableScopesText.append('|');
                    unmodifiableScopesText.append(unmodifiableScope.name());
                }
            }
            serialized.setAttribute("unmodifiableScopes", unmodifiableScopesText.toString());

            StringBuffer folderIDsText = new StringBuffer();
            // Unlike unmodifiableScopes, folderIDs is left out entirely when there are no folder
            // IDs. Otherwise the IDs are joined with commas, e.g. 3 and 7 give '3,7'.
            if ((blueprint.getAssociatedFolderIDs() != null) && (!blueprint.getAssociatedFolderIDs().isEmpty()))
            {
                for (Integer folderID : blueprint.getAssociatedFolderIDs())
                {
                    if (folderIDsText.length() > 0)
                        folderIDsText.append(',');
                    folderIDsText.append(folderID.toString());
                }
                serialized.setAttribute("folderIDs", folderIDsText.toString());
            }
        }
        
        // Every scope gets an element in every mode, even when none of its requirements are
        // written. The revision attribute is added only when the server revision is zero or more.
        for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values())
        {
            Element scopeElement = serialized.getOwnerDocument().createElement("scope");
            scopeElement.setAttribute("name", scope.name());
            
            // store the server revision for it
            final long revisionForScope = blueprint.getServerRevisionForScope(scope);
            if (revisionForScope >= 0)
                scopeElement.setAttribute("revision", String.valueOf(revisionForScope));
            
            serialized.appendChild(scopeElement);
            
            for (ClientBlueprintRequirement requirement : blueprint.getRequirementsByScope(scope))
            {
                // Facades are unwrapped first, so the class checks and the written class name
                // refer to the wrapped requirement's own class.
                if (requirement instanceof IClientBlueprintRequirementFacade)
                {
                    requirement = ((IClientBlueprintRequirementFacade)requirement).getActualRequirement();
                }
                
                // Checked before the mode filter, so an unregistered class stops serialization in
                // every mode, including a mode that would have skipped it.
                if (!compatibility.anyCompatibilityHandlesRequirement(requirement.getClass()))
                    throw new IllegalStateException("No serializer mode handles this requirement; unable to proceed: " + requirement.getClass().getName());
                
                if (!compatibility.handlesRequirement(requirement.getClass()))
                    continue; // this requirement is not handled by the current mode
                
                Element requirementElement = serialized.getOwnerDocument().createElement("requirement");
                requirementElement.setAttribute("class", requirement.getClass().getName().substring(pkgName.length()));
                scopeElement.appendChild(requirementElement);
                
                // The element is attached to its scope before the requirement fills in its own
                // attributes and children.
                requirement.toXML(requirementElement);
            }
        }
    }
}
