/*
 * Parses one IPFIX message: checks the 16-byte header, registers its sequence number, then walks
 * the sets that follow. Each set handler recurses into parse at the next set's offset until the
 * buffer runs out. Template sets are stored per router in FlowTemplates. Options template sets (id
 * 3) are skipped. Data sets are decoded into FlowV10 records with the stored template, so a
 * template must arrive before the data that uses it. The result of that walk sets the flag that
 * isEmpty reports.
 */
package com.renretec.linkserver.plugin.context.netflow.protocol.flowv10;

import com.renretec.linkserver.plugin.context.netflow.FlowParsingException;
import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;
import com.renretec.linkserver.plugin.context.netflow.processors.FlowSequenceProcessor;
import com.renretec.linkserver.plugin.context.netflow.protocol.FlowPacket;
import com.renretec.linkserver.plugin.context.netflow.protocol.NetFlowException;
import com.renretec.linkserver.plugin.context.netflow.protocol.Util;

import java.util.ArrayList;
import java.util.Date;

public class NetFlowPacketV10 extends FlowPacket
{
  /**
   * Version (2), length (2), export time (4), sequence (4) and observation domain id (4) bytes.
   */
  public static final int HEADER_SIZE = 16;
  private boolean complete = false;

  public NetFlowPacketV10(String routerIpString, byte[] buf, int len) throws FlowParsingException
  {
    this.version = 10;
    this.timeStamp = new Date(System.currentTimeMillis());
    if(len < HEADER_SIZE)
    {
      throw new FlowParsingException("NetFlow v10 error: incomplete header");
    }
    this.routerIp = routerIpString;
    // parse header
    // Length of the IPFIX Message including the header in Octets
    @SuppressWarnings("unused")
    int messageLength = Util.to_int(buf, 2, 2);
    @SuppressWarnings("unused")
    int exportTime = Util.to_int(buf, 4, 4);
    this.sequence = Util.to_int(buf, 8, 4);
    @SuppressWarnings("unused")
    int observationDomainId = Util.to_int(buf, 12, 4);

    // A count of 1 is registered however many records the message holds.
    FlowSequenceProcessor.get().registration(routerIpString, this.sequence, 1);
    // Set parsing starts right after the header; a false result marks the packet as empty.
    complete = parse(buf, HEADER_SIZE, len);
  }

  @Override
  public boolean isEmpty()
  {
    // True only when the set walk returned false, i.e. it ended on a data set whose template was
    // unknown.
    return !complete;
  }

  /**
   * offz must point at a set header: a 2-byte set id followed by a 2-byte set length that includes
   * those 4 bytes.
   */
  public boolean parse(byte[] buf, int offz, int totalLen) throws FlowParsingException
  {

    // trying to parse like a template
    if(offz < 0 || offz + 4 > totalLen)
    {
      throw new FlowParsingException("NetFlow v10 error: corrupted packet. incomplete set header at offset: " + offz);
    }
    int flowset_id = Util.to_int(buf, offz, 2);
    offz+=2;
    if(flowset_id < 0)
    {
      throw new FlowParsingException("NetFlow v10 error: corrupted packet. wrong flowset_id: " + flowset_id);
    }
    if(flowset_id == 3)
    { // options template set: not used, skip the whole set
      // offz is already past the id, so adding setLen - 2 lands on the next set; e.g. a set at 100
      // with length 20 moves offz from 102 to 120.
      int setLen = Util.to_int(buf, offz, 2);
      if(setLen < 4)
      {
        throw new FlowParsingException("NetFlow v10 error: corrupted packet. wrong set length: " + setLen);
      }
      offz += setLen - 2;
      // Reports success when no room is left for another set header; otherwise it continues with
      // the next set.
      return offz + 4 > totalLen || parse(buf, offz, totalLen);
    }
    // Ids up to 255 other than 3 are treated as template sets; higher ids name the template that a
    // data set uses.
    if(flowset_id <= 255)
    {
      return parseTemplateFormat(buf, offz, totalLen);
    }
    else
    { // Data Format
      return parseDataFormat(flowset_id, buf, offz, totalLen);
    }
  }

