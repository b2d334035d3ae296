/*
 * Turns the response document of a catalog storage into a sorted set of catalog roots. Each
 * "catalog_root" element becomes a root, each "category" beneath it becomes a category of that
 * root, and a category receives every "realmsoftware" element of the whole document that names the
 * category's ID. A map keyed by software ID is shared across all roots, so each software ID yields
 * one object, and that object is linked to each of its categories in both directions.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogCategory;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogRoot;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ClientCatalogRootDeserializer {
	public static SortedSet<ClientCatalogRoot> getClientCatalogRoots(ClientCatalogStorage catalogFile) {
		Map<Integer, ClientCatalogSoftware> software = new HashMap<Integer, ClientCatalogSoftware>();
		
		// Sorts by title ignoring case, then by ID. Roots titled "Tools" and "tools" that both
		// have ID 3 compare as equal, and the TreeSet keeps only the first one.
		SortedSet<ClientCatalogRoot> set = new TreeSet<ClientCatalogRoot>(new Comparator<ClientCatalogRoot>() {
			public int compare(ClientCatalogRoot root1, ClientCatalogRoot root2) {
				int c = root1.getTitle().compareToIgnoreCase(root2.getTitle());
				if (c != 0)
					return c;
				return root1.getID() - root2.getID();
			}
		});
        // getElementsByTagName matches descendants at any depth, not only direct children.
        NodeList roots = catalogFile.getResponseElement().getElementsByTagName("catalog_root");
        for (int i = 0; i < roots.getLength(); i++) {
        	Element e = (Element) roots.item(i);
        	ClientCatalogRoot root = getClientCatalogRoot(e, catalogFile, software);
			set.add(root);
        }
        return set;
	}

	private static ClientCatalogRoot getClientCatalogRoot(Element eRoot, ClientCatalogStorage catalogFile, Map<Integer, ClientCatalogSoftware> softwareMap) {
		int id = Integer.parseInt(eRoot.getAttribute("id"));
		String title = eRoot.getAttribute("name");
		
        byte[] iconBytes = catalogFile.getIconBytes(eRoot.getAttribute("icon_id"));
        
        String visibility = null;
        if (eRoot.hasAttribute("visibility"))
        	visibility = eRoot.getAttribute("visibility");
        
		ClientCatalogRoot root = new ClientCatalogRoot(id, title, iconBytes, visibility);
		
		processCategories(eRoot, catalogFile, root, softwareMap);
		
		return root;
	}
	
	private static void processCategories(Element eRoot, ClientCatalogStorage catalogFile, ClientCatalogRoot root, Map<Integer, ClientCatalogSoftware> softwareMap) {
		// Nested categories are collected as well, because this also searches every descendant of
		// the root element.
		NodeList categories = eRoot.getElementsByTagName("category");
	    for (int i = 0; i < categories.getLength(); i++) {
	        Element eCat = (Element)categories.item(i);
	        String id = eCat.getAttribute("id");
	        String title = eCat.getAttribute("title");

	        byte[] iconBytes = catalogFile.getIconBytes(eCat.getAttribute("icon_id"));
	        
	        ClientCatalogCategory category = new ClientCatalogCategory(id, title, iconBytes, root);
	        root.addCategory(category);

	        processSoftware(eCat, catalogFile, category, softwareMap);
	    }
	}
	
	private static void processSoftware(Element eCat, ClientCatalogStorage catalogFile, ClientCatalogCategory category, Map<Integer, ClientCatalogSoftware> softwareMap) {
		// The search runs over the whole owner document, so each category scans every
		// realmsoftware element and keeps those that have a "categories" child whose id string
		// equals the category's ID.
		NodeList rlSoftware = eCat.getOwnerDocument().getElementsByTagName("realmsoftware");
		for (int i = 0; i < rlSoftware.getLength(); i++) {
			Element eRLSoftware = (Element)rlSoftware.item(i);
			int softID = Integer.parseInt(eRLSoftware.getAttribute("id"));
			
			//only software listed under this category is added to it
			boolean inCurrentScope = false;
			for (Iterator<Element> it = MaynstallElements.findChildren(eRLSoftware, "categories").iterator(); it.hasNext();) {
				if (it.next().getAttribute("id").equals(category.getID())) {
					inCurrentScope = true;
					break;
				}
			}
			if (!inCurrentScope)
				continue;
			
			// The first category that lists a software ID creates its object from the element;
			// later categories, in this root or in others, reuse that object.
			ClientCatalogSoftware software = softwareMap.get(softID);
			if (software == null) {
				software = new ClientCatalogSoftware(eRLSoftware, catalogFile);
				softwareMap.put(softID, software);
			}
			software.addCategory(category);
			category.addSoftware(software);
		}
	}

}
