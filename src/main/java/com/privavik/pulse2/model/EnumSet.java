package com.privavik.pulse2.model;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * A set of constants of one enum that is read from its text form: names separated by "|", such
 * as "A|B". Kept in enum order.
 */
public class EnumSet<E extends Enum<E>> extends AbstractSet<E> {

	private final Class<E> type;
	private final java.util.EnumSet<E> values;

	public EnumSet(Class<E> type) {
		this.type = type;
		this.values = java.util.EnumSet.noneOf(type);
	}

	/**
	 * Replaces the content. An empty string gives an empty set; names this enum does not know are
	 * skipped.
	 */
	public void setValue(String value) {
		values.clear();
		for (String name : value.split("\\|")) { //$NON-NLS-1$
			try {
				values.add(Enum.valueOf(type, name.trim()));
			} catch (IllegalArgumentException e) {
				// empty or unknown name
			}
		}
	}

	@Override
	public boolean add(E e) {
		return values.add(e);
	}

	@Override
	public Iterator<E> iterator() {
		return values.iterator();
	}

	@Override
	public int size() {
		return values.size();
	}
}
