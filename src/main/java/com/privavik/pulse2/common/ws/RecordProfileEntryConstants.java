package com.privavik.pulse2.common.ws;

/**
 * Marks the client side of the recordProfileEntry action. The protocol names are written inline
 * by the implementor.
 */
public interface RecordProfileEntryConstants {
}
