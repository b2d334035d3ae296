package com.privavik.pulse2.model;

/**
 * Marks classes that read the server's web service replies. The element and attribute names are
 * written inline by the implementor.
 */
public interface WSConstants {
}
