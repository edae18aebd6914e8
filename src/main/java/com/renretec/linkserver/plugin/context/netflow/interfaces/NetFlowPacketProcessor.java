/*
 * Consumer contract that handles one parsed flow packet at a time.
 */
package com.renretec.linkserver.plugin.context.netflow.interfaces;

import com.renretec.linkserver.plugin.context.netflow.protocol.FlowPacket;

public interface NetFlowPacketProcessor
{
    void process(FlowPacket flowPacket);
}
