/*
 * Decodes one NetFlow v9 datagram into FlowV10 records. The constructor reads the header, then
 * walks the flow sets in order. It stores each template in FlowTemplates under the exporter key,
 * and decodes each data set with a template stored from this packet or an earlier one. Data for a
 * template not yet seen is logged and dropped, while a bad length aborts the whole packet with
 * FlowParsingException.
 */
package com.renretec.linkserver.plugin.context.netflow.protocol.flowv9;

import com.renretec.linkserver.plugin.context.netflow.FlowParsingException;
import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;
import com.renretec.linkserver.plugin.context.netflow.processors.FlowSequenceProcessor;
import com.renretec.linkserver.plugin.context.netflow.protocol.Flow;
import com.renretec.linkserver.plugin.context.netflow.protocol.FlowPacket;
import com.renretec.linkserver.plugin.context.netflow.protocol.NetFlowException;
import com.renretec.linkserver.plugin.context.netflow.protocol.Util;
import com.renretec.linkserver.plugin.context.netflow.protocol.flowv10.FlowTemplate;
import com.renretec.linkserver.plugin.context.netflow.protocol.flowv10.FlowTemplates;
import com.renretec.linkserver.plugin.context.netflow.protocol.flowv10.FlowV10;

import java.util.ArrayList;
import java.util.Date;

/**
 * A NetFlow v9 packet: a 20-byte header followed by flow sets. Template sets (id 0) define record
 * layouts, kept per exporter; data sets (id above 255) hold records of a template received
 * earlier. Options templates (id 1) are skipped. The data records use the same field types as
 * IPFIX, so they are read as FlowV10 records.
 */
public class NetFlowPacketV9 extends FlowPacket
{
  public static final int HEADER_SIZE = 20;
  
  private static final int TEMPLATE_SET_ID = 0;
  private static final int OPTIONS_TEMPLATE_SET_ID = 1;
  
  // Templates of v9 and IPFIX come from different template spaces
  private static final String TEMPLATE_KEY_SUFFIX = "/v9";
  
  public NetFlowPacketV9(String routerIpString, byte[] buf, int len) throws FlowParsingException
  {
    this.version = 9;
    // The local time of reception; the header's own seconds field is kept separately in unixSecs.
    this.timeStamp = new Date(System.currentTimeMillis());
    if (len < HEADER_SIZE)
    {
      throw new FlowParsingException("NetFlow v9 error: incomplete header");
    }
    this.routerIp = routerIpString;
    this.count = Util.to_int(buf, 2, 2);
    this.sysUptime = Util.to_long(buf, 4, 4);
    this.unixSecs = Util.to_long(buf, 8, 4);
    this.sequence = Util.to_long(buf, 12, 4);
    
    // Done before any flow set is checked, so a packet that is rejected below for a corrupt set
    // has still been registered.
    FlowSequenceProcessor.get().registration(routerIpString, this.sequence, 1);
    
    this.flows = new ArrayList<Flow>();
    
    int offset = HEADER_SIZE;
    // A set's 2-byte length counts its own 4-byte head: a set of length 12 at offset 20 holds
    // content from 24 to 32, and the next set starts at 32.
    while (offset + 4 <= len)
    {
      int setId = Util.to_int(buf, offset, 2);
      int setLength = Util.to_int(buf, offset + 2, 2);
      // A length under 4 would leave offset in place or move it back, and the loop would never
      // end.
      if (setLength < 4 || offset + setLength > len)
      {
        throw new FlowParsingException("NetFlow v9 error: corrupted packet. Wrong flow set length: " + setLength + " at offset " + offset);
      }
      
      if (setId == TEMPLATE_SET_ID)
      {
        parseTemplates(buf, offset + 4, offset + setLength);
      }
      else if (setId > 255)
      {
        parseData(setId, buf, offset + 4, offset + setLength);
      }
      else if (setId != OPTIONS_TEMPLATE_SET_ID)
      {
        // Reached for ids 2 to 255; options template sets (id 1) are skipped without a log line.
        NetFlowContextPlugin.LOGGER.debug("NetFlow v9: skipping flow set " + setId);
      }
      
      offset += setLength;
    }
  }
  
  private void parseTemplates(byte[] buf, int offset, int end) throws FlowParsingException
  {
    // A set may hold several templates, each a 4-byte head of id and field count plus 4 bytes per
    // field (type, then length), so a count of 3 needs 12 more bytes. Fewer than 4 bytes left over
    // are padding.
    while (offset + 4 <= end)
    {
      int templateId = Util.to_int(buf, offset, 2);
      int fieldCount = Util.to_int(buf, offset + 2, 2);
      offset += 4;
      
      if (offset + fieldCount * 4 > end)
      {
        throw new FlowParsingException("NetFlow v9 error: corrupted packet. Incomplete template " + templateId);
      }
      
      FlowTemplate template = new FlowTemplate(templateId);
      for (int i = 0; i < fieldCount; i++)
      {
        template.addField(Util.to_int(buf, offset, 2), Util.to_int(buf, offset + 2, 2));
        offset += 4;
      }
      // Stored at once, so data sets later in this same packet can already use it.
      FlowTemplates.get().add(routerIp + TEMPLATE_KEY_SUFFIX, template);
    }
  }
  
  private void parseData(int templateId, byte[] buf, int offset, int end) throws FlowParsingException
  {
    FlowTemplate template = FlowTemplates.get().getTemplate(routerIp + TEMPLATE_KEY_SUFFIX, templateId);
    if (template == null)
    {
      NetFlowContextPlugin.LOGGER.info("Template for id '" + templateId + "' not yet received");
      return;
    }
    
    // With a record size of 10 and 24 content bytes, two records are read and 4 bytes are left
    // over.
    int recordSize = template.getSumLengths();
    // A size of 0 would never advance the loop below.
    if (recordSize <= 0)
    {
      throw new FlowParsingException("NetFlow v9 error: corrupted packet. Wrong template size: " + recordSize);
    }
    
    // What is left after the last whole record is padding
    while (offset + recordSize <= end)
    {
      try
      {
        // A record that fails to decode is logged and skipped; offset still advances, so the
        // records after it are still read.
        flows.add(new FlowV10(routerIp, buf, offset, template, version));
      }
      catch (NetFlowException ex)
      {
        NetFlowContextPlugin.LOGGER.error("Error creating NetFlow V9 Packet", ex);
      }
      offset += recordSize;
    }
  }
  
  @Override
  public boolean isEmpty()
  {
    return flows.isEmpty();
  }
}
