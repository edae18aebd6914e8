/*
 * Unit tests for NetFlowParser.createPacket. A synthetic datagram whose header names version 5
 * must yield a NetFlowPacketV5, and one naming version 3 must raise
 * UnsupportedNetflowPacketVersionException.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.linkserver.plugin.context.netflow.interfaces.UdpPacket;
import com.renretec.linkserver.plugin.context.netflow.protocol.UnsupportedNetflowPacketVersionException;
import com.renretec.linkserver.plugin.context.netflow.protocol.flowv5.NetFlowPacketV5;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class TestNetFlowParser
{
  @Test
  public void testCreatesV5NetflowPacket() throws UdpParsingException, UnknownHostException
  {
    byte[] buffer = buildNetflowPacket(5);
    DatagramPacket datagram = new DatagramPacket(buffer, buffer.length, InetAddress.getByName("192.168.1.1"), 55555);

    NetFlowParser parser = new NetFlowParser();
    UdpPacket packet = parser.createPacket(datagram);

    MatcherAssert.assertThat(packet, Matchers.is(Matchers.instanceOf(NetFlowPacketV5.class)));
  }

  @Test(expected = UnsupportedNetflowPacketVersionException.class)
  public void testDoesNotSupportVersion3() throws UdpParsingException, UnknownHostException
  {
    byte[] buffer = buildNetflowPacket(3);
    DatagramPacket datagram = new DatagramPacket(buffer, buffer.length, InetAddress.getByName("192.168.1.1"), 55555);

    NetFlowParser parser = new NetFlowParser();
    UdpPacket packet = parser.createPacket(datagram);

    // Not reached when createPacket throws, as the expected exception requires.
    MatcherAssert.assertThat(packet, Matchers.is(Matchers.instanceOf(NetFlowPacketV5.class)));
  }

  private byte[] buildNetflowPacket(int version)
  {
    // 72 bytes is a NetFlow v5 header of 24 bytes plus one 48-byte record. Every byte is zero
    // except two: the low byte of the big-endian version field at offset 0, and the record count
    // at offset 2, which is set to 1.
    byte[] buffer = new byte [72];
    buffer[1] = (byte) version;
    buffer[3] = 1;
    return buffer;
  }
}
