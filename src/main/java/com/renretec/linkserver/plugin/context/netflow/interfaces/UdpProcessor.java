/*
 * Handler contract called with each raw UDP datagram as it arrives.
 */
package com.renretec.linkserver.plugin.context.netflow.interfaces;

import java.net.DatagramPacket;

public interface UdpProcessor
{
    public void process(DatagramPacket packet);
}
