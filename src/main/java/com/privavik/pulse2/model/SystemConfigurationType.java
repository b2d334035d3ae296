package com.privavik.pulse2.model;

/**
 * Kinds of workspace configuration a blueprint can carry; a blueprint and its parents hold at most
 * one of each. Written by name in the type attribute.
 */
public enum SystemConfigurationType {
	/** Exported workspace preferences (an .epf file). */
	PREFERENCES,
	WORKING_SETS,
	CODE_FORMATTER,
	CODE_TEMPLATES;
}
