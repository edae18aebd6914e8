/*
 * Implements the packet processor callback by printing one fixed console line for each packet it
 * is given, without reading the packet's contents.
 */
package com.renretec.linkserver.plugin.context.netflow.sandbox;

import com.renretec.linkserver.plugin.context.netflow.interfaces.NetFlowPacketProcessor;
import com.renretec.linkserver.plugin.context.netflow.protocol.FlowPacket;

public class NetFlowPrinter implements NetFlowPacketProcessor
{

	public NetFlowPrinter()
	{
	}

	@Override
	public void process(FlowPacket packet)
	{
		System.out.println("Consumer: Packet received!");
	}

}
