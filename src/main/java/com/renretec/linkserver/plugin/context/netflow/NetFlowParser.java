/*
 * Turns a received UDP datagram into a FlowPacket. The version is read from the first two bytes of
 * the datagram buffer and checked with VersionManager. The static factory then picks the version
 * 5, 9 or 10 packet class. The sender's host address is passed along, trimmed, as the packet's
 * source.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.linkserver.plugin.context.netflow.interfaces.UdpParser;
import com.renretec.linkserver.plugin.context.netflow.protocol.FlowPacket;
import com.renretec.linkserver.plugin.context.netflow.protocol.Util;
import com.renretec.linkserver.plugin.context.netflow.protocol.VersionManager;
import com.renretec.linkserver.plugin.context.netflow.protocol.flowv10.NetFlowPacketV10;
import com.renretec.linkserver.plugin.context.netflow.protocol.flowv5.NetFlowPacketV5;
import com.renretec.linkserver.plugin.context.netflow.protocol.flowv9.NetFlowPacketV9;

import java.net.DatagramPacket;

/**
 * Parses NetFlow packets (versions 5, 9 and 10)
 */
public class NetFlowParser implements UdpParser
{
    @Override
    public FlowPacket createPacket(DatagramPacket aDatagramPacket) throws UdpParsingException
    {
        byte[] buf = aDatagramPacket.getData();
        int len = aDatagramPacket.getLength();
        
        // At least two bytes are needed to read the version field. Shorter datagrams are rejected
        // before any decoding.
        if (len < 2)
        {
            throw new FlowParsingException("Too short packet (size < 2)");
        }
        Integer version = Util.to_int(buf, 0, 2);
        
        VersionManager.checkVersion(version);
        
        String address = aDatagramPacket.getAddress().getHostAddress().trim();
        // The full backing buffer is passed together with the datagram length, so packet classes
        // must rely on the length and not the array size.
        FlowPacket packet = createPacket(version, address, buf, len);
        return packet;
    }
    
    /**
     * Static so callers can build packets from raw bytes without a DatagramPacket. Any version
     * other than 5, 9 or 10 raises FlowParsingException.
     */
    public static FlowPacket createPacket(Integer aVersion, String aAddressString, byte[] aBytes, int aLength) throws FlowParsingException
    {
        switch (aVersion)
        {
        case 5:
            return new NetFlowPacketV5(aAddressString, aBytes, aLength);
        case 9:
            return new NetFlowPacketV9(aAddressString, aBytes, aLength);
        case 10:
            return new NetFlowPacketV10(aAddressString, aBytes, aLength);
        default:
            throw new FlowParsingException("Problem with version " + aVersion);
        }
    }
}
