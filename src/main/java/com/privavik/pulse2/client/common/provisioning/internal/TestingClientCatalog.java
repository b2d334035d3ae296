/*
 * A catalog whose roots come from TestingService rather than from a server; software lookup walks
 * those roots.
 */
package com.privavik.pulse2.client.common.provisioning.internal;

import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogCategory;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogRoot;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import java.util.Collection;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

public class TestingClientCatalog extends ClientCatalog {

	public TestingClientCatalog() {
		super();
	}
	
	@Override
	public SortedSet<ClientCatalogRoot> getRoots() {
		Collection<ClientCatalogRoot> testingRoots = TestingService.getTestingCatalogRoots();
		// Roots are ordered by title ignoring case, then by ID: "alpha" (ID 7) and "Alpha" (ID 3)
		// sort as 3 then 7, and two roots with equal title and ID collapse to one.
		SortedSet<ClientCatalogRoot> roots = new TreeSet<ClientCatalogRoot>(Comparator.comparing(ClientCatalogRoot::getTitle, String.CASE_INSENSITIVE_ORDER).thenComparingInt(ClientCatalogRoot::getID));
		roots.addAll(testingRoots);
		return roots;
	}

	@Override
	public ClientCatalogSoftware getSoftwareByID(int softwareID) {
		for( ClientCatalogRoot root : getRoots() ) {
			  for( ClientCatalogCategory category : root.getCategories() ) {
				  for( ClientCatalogSoftware software : category.getSoftware() ) {
					  if( software.getID() == softwareID ) {
						  return software;
					  }
				  }
			  }
		  }

		return null;
	}
}
