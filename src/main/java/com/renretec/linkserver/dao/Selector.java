package com.renretec.linkserver.dao;

/**
 * Marker interface for selectors
 */
public interface Selector {
    // no methods needed here - this is just for marking
}
