/*
 * Turns one received UDP datagram into a flow packet, and signals input it cannot parse with
 * UdpParsingException instead of returning a result.
 */
package com.renretec.linkserver.plugin.context.netflow.interfaces;

import com.renretec.linkserver.plugin.context.netflow.UdpParsingException;
import com.renretec.linkserver.plugin.context.netflow.protocol.FlowPacket;

import java.net.DatagramPacket;

public interface UdpParser
{
    public FlowPacket createPacket(final DatagramPacket packet) throws UdpParsingException;
}
