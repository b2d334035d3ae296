/*
 * Holds static, process-wide test state: blueprint snapshots keyed by primary ID, catalog roots,
 * the ID of the current blueprint and an enabled flag. TestingClientBlueprint.persist writes and
 * reads snapshots here, and TestingClientCatalog reads the roots. resetTestingContext returns all
 * four fields to their starting values.
 */
package com.privavik.pulse2.client.common.provisioning.internal;

import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogRoot;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSerializer;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TestingService {

	private static Map<String,ClientBlueprintSnapshot> snapshots = new HashMap<String, ClientBlueprintSnapshot>();
	private static List<ClientCatalogRoot> roots = new ArrayList<ClientCatalogRoot>();
	private static boolean enabled = false;
	private static String thisBlueprint = null;
	
	public static void resetTestingContext() {
		snapshots.clear();
		roots.clear();
		thisBlueprint = null;
		enabled = false;
	}
	
	public static void addTestingCatalogRoot(ClientCatalogRoot root) {
		roots.add(root);
	}

	/**
	 * Returns the live list, so roots added later are seen by any caller holding it.
	 */
	public static Collection<ClientCatalogRoot> getTestingCatalogRoots() {
		return roots;
	}
	
	/**
	 * Returns null when no blueprint was marked current or when no snapshot is stored under its
	 * ID.
	 */
	public static ClientBlueprintSnapshot getThisBlueprint() {
		return getTestingBlueprint(thisBlueprint);
	}
	
	/**
	 * Keeps only the primary ID; the snapshot itself is written by setTestingBlueprint.
	 */
	public static void setThisBlueprint(TestingClientBlueprint bp) {
		thisBlueprint = bp.getPrimaryID();
	}
	
	/**
	 * Serializes in V25 mode into a new blueprint element and replaces any snapshot stored under
	 * the same primary ID; any failure is rethrown as IllegalStateException.
	 */
	public static void setTestingBlueprint(TestingClientBlueprint bp) {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element bpElement = document.createElement("blueprint");
			document.appendChild(bpElement);
			ClientBlueprintSerializer.toXML(bp, ClientBlueprintSerializer.SerializerMode.V25, bpElement);
			ClientBlueprintSnapshot persisted = new ClientBlueprintSnapshot(bpElement, -1L);
			snapshots.put(bp.getPrimaryID(), persisted);
		} catch( Exception e ) {
			throw new IllegalStateException("Unable to serialize blueprint", e);
		}
	}
	
	/**
	 * Builds a blueprint from fixed attributes (realm 1, user 1, revision 1, server based,
	 * unmodifiableScopes BASE|SHARED) but does not store it; it is stored only once persist is
	 * called.
	 */
	public static TestingClientBlueprint newTestingBlueprint(String id) {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element bpElement = document.createElement("blueprint");
			document.appendChild(bpElement);
			
			bpElement.setAttribute("id", id);
			bpElement.setAttribute("realmID", "1");
			bpElement.setAttribute("serverBased", "true");
			bpElement.setAttribute("orphaned", "false");
			bpElement.setAttribute("revision", "1");
			bpElement.setAttribute("queuedChanges", "false");
			bpElement.setAttribute("userID", "1");
			bpElement.setAttribute("unmodifiableScopes", "BASE|SHARED");
			
			ClientBlueprintSnapshot persisted = new ClientBlueprintSnapshot(bpElement, -1L);
			return new TestingClientBlueprint(persisted);
		} catch( Exception e ) {
			throw new IllegalStateException("Unable to serialize blueprint", e);
		}
	}

	public static boolean hasTestingBlueprint(String primaryID) {
		return snapshots.containsKey(primaryID);
	}

	public static ClientBlueprintSnapshot getTestingBlueprint(String blueprintID) {
		return snapshots.get(blueprintID);
	}

	public static boolean isEnabled() {
		return enabled ;
	}

	public static void setEnabled(boolean b) {
		enabled = b;
	}
}
