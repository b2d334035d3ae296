/*
 * Holds the touchpoint configuration for an install root: a touchpoint type, a data version and,
 * per phase name, an ordered list of action strings kept in a sorted map. Each mutator of the type
 * or actions first calls checkUpdateOK, so it throws once the base class has locked the
 * requirement. Two instances with the same type conflict, and mergeWith combines them by taking
 * the argument's type, version and actions and appending this instance's actions that the argument
 * lacks. fromXML and toXML map phases to phase child elements with an id attribute, and actions to
 * action child elements holding text.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

/**
 * A configuration of touchpoints for an install root
 * 
 * 
 */

public class ClientBlueprintTouchpointData extends ClientBlueprintRequirement {
	/**
	 * validate returns an ERROR status when this is null or blank; conflictsWith and isSimilarTo
	 * call equals on it.
	 */
	private String type;
	private String touchPointDataVersion;
	/**
	 * The TreeMap keeps phases in name order, which fixes the order of phase elements written by
	 * toXML.
	 */
	private SortedMap<String, List<String>> actionsByPhase = new TreeMap<String, List<String>>();

	public String getTouchpointType() {
		return type;
	}

	public void setTouchpointType(String type) {
		checkUpdateOK();
		this.type = type;
	}

	public SortedSet<String> getPhases() {
		return Collections
				.unmodifiableSortedSet(new TreeSet<String>(actionsByPhase
						.keySet()));
	}

	/**
	 * Returns null for an unknown phase, otherwise a read-only view of the live list.
	 */
	public List<String> getActionsByPhase(String phase) {
		List<String> val = actionsByPhase.get(phase);
		if (val == null)
			return val;
		return Collections.unmodifiableList(val);
	}

	public void addAction(String phase, String action) {
		checkUpdateOK();
		getOrCreateActions(phase);
		actionsByPhase.get(phase).add(action);
	}

	public void removeAction(String phase, String action) {
		checkUpdateOK();
		// Creating the list first avoids a null lookup; if the phase ends up empty, including one
		// just created, it is dropped from the map.
		getOrCreateActions(phase);
		actionsByPhase.get(phase).remove(action);
		if (actionsByPhase.get(phase).isEmpty())
			actionsByPhase.remove(phase);
	}

	public void addActions(String phase, List<String> actions) {
		checkUpdateOK();
		getOrCreateActions(phase).addAll(actions);
	}

	/**
	 * Unlike removeAction, this leaves an emptied phase in the map, which toXML then writes as a
	 * phase element with no actions.
	 */
	public void removeActions(String phase, List<String> actions) {
		checkUpdateOK();
		getOrCreateActions(phase).removeAll(actions);
	}

	public boolean conflictsWith(ClientBlueprintRequirement req) {
		if (!(req instanceof ClientBlueprintTouchpointData))
			return false;
		return type.equals(((ClientBlueprintTouchpointData) req).type);
	}

	/**
	 * Example: this has install=[a,b] and the argument has install=[b,c]; the argument's [b,c] is
	 * copied first, then a is appended as the one action not already present, giving [b,c,a].
	 */
	public ClientBlueprintRequirement mergeWith(ClientBlueprintRequirement req) {
		// Only touchpoints of the same type merge; anything else yields null.
		if (!conflictsWith(req))
			return null;
		ClientBlueprintTouchpointData merged = new ClientBlueprintTouchpointData();
		ClientBlueprintTouchpointData r = (ClientBlueprintTouchpointData) req;
		merged.setTouchPointDataVersion(r.getTouchPointDataVersion());
		merged.setTouchpointType(r.getTouchpointType());
		for (String i : r.getPhases()) merged.addActions(i, r.getActionsByPhase(i));
		for (String i : actionsByPhase.keySet()) {
			// This instance's empty phases are skipped, so they appear only if the argument also
			// has them.
			if (actionsByPhase.get(i).isEmpty())
				continue;
			List<String> list = merged.getOrCreateActions(i);
			List<String> load = new ArrayList<String>(actionsByPhase.get(i));
			load.removeAll(list);
			list.addAll(load);
		}
		return merged;
	}

	private List<String> getOrCreateActions(String phase) {
		List<String> actions = actionsByPhase.get(phase);
		if (actions == null) {
			actions = new ArrayList<String>();
			actionsByPhase.put(phase, actions);
		}
		return actions;
	}

