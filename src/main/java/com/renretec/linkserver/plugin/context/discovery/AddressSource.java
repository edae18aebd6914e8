/*
 * Supplies a single address string to whatever needs one.
 */
package com.renretec.linkserver.plugin.context.discovery;

public interface AddressSource {
    String getAddress();
}
