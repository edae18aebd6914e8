/*
 * Turns a received UDP datagram into an sFlow packet. The first four bytes are read as the
 * version, which VersionManager checks. The static createPacket builds an SFlowPacketV5 from the
 * source address and the bytes for version 5, and throws FlowParsingException for any other
 * version.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.linkserver.plugin.context.netflow.interfaces.UdpParser;
import com.renretec.linkserver.plugin.context.netflow.protocol.FlowPacket;
import com.renretec.linkserver.plugin.context.netflow.protocol.Util;
import com.renretec.linkserver.plugin.context.netflow.protocol.VersionManager;
import com.renretec.linkserver.plugin.context.netflow.protocol.sflowv5.SFlowPacketV5;

import java.net.DatagramPacket;

public class sFlowParser implements UdpParser
{
  @Override
  public FlowPacket createPacket(DatagramPacket aDatagramPacket) throws UdpParsingException
  {
    FlowPacket packet = null;
    byte[] buf = aDatagramPacket.getData();
    int len = aDatagramPacket.getLength();

    if (len < 2)
    {
      throw new FlowParsingException("Too short packet (size < 2)");
    }

    // getting version
    Integer version = Util.to_int(buf, 0, 4);
    // The version is offset by 100 for this check, so sFlow version 5 is checked as 105.
    VersionManager.checkVersion(100 + version);

    // getting source ip address
    String address = aDatagramPacket.getAddress().getHostAddress().trim();
    // Only the first len bytes of buf belong to this datagram, so the length travels with the
    // array.
    packet = createPacket(version, address, buf, len);

    return packet;
  }

  public static FlowPacket createPacket(Integer version, String addressString, byte[] bytes, int length) throws FlowParsingException
  {
    switch (version)
    {
      case 5:
      {
        return new SFlowPacketV5(addressString, bytes, length);
      }
    }
    throw new FlowParsingException("Problem with version " + version);
  }
}
