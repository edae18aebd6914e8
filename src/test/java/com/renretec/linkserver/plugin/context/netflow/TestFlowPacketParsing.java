/*
 * Builds NetFlow v5, IPFIX and sFlow v5 datagrams field by field in big-endian ByteBuffers and
 * passes each array, with its capacity as the length and an exporter address, to the matching
 * packet parser, then checks the Flow list from getFlows. The helpers nest: template and data sets
 * become the parts of ipfix, and ipv4 output becomes the sampled payload inside sflow.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.linkserver.plugin.context.netflow.protocol.Flow;
import com.renretec.linkserver.plugin.context.netflow.protocol.flowv10.NetFlowPacketV10;
import com.renretec.linkserver.plugin.context.netflow.protocol.flowv5.NetFlowPacketV5;
import com.renretec.linkserver.plugin.context.netflow.protocol.sflowv5.SFlowPacketV5;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Flow records decoded from NetFlow v5, IPFIX and sFlow v5 datagrams.
 */
public class TestFlowPacketParsing
{
  @Test
  public void testV5KeepsTypeOfServiceAbove127() throws Exception
  {
    ByteBuffer b = ByteBuffer.allocate(24 + 48);
    // Header of 24 bytes: version 5, one record, uptime, epoch seconds and nanoseconds, sequence
    // 1, then one int zeroing the engine and sampling fields.
    b.putShort((short) 5).putShort((short) 1).putInt(0).putInt(0).putInt(0).putInt(1).putInt(0);
    // Source, destination, next hop, both interfaces in one int, 1 packet, 100 octets, and first
    // and last uptime.
    b.put(ip("10.0.0.1")).put(ip("10.0.0.2")).putInt(0).putInt(0).putInt(1).putInt(100).putInt(0).putInt(0);
    // Ports 1 and 2, padding, TCP flags, protocol 6 and ToS 184; as a Java byte 184 is -72, so it
    // only reads back as 184 if taken unsigned. The record's last 8 bytes stay zero.
    b.putShort((short) 1).putShort((short) 2).put((byte) 0).put((byte) 0).put((byte) 6).put((byte) 184);
    List<Flow> flows = new NetFlowPacketV5("192.0.2.50", b.array(), b.capacity()).getFlows();
    assertEquals(184, flows.get(0).getSrcTos());
  }

  @Test
  public void testIpfixReadsEveryDataSetOfPacket() throws Exception
  {
    // Two data sets for one template: both must become flows, in packet order.
    ByteBuffer b = ipfix(template(256, false), data(256, "10.0.0.1", "10.0.0.2", false), data(256, "10.0.0.3", "10.0.0.4", false));
    List<Flow> flows = new NetFlowPacketV10("192.0.2.51", b.array(), b.capacity()).getFlows();
    assertEquals(2, flows.size());
    assertEquals("10.0.0.3", flows.get(1).getSrcAddr());
  }

  @Test
  public void testIpfixSkipsOptionsTemplateSet() throws Exception
  {
    // Set ID 3 is an options template (length 14, template 258, one field, one scope field); it
    // must be stepped over by its length.
    ByteBuffer options = ByteBuffer.allocate(14).putShort((short) 3).putShort((short) 14).putShort((short) 258).putShort((short) 1).putShort((short) 1).putShort((short) 149).putShort((short) 4);
    ByteBuffer b = ipfix(options, template(256, false), data(256, "10.0.0.1", "10.0.0.2", false));
    List<Flow> flows = new NetFlowPacketV10("192.0.2.52", b.array(), b.capacity()).getFlows();
    assertEquals(1, flows.size());
    assertEquals("10.0.0.2", flows.get(0).getDstAddr());
  }

  @Test
  public void testIpfixSkipsEnterpriseNumberOfTemplateField() throws Exception
  {
    // The enterprise field adds a four-byte enterprise number to the template and two bytes to the
    // record; destination and octets read right only if both are skipped.
    ByteBuffer b = ipfix(template(256, true), data(256, "10.0.0.1", "10.0.0.2", true));
    Flow flow = new NetFlowPacketV10("192.0.2.53", b.array(), b.capacity()).getFlows().get(0);
    assertEquals("10.0.0.2", flow.getDstAddr());
    assertEquals(100, flow.getInBytes());
  }

  @Test
  public void testIpfixSkipsDataSetWithoutTemplate() throws Exception
  {
    // Set 300 comes before any template with that ID, so its record is dropped and the later set
    // gives the only flow.
    ByteBuffer b = ipfix(data(300, "10.0.0.9", "10.0.0.9", false), template(256, false), data(256, "10.0.0.1", "10.0.0.2", false));
    List<Flow> flows = new NetFlowPacketV10("192.0.2.54", b.array(), b.capacity()).getFlows();
    assertEquals(1, flows.size());
    assertEquals("10.0.0.1", flows.get(0).getSrcAddr());
  }

