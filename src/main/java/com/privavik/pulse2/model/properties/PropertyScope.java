package com.privavik.pulse2.model.properties;

/**
 * Where a property is looked up. Marks whether the blueprint it belongs to is orphaned, that is no
 * longer known to the server.
 */
public abstract class PropertyScope {

	private boolean orphanedBlueprint;

	public boolean isOrphanedBlueprint() {
		return orphanedBlueprint;
	}

	public void setOrphanedBlueprint(boolean orphanedBlueprint) {
		this.orphanedBlueprint = orphanedBlueprint;
	}
}
