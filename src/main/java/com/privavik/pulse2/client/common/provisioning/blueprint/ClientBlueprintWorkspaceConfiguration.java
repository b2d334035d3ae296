/*
 * Represents a workspace configuration file carried by a blueprint: a SystemConfigurationType, a
 * file name, a timestamp in milliseconds and the file's text content. fromXML reads type, fileName
 * and date from attributes and the content from a child data element, and toXML writes the same
 * shape back. validate scans the requirements of parent blueprints and returns an error when one
 * of them is a workspace configuration of the same type. This rejects a second configuration of
 * that type along the chain.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.model.SystemConfigurationType;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

public class ClientBlueprintWorkspaceConfiguration extends ClientBlueprintRequirement {

	private SystemConfigurationType type;
	private String fileName;
	/**
	 * Epoch milliseconds. fromXML sets it to the current time whenever the date attribute is blank
	 * or is not a long.
	 */
	private Long date;
	private String data;

	@Override
	public ClientBlueprintRequirement clone() {
		ClientBlueprintWorkspaceConfiguration copy = new ClientBlueprintWorkspaceConfiguration();
		copy.type = this.type;
		copy.fileName = this.fileName;
		copy.date = this.date;
		copy.data = this.data;
		return copy;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ClientBlueprintWorkspaceConfiguration)) {
			return false;
		}
		ClientBlueprintWorkspaceConfiguration bwc = (ClientBlueprintWorkspaceConfiguration) obj;
		// All four fields take part, with the enum type compared by identity.
		return (eq(this.getData(), bwc.getData())
				&& eq(this.getDate(), bwc.getDate())
				&& eq(this.getFileName(), bwc.getFileName()) &&
				this.getType() == bwc.getType());
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}

    @Override
    protected RequirementInstallState determineInstallState(IClientBlueprintMeta environmentBlueprint,
            IProfile profile) {
        return RequirementInstallState.NOTAPPLICABLE;
    }

	@Override
	public void fromXML(Element e) {
		// A missing type attribute leaves the type null, while a value that names no constant
		// makes valueOf throw IllegalArgumentException.
		this.type = getAttr(e, "type") == null ? null : SystemConfigurationType.valueOf(e.getAttribute("type"));
		this.fileName = e.getAttribute("fileName") == null ? "" : e.getAttribute("fileName");
		// The current time is stored first so it serves as the fallback. With no date, a blank
		// date or a non-numeric one such as "abc", the field keeps this value, and only the
		// non-numeric case logs a warning.
		this.date = Calendar.getInstance().getTimeInMillis();
		String s = e.getAttribute("date");
		if (s != null && s.trim().length() > 0) {
			try {
				this.date = Long.parseLong(e.getAttribute("date"));
			} catch (NumberFormatException nfe) {
				String message = MessageFormat
						.format("Unable to parse date from xml payload, "
								+ "content was \"{0}\", needed long value to parse. "
								+ "Using current date {1}",
								e.getAttribute("date"), this.date.toString());
				Logger.getLogger(
						ClientBlueprintWorkspaceConfiguration.class.getName())
						.log(Level.WARNING, message, nfe);
			}
		}
		
		// The content comes from the first data child, the element that toXML creates.
		Element dataElement = MaynstallElements.findFirstChild(e, "data");
		this.data = MaynstallElements.extractText(dataElement);
	}

	@Override
	public String toPrettyString() {
		return "Workspace requirement type: " + this.type;
	}

	@Override
	public void toXML(Element e) {
		// Type and date must be set before serializing, because type.name() and
		// Long.toString(date) are called on them directly.
		e.setAttribute("type", type.name());
		e.setAttribute("fileName", fileName);
		e.setAttribute("date", Long.toString(date));
		
		Element dataElement = MaynstallElements.createElement(e, "data");

		// A null content value is written as empty text rather than omitted.
		if (data == null) {
			MaynstallElements.encodeText(dataElement, "");
		} else {
			MaynstallElements.encodeText(dataElement, data, true);
		}
	}

	@Override
	public IStatus validate(Set<ClientBlueprintRequirement> parentBlueprintsRequirements) {
		for (ClientBlueprintRequirement clientBlueprintRequirement : parentBlueprintsRequirements) {
			if (clientBlueprintRequirement instanceof ClientBlueprintWorkspaceConfiguration) {
				ClientBlueprintWorkspaceConfiguration other = (ClientBlueprintWorkspaceConfiguration) clientBlueprintRequirement;
				// Types match by identity or by equal names. The first parent requirement with a
				// matching type ends the scan with an ERROR that names that requirement's scope.
				if (other.getType()==this.type || other.getType().name().equals(this.type.name())) {
					return new Status(IStatus.ERROR,
							"com.privavik.pulse2.client.common.provisioning",
							"Invalid blueprint duplicate workspace requirement type: " +this.type +"scope: "+clientBlueprintRequirement.getScopeIfKnown());
				} 
			}
		}
		// An empty parent set, or one with no workspace configuration of this type, passes.
		return Status.OK_STATUS;
	}

	public SystemConfigurationType getType() {
		return type;
	}
	
	public void setType(SystemConfigurationType type) {
		this.type = type;
	}
	public String getFileName() {
		return fileName;
	}

	public Long getDate() {
		return date;
	}

	public String getData() {
		return data;
	}
	
	public void setData(String data) {
	   this.data = data;
   }

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setDate(Long date) {
		this.date = date;
	}

	@Override
	public String toString() {
		return "[ Name:"+this.type.name()+" | Date:"+Long.toString(this.date)+"| FileName: "+this.fileName+ " | Data: "+this.data+" ]";
	}
}
