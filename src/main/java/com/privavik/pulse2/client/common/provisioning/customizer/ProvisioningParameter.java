/*
 * Named, mutable value offered as a custom provisioning option, with a label, an optional
 * description and an ordering weight. Identity rests on parameterId alone.
 */
package com.privavik.pulse2.client.common.provisioning.customizer;

public class ProvisioningParameter<E> {

	private final String parameterId;
	private final String label;
	private E value;
	private final int orderingWeight;
	private final String description;

	public ProvisioningParameter(String parameterId, String label, E value,
			int orderingWeight) {
		this(parameterId, label, value, orderingWeight, null);		
	}

	public ProvisioningParameter(String parameterId, String label, E value,
			int orderingWeight, String description) {
		this.parameterId = parameterId;
		this.label = label;
		this.value = value;
		this.orderingWeight = orderingWeight;
		this.description = description;
	}
	
	public void setValue(E value) {
		this.value = value;
	}

	public E getValue() {
		return value;
	}

	public String getParameterId() {
		return parameterId;
	}

	public String getLabel() {
		return label;
	}

	public int getOrderingWeight() {
		return orderingWeight;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public boolean equals(Object o) {
		if(o == null) {
			return false;
		}
		if(o == this) {
			return true;
		}
		if(o instanceof ProvisioningParameter) {
			ProvisioningParameter<?> pp = (ProvisioningParameter<?>) o;
			// Value, label, weight and description are ignored, so two parameters with one ID are
			// equal and a set keeps only one of them.
			return this.parameterId.equals(pp.parameterId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Example: ID "a" hashes to 97*29+11 = 2824; changing the value never alters it.
		return this.parameterId.hashCode() * 29 + 11;
	}

	
}