  @Test
  public void testIpfixTakesFirstSwitchedAsStart() throws Exception
  {
    // Fields 1, 22 and 21: octet count, then start uptime, then end uptime, so start comes before
    // the lower-numbered end field.
    ByteBuffer template = ByteBuffer.allocate(20).putShort((short) 2).putShort((short) 20).putShort((short) 257).putShort((short) 3);
    template.putShort((short) 1).putShort((short) 4).putShort((short) 22).putShort((short) 4).putShort((short) 21).putShort((short) 4);
    // Values 100, 1000 and 2000 follow the template order; with export time 0 they are expected as
    // 1000 ms and 2000 ms.
    ByteBuffer data = ByteBuffer.allocate(16).putShort((short) 257).putShort((short) 16).putInt(100).putInt(1000).putInt(2000);
    ByteBuffer b = ipfix(template, data);
    Flow flow = new NetFlowPacketV10("192.0.2.57", b.array(), b.capacity()).getFlows().get(0);
    assertEquals(1000, flow.getStartTime().getTime());
    assertEquals(2000, flow.getEndTime().getTime());
  }

  @Test
  public void testSFlowReadsDatagramOfIpv6Agent() throws Exception
  {
    ByteBuffer udp = ByteBuffer.allocate(8).putShort((short) 5000).putShort((short) 53).putShort((short) 8).putShort((short) 0);
    // A 16-byte agent makes sflow write address type 2; the sample is found only if the parser
    // skips 16 bytes, not 4.
    ByteBuffer b = sflow(InetAddress.getByName("2001:db8::1").getAddress(), ipv4(17, "10.0.0.1", "10.0.0.2", udp));
    Flow flow = new SFlowPacketV5("192.0.2.55", b.array(), b.capacity()).getFlows().get(0);
    assertEquals("10.0.0.1", flow.getSrcAddr());
    assertEquals(53, flow.getDstPort());
  }

  @Test
  public void testSFlowReadsInnerAddressesOfGre() throws Exception
  {
    // GRE header with no flags and type 0x0800, then the 20-byte header of an inner TCP packet, 24
    // bytes in all.
    ByteBuffer gre = ByteBuffer.allocate(24).putShort((short) 0).putShort((short) 0x0800).put(ipv4(6, "172.16.0.1", "172.16.0.2", ByteBuffer.allocate(0)).array(), 0, 20);
    // Protocol 47 is GRE; the inner 172.16 addresses are expected, not the outer ones.
    ByteBuffer b = sflow(ip("192.0.2.56"), ipv4(47, "10.0.0.1", "10.0.0.2", gre));
    Flow flow = new SFlowPacketV5("192.0.2.56", b.array(), b.capacity()).getFlows().get(0);
    assertEquals("172.16.0.1", flow.getSrcAddr());
    assertEquals("172.16.0.2", flow.getDstAddr());
  }

  @Test
  public void testSFlowSkipsRecordBeforeHeader() throws Exception
  {
    ByteBuffer udp = ByteBuffer.allocate(8).putShort((short) 5000).putShort((short) 53).putShort((short) 8).putShort((short) 0);
    // The switch record before the header record yields no flow, so one flow is expected.
    ByteBuffer b = sflow(ip("192.0.2.58"), ipv4(17, "10.0.0.1", "10.0.0.2", udp), 4, true);
    List<Flow> flows = new SFlowPacketV5("192.0.2.58", b.array(), b.capacity()).getFlows();
    assertEquals(1, flows.size());
    assertEquals("10.0.0.2", flows.get(0).getDstAddr());
  }

  @Test
  public void testSFlowReadsHeaderWithoutStrippedBytes() throws Exception
  {
    ByteBuffer udp = ByteBuffer.allocate(8).putShort((short) 5000).putShort((short) 53).putShort((short) 8).putShort((short) 0);
    ByteBuffer b = sflow(ip("192.0.2.59"), ipv4(17, "10.0.0.1", "10.0.0.2", udp), 0, false);
    assertEquals(53, new SFlowPacketV5("192.0.2.59", b.array(), b.capacity()).getFlows().get(0).getDstPort());
  }

  private static byte[] ip(String address) throws Exception
  {
    return InetAddress.getByName(address).getAddress();
  }

