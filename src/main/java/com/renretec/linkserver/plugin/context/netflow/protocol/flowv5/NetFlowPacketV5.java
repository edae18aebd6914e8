/*
 * Parses one NetFlow v5 datagram: a 24-byte header followed by fixed 48-byte records. The header
 * count must be between 1 and 30. It is then replaced by the number of whole records actually
 * received. The sequence is registered with that count, and each record is decoded into a FlowV5.
 */
package com.renretec.linkserver.plugin.context.netflow.protocol.flowv5;

import com.renretec.linkserver.plugin.context.netflow.FlowParsingException;
import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;
import com.renretec.linkserver.plugin.context.netflow.processors.FlowSequenceProcessor;
import com.renretec.linkserver.plugin.context.netflow.protocol.FlowPacket;
import com.renretec.linkserver.plugin.context.netflow.protocol.NetFlowException;
import com.renretec.linkserver.plugin.context.netflow.protocol.Util;

import java.util.ArrayList;
import java.util.Date;

public class NetFlowPacketV5 extends FlowPacket
{
  public static final int HEADER_SIZE = 24;
  public static final int FLOW_SIZE = 48;

  public NetFlowPacketV5(String routerIpString, byte[] buf, int len) throws FlowParsingException
  {
    this.version = 5;
    this.timeStamp = new Date(System.currentTimeMillis());
    if(len < HEADER_SIZE)
    {
      throw new FlowParsingException("NetFlow v5 error: incomplete header");
    }
    this.routerIp = routerIpString;
    // parse header
    this.count = Util.to_int(buf, 2, 2);
    if(this.count <= 0 || this.count > 30)
    {
      throw new FlowParsingException("NetFlow v5 error: corrupted packet. wrong count: " + this.count);
    }
    else
    {
      // For example, count 30 with len 524 gives (524 - 24) / 48 = 10 records. A longer datagram
      // can also raise the count.
      if(len != HEADER_SIZE + this.count * FLOW_SIZE)
      {
        int dataRecieveLen = len - HEADER_SIZE;
        int realCount = dataRecieveLen / FLOW_SIZE;
        int ost = dataRecieveLen % FLOW_SIZE;
        this.count = realCount;
      }
    }

    this.sysUptime = Util.to_int(buf, 4, 4);
    this.unixSecs = Util.to_int(buf, 8, 4);
    this.unixNSecs = Util.to_int(buf, 12, 4);
    this.sequence = Util.to_int(buf, 16, 4);

    // Registered after the adjustment, so the count matches the records that were received.
    FlowSequenceProcessor.get().registration(routerIpString, this.sequence, this.count);

    this.flows = new ArrayList<>(this.count);
    FlowV5 f;
    for(int i = 0, p = HEADER_SIZE; i < this.count; i++, p += FLOW_SIZE)
    {
      try
      {
        f = new FlowV5(this.routerIp, buf, p, this.version);

        // Records that lack either address are dropped without logging.
        if(f.getSrcAddr() == null || f.getDstAddr() == null)
        {
          continue;
        }
        flows.add(f);
      }
      catch(NetFlowException e)
      {
        NetFlowContextPlugin.LOGGER.error("Error creating NetFlow V5 Packet", e);
      }
    }

  }

  @Override
  public boolean isEmpty()
  {
    // Never empty once construction succeeds, even if no record was kept.
    return false;
  }
}
