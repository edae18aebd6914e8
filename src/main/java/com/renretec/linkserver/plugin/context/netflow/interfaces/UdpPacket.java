/*
 * Minimal packet contract that only reports whether the packet holds no data.
 */
package com.renretec.linkserver.plugin.context.netflow.interfaces;

public interface UdpPacket
{
    public boolean isEmpty();
}