  private static ByteBuffer ipfix(ByteBuffer... sets)
  {
    // Message header of 16 bytes plus each set; sets are copied whole by array(), so each capacity
    // must match what was written.
    int len = 16;
    for (ByteBuffer set : sets)
    {
      len += set.capacity();
    }
    // Version 10, length, export time 0, sequence 1, observation domain 0.
    ByteBuffer b = ByteBuffer.allocate(len).putShort((short) 10).putShort((short) len).putInt(0).putInt(1).putInt(0);
    for (ByteBuffer set : sets)
    {
      b.put(set.array());
    }
    return b;
  }

  // Source address, an optional enterprise field of two bytes, destination address and bytes.
  private static ByteBuffer template(int id, boolean enterprise)
  {
    // Set ID 2 is a template set; the enterprise field adds 8 bytes and one field.
    ByteBuffer b = ByteBuffer.allocate(enterprise ? 28 : 20).putShort((short) 2).putShort((short) (enterprise ? 28 : 20)).putShort((short) id).putShort((short) (enterprise ? 4 : 3));
    b.putShort((short) 8).putShort((short) 4);
    if (enterprise)
    {
      // 0x8064 has the enterprise bit set, so length 2 and enterprise number 9 follow.
      b.putShort((short) 0x8064).putShort((short) 2).putInt(9);
    }
    // Field 12 is the destination address and field 1 the octet count, 4 bytes each.
    return b.putShort((short) 12).putShort((short) 4).putShort((short) 1).putShort((short) 4);
  }

  private static ByteBuffer data(int id, String src, String dst, boolean enterprise) throws Exception
  {
    // The set ID is the template ID to decode with; 4 header bytes plus a 12- or 14-byte record.
    ByteBuffer b = ByteBuffer.allocate(enterprise ? 18 : 16).putShort((short) id).putShort((short) (enterprise ? 18 : 16)).put(ip(src));
    if (enterprise)
    {
      b.putShort((short) 7);
    }
    return b.put(ip(dst)).putInt(100);
  }

  private static ByteBuffer ipv4(int protocol, String src, String dst, ByteBuffer payload) throws Exception
  {
    // 0x45 is version 4 with a 20-byte header; the int after the length zeroes identification and
    // fragment fields.
    ByteBuffer b = ByteBuffer.allocate(20 + payload.capacity()).put((byte) 0x45).put((byte) 0).putShort((short) (20 + payload.capacity())).putInt(0);
    return b.put((byte) 64).put((byte) protocol).putShort((short) 0).put(ip(src)).put(ip(dst)).put(payload.array());
  }

  // One flow sample at rate 1 holding one Ethernet header record; four stripped bytes.
  private static ByteBuffer sflow(byte[] agent, ByteBuffer ipPacket)
  {
    return sflow(agent, ipPacket, 4, false);
  }

  // The header record may follow an extended switch record of VLANs 1 and priorities 0.
  private static ByteBuffer sflow(byte[] agent, ByteBuffer ipPacket, int stripped, boolean switchRecord)
  {
    int header = 14 + ipPacket.capacity();
    int record = 16 + header;
    // Eight ints (32 bytes), the record's type and length (8), its data, and 24 for a switch
    // record; a 28-byte UDP packet gives header 42, record 58, sample 98.
    int sample = 32 + 8 + record + (switchRecord ? 24 : 0);
    ByteBuffer b = ByteBuffer.allocate(8 + agent.length + 16 + 8 + sample);
    // Version 5, address type 2 for a 16-byte agent else 1, agent, sub-agent 0, sequence 1, uptime
    // 0 and one sample.
    b.putInt(5).putInt(agent.length == 16 ? 2 : 1).put(agent).putInt(0).putInt(1).putInt(0).putInt(1);
    // Flow sample type 1 and length, then sequence, source, rate 1, pool 1, drops 0, input 3,
    // output 4 and the record count.
    b.putInt(1).putInt(sample).putInt(1).putInt(0).putInt(1).putInt(1).putInt(0).putInt(3).putInt(4).putInt(switchRecord ? 2 : 1);
    if (switchRecord)
    {
      // Type 1001, 16 bytes: source VLAN 1 and priority 0, destination VLAN 1 and priority 0.
      b.putInt(1001).putInt(16).putInt(1).putInt(0).putInt(1).putInt(0);
    }
    // Raw header record type 1, Ethernet protocol 1; frame length is the header plus the stripped
    // bytes.
    b.putInt(1).putInt(record).putInt(1).putInt(header + stripped).putInt(stripped).putInt(header);
    b.put(new byte[12]).putShort((short) 0x0800).put(ipPacket.array());
    return b;
  }
}
