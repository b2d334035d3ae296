/*
 * Compares only the URIs with URI.compareTo, so neither name nor managed flag affects the order.
 */
package com.privavik.pulse2.client.common.provisioning.internal.legacy;

import java.util.Comparator;

/**
 * Sorts update site references by URI 
 */
public final class LegacyUpdateSiteReferenceComparator implements Comparator<LegacyUpdateSiteReference> {
	
	public int compare( LegacyUpdateSiteReference us1, LegacyUpdateSiteReference us2 ) {
		return us1.getURI().compareTo( us2.getURI() );
	}

}
