/*
 * Holds a set of user enablement types that a blueprint requests for the profile. Any two
 * enablement requirements conflict, and merging them gives the union of their sets. fromXML and
 * toXML store the set as a single '|'-separated attribute of enum constant names.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.model.UserEnablementType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.w3c.dom.Element;

/**
 * A blueprint requirement that represents the enablement changes into the profile
 * 
 */
public class ClientBlueprintEnablements extends ClientBlueprintRequirement {
	/**
	 * An EnumSet keeps entries unique and iterates in enum declaration order, which fixes the
	 * order toXML writes them in.
	 */
	private EnumSet<UserEnablementType> enablements = EnumSet.noneOf(UserEnablementType.class);
	
	public Set<UserEnablementType> getRequiredEnablements() {
		return Collections.unmodifiableSet(this.enablements);
	}
	
	public void addRequiredEnablement(UserEnablementType enablement) {
		enablements.add(enablement);
	}
	
	public void removeRequiredEnablement(UserEnablementType enablement) {
		enablements.remove(enablement);
	}

	public ClientBlueprintRequirement mergeWith(
			ClientBlueprintRequirement requirement) {
		// conflictsWith doubles as the type check: non-enablement input returns null, so the cast
		// below cannot fail. The result is a new object holding the union, and neither input
		// changes.
		if( !conflictsWith(requirement)){ return null; }
		ClientBlueprintEnablements that = (ClientBlueprintEnablements)requirement;
		ClientBlueprintEnablements result = new ClientBlueprintEnablements();
		result.enablements.addAll(this.enablements);
		result.enablements.addAll(that.enablements);
		
		return result;
	}

	
	public IStatus validate(
			Set<ClientBlueprintRequirement> additionalRequirements) {
		return Status.OK_STATUS;
	}

	public boolean conflictsWith(ClientBlueprintRequirement requirement) {
		if( !(requirement instanceof ClientBlueprintEnablements) ){ return false; }
		return true;
	}
	
	public ClientBlueprintRequirement clone() {
		ClientBlueprintEnablements result = new ClientBlueprintEnablements();
		result.enablements.addAll(this.enablements);
		return result;
	}
	
	public boolean equals(Object obj) {
		if( !(obj instanceof ClientBlueprintEnablements) ){ return false; }
		// Set equality goes by contents, so the other's read-only view equals an EnumSet with the
		// same members.
		return ((ClientBlueprintEnablements)obj).getRequiredEnablements().equals(enablements);
	}
	
	public int hashCode() {
		return enablements.hashCode();
	}
	
	public String toString() {
		return "Enablements [enablements=" + enablements + "]";
	}

	
	public void fromXML(Element el) {
		if( el.hasAttribute("enablements") ){
			// The bar is escaped because split takes a regular expression. Names that match no
			// UserEnablementType are dropped silently. Parsed values are added to any already held
			// rather than replacing them.
			String[] enp = el.getAttribute("enablements").split("\\|");
			for (String ep : enp) {
				try {
					enablements.add(UserEnablementType.valueOf(ep));
				} catch (IllegalArgumentException e) {
				}
			}
		}
	}

	public void toXML(Element el) {
		// Example: constants named A and B, declared in that order, yield "A|B". An empty set
		// writes no attribute, so a later fromXML adds nothing.
		StringBuffer sb = new StringBuffer();
		for (UserEnablementType et : enablements) {
			if( sb.length() > 0 ){ sb.append('|'); }
			sb.append(et.name());
		}
		if( sb.length() > 0 ){
		el.setAttribute("enablements", sb.toString());
		}
	}
	
	
	protected RequirementInstallState determineInstallState(
			IClientBlueprintMeta parent, IProfile profile) {
		return RequirementInstallState.NOTAPPLICABLE;
	}
	
	public String toPrettyString() {
		return "enablement changes";
	}
	
}