	public IStatus validate(Set<ClientBlueprintRequirement> reqs) {
		if (isEmpty(type))
			return new Status(IStatus.ERROR,
					"com.privavik.pulse2.client.common.provisioning",
					"Touchpoint's type is required");
		return Status.OK_STATUS;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ClientBlueprintTouchpointData))
			return false;
		ClientBlueprintTouchpointData r = (ClientBlueprintTouchpointData) obj;
		if (!eq(type, r.getTouchpointType()))
			return false;
		// touchPointDataVersion is not compared, so instances differing only in version are equal,
		// consistent with hashCode.
		if (!actionsByPhase.equals(r.getActionsByPhase()))
			return false;
		return true;
	}

	public SortedMap<String, List<String>> getActionsByPhase() {
		return Collections.unmodifiableSortedMap(actionsByPhase);
	}

	public int hashCode() {
		// A null type contributes 0 through addToHash, so the hash is then just the map's hash.
		return addToHash(0, type) * 7 + actionsByPhase.hashCode();
	}

	public String toString() {
		return "Touchpoint Data [" + "type=" + type + "; data="
				+ actionsByPhase + "]";
	}

	public ClientBlueprintRequirement clone() {
		ClientBlueprintTouchpointData r = new ClientBlueprintTouchpointData();
		r.type = type;
		r.touchPointDataVersion = touchPointDataVersion;
		// Each list is copied so the clone's actions change independently.
		for (String i : actionsByPhase.keySet())
			r.actionsByPhase.put(i, new ArrayList<String>(actionsByPhase.get(i)));
		return r;
	}

	public void fromXML(Element ele) {
		type = getAttr(ele, "type");
		setTouchPointDataVersion(getAttr(ele, "version"));
		// A missing version attribute is stored as "0".
		if (getTouchPointDataVersion() == null)
			setTouchPointDataVersion("0");
		// Parsed into a new map that replaces the old one at the end; a repeated phase id
		// overwrites the earlier list.
		TreeMap<String, List<String>> nv = new TreeMap<String, List<String>>();
		for (Iterator<?> phases = MaynstallElements.findChildren(ele, "phase")
				.iterator(); phases.hasNext();) {
			Element p = (Element) phases.next();
			List<String> data = new ArrayList<String>();
			nv.put(p.getAttribute("id"), data);
			for (Iterator<?> actions = MaynstallElements.findChildren(p,
					"action").iterator(); actions.hasNext();) {
				Element ae = (Element) actions.next();
				data.add(ae.getTextContent());
			}
		}
		actionsByPhase = nv;
	}

	public void toXML(Element ele) {
		setAttr(ele, "type", type);
		// A null or blank version removes the attribute.
		setAttr(ele, "version", getTouchPointDataVersion());
		// Phases are written in sorted name order and actions in list order.
		for (String phase : actionsByPhase.keySet()) {
			Element phaseEle = ele.getOwnerDocument().createElement("phase");
			phaseEle.setAttribute("id", phase);
			ele.appendChild(phaseEle);
			for (String action : actionsByPhase.get(phase)) {
				Element a = ele.getOwnerDocument().createElement("action");
				a.appendChild(ele.getOwnerDocument().createTextNode(action));
				phaseEle.appendChild(a);
			}
		}
	}

	@Override
	protected RequirementInstallState determineInstallState(
			IClientBlueprintMeta meta, IProfile profile) {
		return RequirementInstallState.NOTAPPLICABLE;
	}

	@Override
	public String toPrettyString() {
		return "touchpoint configuration information";
	}

	public String getTouchPointDataVersion() {
		return touchPointDataVersion;
	}

	public void setTouchPointDataVersion(String touchPointDataVersion) {
		this.touchPointDataVersion = touchPointDataVersion;
	}

	/**
	 * Similar means both scopes are known and identical and the types are equal; a null own type
	 * throws NullPointerException.
	 */
	public boolean isSimilarTo(ClientBlueprintRequirement similarTo) {
		if (similarTo instanceof ClientBlueprintTouchpointData) {
			if (!areScopesSimilar(similarTo)) return false;
			ClientBlueprintTouchpointData touchpoint = (ClientBlueprintTouchpointData) similarTo;
			return getTouchpointType().equals(
					touchpoint.getTouchpointType());
		}
		return false;
	}
}
