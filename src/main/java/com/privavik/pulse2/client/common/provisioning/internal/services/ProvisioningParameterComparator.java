/*
 * Orders provisioning parameters by ordering weight, lowest first, and breaks ties by parameter
 * id.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.provisioning.customizer.ProvisioningParameter;

import java.util.Comparator;

final class ProvisioningParameterComparator<E> implements Comparator<ProvisioningParameter<E>> {
    
    public int compare(ProvisioningParameter<E> p1, ProvisioningParameter<E> p2) {
        // E.g. weights 1 and 3 give -2, so p1 sorts first; equal weights fall back to the ids'
        // compareTo, and a zero result makes a sorted set treat the two as duplicates.
        int difference = p1.getOrderingWeight() - p2.getOrderingWeight();
        return (difference != 0) ? difference : p1.getParameterId().compareTo(p2.getParameterId());
    }
    
}
