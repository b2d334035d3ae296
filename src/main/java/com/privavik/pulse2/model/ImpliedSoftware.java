package com.privavik.pulse2.model;

import java.util.Objects;

/**
 * Catalog software implied by another catalog software, named by its id. Equal when the ids are.
 */
public class ImpliedSoftware {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ImpliedSoftware && Objects.equals(id, ((ImpliedSoftware) obj).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}
}
