/*
 * Checks that a selectable group carries item selection across a refresh and how it notifies. The
 * test class itself is both the parent and a group listener, appending each callback to calls, so
 * one ordered list shows which notifications reached it. The first setItems ends the initializing
 * phase. Later calls show that a listener passed as the source gets no echo, and that a removed
 * listener hears nothing more.
 */
package com.privavik.pulse2.client.common.provisioning.changes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup.GroupState;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup.GroupType;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem.ItemState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ClientBlueprintSelectableGroupTest implements ISelectableItemsParent, ISelectableGroupListener {

	/**
	 * Callbacks in arrival order; parent calls record the group state at that moment.
	 */
	private final List<String> calls = new ArrayList<String>();

	/**
	 * Would add an "item" entry; the expected list has none.
	 */
	public void itemChanged(ClientBlueprintSelectableItem item) {
		calls.add("item " + item.getItemID());
	}

	public void itemsUpdated(ClientBlueprintSelectableGroup group) {
		calls.add("parent " + group.getState());
	}

	public void itemsUpdated(ClientBlueprintSelectableGroup group, Object source) {
		calls.add("items");
	}

	public void groupUpdated(ClientBlueprintSelectableGroup group, Object source) {
		calls.add("group " + group.getState());
	}

	/** Selection survives a refresh by item ID (never over REQUIRED); the source hears no echo. */
	@Test
	public void selectionCarriedAndListenersNotified() {
		ClientBlueprintSelectableGroup group = new ClientBlueprintSelectableGroup(this, "g", GroupType.POPULATED_ITEMLEVEL);
		group.addGroupListener(this);
		assertTrue(group.isInitializing());
		group.setItems(List.of(new ClientBlueprintSelectableItem(group, "a", null, "A", ItemState.SELECTED),
				new ClientBlueprintSelectableItem(group, "b", null, "B", ItemState.SELECTED),
				new ClientBlueprintSelectableItem(group, "c", null, "C", ItemState.NOTSELECTED)));
		assertFalse(group.isInitializing());
		List<ClientBlueprintSelectableItem> fresh = List.of(new ClientBlueprintSelectableItem(group, "a", null, "A", ItemState.NOTSELECTED),
				new ClientBlueprintSelectableItem(group, "b", null, "B", ItemState.REQUIRED),
				new ClientBlueprintSelectableItem(group, "c", null, "C", ItemState.NOTSELECTED));
		// Each fresh item takes the old state of the item with the same ID unless it is REQUIRED.
		// a goes from NOTSELECTED to SELECTED; b stays REQUIRED despite the old SELECTED; c stays
		// NOTSELECTED.
		group.setItems(fresh);
		assertEquals(List.of(ItemState.SELECTED, ItemState.REQUIRED, ItemState.NOTSELECTED),
				List.of(fresh.get(0).getState(), fresh.get(1).getState(), fresh.get(2).getState()));

		group.setState(GroupState.SELECTED);
		// The listener itself is the source, so no "items" entry may result; the list holds only
		// one, from the call that follows.
		group.notifyItemsChanged(this);
		group.notifyItemsChanged(group);
		group.removeGroupListener(this);
		group.notifyGroupChanged(group);
		assertEquals(List.of("parent NOTSELECTED", "parent NOTSELECTED", "parent SELECTED", "group SELECTED", "items"), calls);
	}
}
