/*
 * Signals that recording a profile entry was refused before any request was sent.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

public class RecordingDisabledException extends Exception {

	private static final long serialVersionUID = 7165614787920289572L;

}
