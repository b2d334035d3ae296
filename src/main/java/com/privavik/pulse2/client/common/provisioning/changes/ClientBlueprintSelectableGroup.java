/*
 * Groups selectable items under one ID and a selected or not-selected state, and reports changes
 * to its owning parent and to registered listeners. setItems swaps in a new item collection,
 * carrying over earlier selections, then calls the parent's itemsUpdated. setState does the same
 * for the group state, then notifies listeners through groupUpdated. Notification skips any
 * listener that is itself the given source, so the originator of a change is not called back. The
 * application cost is only stored for callers.
 */
package com.privavik.pulse2.client.common.provisioning.changes;

import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem.ItemState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClientBlueprintSelectableGroup {

	public enum GroupState {
		SELECTED, NOTSELECTED
	}

	public enum GroupType {
		DYNAMIC_GROUPLEVEL, POPULATED_ITEMLEVEL
	}

	private final String groupID;
	private final ISelectableItemsParent parent;
	private final GroupType type;
	private GroupState state = GroupState.NOTSELECTED;
	private Collection<ClientBlueprintSelectableItem> items;
	private List<ISelectableGroupListener> listeners = new ArrayList<ISelectableGroupListener>();
	private int cost;

	public ClientBlueprintSelectableGroup(ISelectableItemsParent parent,
			String groupID, GroupType type) {
		this.parent = parent;
		this.groupID = groupID;
		this.type = type;
	}

	public void addGroupListener(ISelectableGroupListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeGroupListener(ISelectableGroupListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public String getGroupID() {
		return groupID;
	}

	public Collection<ClientBlueprintSelectableItem> getItems() {
		return items;
	}

	/**
	 * True until setItems receives a non-null collection; passing null later makes it true again.
	 */
	public boolean isInitializing() {
		if (items == null) {
			return true;
		}
		return false;
	}

	public void setItems(Collection<ClientBlueprintSelectableItem> items) {
		Set<String> oldSelectedIDs = new HashSet<String>();
		if (this.items != null) {
			for (ClientBlueprintSelectableItem oldItem : this.items) {
				if (oldItem.getState() == ItemState.SELECTED) {
					oldSelectedIDs.add(oldItem.getItemID());
				}
			}
		}
		this.items = items;
		if (this.items != null) {
			for (ClientBlueprintSelectableItem newItem : this.items) {
				// Keeps selections by ID across a refresh. If old item a was SELECTED and new item
				// a is NOTSELECTED, the new a becomes SELECTED. A new REQUIRED item stays
				// REQUIRED, and nothing is deselected here.
				if (oldSelectedIDs.contains(newItem.getItemID())
						&& newItem.getState() != ItemState.REQUIRED) {
					newItem.setState(ItemState.SELECTED);
				}
			}
		}
		this.parent.itemsUpdated(this);
	}

	public GroupType getType() {
		return type;
	}

	public GroupState getState() {
		return state;
	}

	synchronized public void setState(GroupState state) {
		this.state = state;
		this.parent.itemsUpdated(this);
		notifyGroupChanged(this);
	}

	public void notifyItemsChanged(Object source) {
		List<ISelectableGroupListener> listenersCopy;
		synchronized (listeners) {
			// Listeners are copied under the lock and called outside it, so a callback may add or
			// remove listeners without disturbing this loop.
			listenersCopy = new ArrayList<ISelectableGroupListener>(listeners);
		}
		for (ISelectableGroupListener listener : listenersCopy) {
			if (listener != source) {
				listener.itemsUpdated(this, source);
			}
		}
	}

	public void notifyGroupChanged(Object source) {
		List<ISelectableGroupListener> listenersCopy;
		synchronized (listeners) {
			listenersCopy = new ArrayList<ISelectableGroupListener>(listeners);
		}
		for (ISelectableGroupListener listener : listenersCopy) {
			if (listener != source) {
				listener.groupUpdated(this, source);
			}
		}
	}

	public void setApplicationCost(int cost) {
		this.cost = cost;
	}

	public int getApplicationCost() {
		return cost;
	}

}
