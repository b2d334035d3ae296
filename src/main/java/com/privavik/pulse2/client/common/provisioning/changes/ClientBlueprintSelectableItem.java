/*
 * One entry in a selectable group: a fixed ID, label, opaque data object and owning group, plus a
 * mutable state. The group's setItems matches items by ID and may raise the state to SELECTED.
 * setState here only records the value and notifies no one.
 */
package com.privavik.pulse2.client.common.provisioning.changes;

public class ClientBlueprintSelectableItem {

	public enum ItemState {
		SELECTED, NOTSELECTED, REQUIRED
	}

	private final ClientBlueprintSelectableGroup group;
	private final String itemID;
	private final String descriptiveLabel;
	private final transient Object data;
	private ItemState state;

	public ClientBlueprintSelectableItem(ClientBlueprintSelectableGroup group,
			String itemID, Object data, String descriptiveLabel, ItemState state) {
		super();
		this.group = group;
		this.itemID = itemID;
		this.data = data;
		this.descriptiveLabel = descriptiveLabel;
		this.state = state;
	}

	public ClientBlueprintSelectableGroup getGroup() {
		return group;
	}

	public String getItemID() {
		return itemID;
	}

	public Object getData() {
		return data;
	}

	public String getDescriptiveLabel() {
		return descriptiveLabel;
	}

	public ItemState getState() {
		return state;
	}

	public void setState(ItemState state) {
		this.state = state;
	}
}