  private boolean parseTemplateFormat(byte[] buf, int offz, int totalLen) throws FlowParsingException
  {
    FlowTemplate template;
    int template_id;
    int field_index;
    int field_type;
    int field_length;
    // Bytes of template records in this set, i.e. the set length without its 4-byte header.
    int localLen = Util.to_int(buf, offz, 2) - 4;
    offz+=2;
    // An empty template set leaves offz on the next set header.
    if(localLen == 0)
    {
      return parse(buf, offz, totalLen);
    }
    int start = offz;
    int field_count;

    // Each template record holds an id, a field count and count (type, length) pairs; e.g. three
    // fields take 4 + 3 * 4 = 16 bytes.
    do
    {
      if(offz + 4 > totalLen)
      {
        throw new FlowParsingException("NetFlow v10 error: corrupted packet. incomplete template header at offset: " + offz);
      }
      template_id = Util.to_int(buf, offz, 2);
      offz+=2;
      field_count = Util.to_int(buf, offz, 2);
      offz+=2;
      template = new FlowTemplate(template_id);

      for(field_index = 0; field_index < field_count; field_index++)
      {
        if(offz + 4 > totalLen)
        {
          throw new FlowParsingException("NetFlow v10 error: corrupted packet. incomplete template field at offset: " + offz);
        }
        field_type = Util.to_int(buf, offz, 2);
        offz+=2;
        field_length = Util.to_int(buf, offz, 2);
        offz+=2;
        // With the enterprise bit set, a 4-byte enterprise number follows the length and is
        // stepped over.
        if((field_type & 0x8000) != 0)
        {
          offz+=4;
        }

        template.addField(field_type, field_length);
      }
      // Stored under the router address, which is the key parseDataFormat uses for lookup.
      FlowTemplates.get().add(routerIp, template);
    }
    while((offz - start) < localLen);

    // Continues only when more than 2 bytes remain past offz.
    if(totalLen > offz + 2)
      return parse(buf, offz, totalLen);
    else
      return true;
  }

  private boolean parseDataFormat(int template_id, byte[] buf, int offz, int len) throws FlowParsingException
  {
    final FlowTemplate template = FlowTemplates.get().getTemplate(routerIp, template_id);
    // Data bytes in the set, not counting its 4-byte header.
    final int length = Util.to_int(buf, offz, 2) - 4;
    offz+=2;
    if(template == null)
    {
      String message = "Template for id '" + template_id + "' not yet received";
      NetFlowContextPlugin.LOGGER.info(message);
      // Without a template, a set of known length is skipped; if nothing follows, false makes the
      // packet report empty.
      if(length >= 0 && len > length + offz)
        return parse(buf, offz + length, len);
      else
      {
        return false;
      }
    }

    // Bytes per record, the sum of the template's field lengths.
    final int templateSize = template.getSumLengths();
    if(templateSize <= 0)
    {
      throw new FlowParsingException("NetFlow v10 error: corrupted packet. Wrong template size: " + templateSize);
    }
    if(length < 0 || offz + length > len)
    {
      throw new FlowParsingException("NetFlow v10 error: corrupted packet. Wrong data set length: " + length);
    }
    // For example, length 98 with 32-byte records gives 3 records and 2 padding bytes. Length 100
    // gives a padding of 4, which is rejected.
    final int padding = length % templateSize;
    if(padding > 3)
    {
      String message = "NetFlow v10 error: corrupted packet. Wrong padding value: " + padding;
      throw new FlowParsingException(message);
    }
    // A non-empty list is kept, so records from earlier data sets in the same message accumulate.
    if(flows == null || flows.isEmpty())
      flows = new ArrayList<>(this.count);
    FlowV10 flow;
    for(int f = 0; f < length / templateSize; f++)
    {
      try
      {
        flow = new FlowV10(this.routerIp, buf, offz, template, this.version);
        flows.add(flow);
      }
      catch(NetFlowException ex)
      {
        NetFlowContextPlugin.LOGGER.error("Error creating NetFlow V10 Packet", ex);
      }
      // Advances even when a record failed, keeping the next record aligned.
      offz += templateSize;
    }
    offz += padding;
    // Moves on when at least a set header remains; once this set is decoded the method reports
    // true.
    if(len >= offz + 4)
    {
      parse(buf, offz, len);
    }

    return true;
  }
}
