package com.privavik.pulse2.model;

/**
 * Kinds of enablement (licence level) a user can hold and a blueprint can require. Written by
 * name, for example in "STANDARD|ENTERPRISE".
 */
public enum UserEnablementType {
	STANDARD, PROFESSIONAL, ENTERPRISE;
}
