/*
 * Decodes one flow data record from a raw byte buffer, using a template that lists each field's id
 * and byte length in wire order. The constructor walks the template entries in order, advancing an
 * offset through the buffer. It stores the recognized fields into inherited flow properties and
 * looks up country ids for both addresses. It also records what share of the known fields matched,
 * and rejects records whose input packet and byte counts sum to zero or less.
 */
package com.renretec.linkserver.plugin.context.netflow.protocol.flowv10;

import com.renretec.linkserver.plugin.context.netflow.CountryResolver;
import com.renretec.linkserver.plugin.context.netflow.protocol.Flow;
import com.renretec.linkserver.plugin.context.netflow.protocol.NetFlowException;
import com.renretec.linkserver.plugin.context.netflow.protocol.Util;

import java.util.Date;

/**
 * Class represents one NetFlow / IPFIX flow entry (data record).
 *
 */
public class FlowV10 extends Flow
{
  private float completionPercentage = 0;

  /**
   * offz is where this record starts in buf. The template's field order and lengths must match the
   * record's bytes exactly, or every later field is read from the wrong position.
   */
  public FlowV10(String RouterIP, byte[] buf, int offz, FlowTemplate template, int parserId) throws NetFlowException
  {
    super(RouterIP, buf, offz, parserId);
    // Counts template entries that matched a known field id. A field id repeated in the template
    // counts twice, and its later value overwrites the earlier one.
    int p = 0;
    for(int index = 0; index < template.getSize(); index++)
    {
      Integer field = template.getField(index);
      Integer fieldLength = template.getLength(index);

      if(field.equals(FlowTemplate.IPV4_SRC_ADDR))
      {
        // The address is read as a number spanning fieldLength bytes and then rendered as a
        // string. The country lookup uses that string.
        srcAddr = Util.str_addr(Util.to_long(buf, offz, fieldLength));
        srcCountryId = CountryResolver.get().getCountryId(srcAddr);
        p++;
      }
      else if(field.equals(FlowTemplate.IPV4_DST_ADDR))
      {
        dstAddr = Util.str_addr(Util.to_long(buf, offz, fieldLength));
        dstCountryId = CountryResolver.get().getCountryId(getDstAddr());
        p++;
      }
      else if(field.equals(FlowTemplate.INPUT_SNMP))
      {
        inIf = Util.to_int(buf, offz, fieldLength);
        p++;
      }
      else if(field.equals(FlowTemplate.OUTPUT_SNMP))
      {
        outIf = Util.to_int(buf, offz, fieldLength);
        p++;
      }
      else if(field.equals(FlowTemplate.IN_BYTES))
      {
        inBytes = Util.to_long(buf, offz, fieldLength);
        p++;
      }
      else if(field.equals(FlowTemplate.IN_PKTS))
      {
        inPackets = Util.to_long(buf, offz, fieldLength);
        p++;
      }
      else if(field.equals(FlowTemplate.OUT_BYTES))
      {
        outBytes = Util.to_long(buf, offz, fieldLength);
        p++;
      }
      else if(field.equals(FlowTemplate.OUT_PKTS))
      {
        outPackets = Util.to_long(buf, offz, fieldLength);
        p++;
      }
      else if(field.equals(FlowTemplate.LAST_SWITCHED))
      {
        // The raw value goes straight into Date(long), so it is taken as milliseconds since the
        // epoch with no conversion.
        endTime = new Date(Util.to_long(buf, offz, fieldLength));
        p++;
      }
      else if(field.equals(FlowTemplate.FIRST_SWITCHED))
      {
        startTime = new Date(Util.to_long(buf, offz, fieldLength));
        p++;
      }
      else if(field.equals(FlowTemplate.L4_SRC_PORT))
      {
        srcPort = Util.to_int(buf, offz, fieldLength);
        p++;
      }
      else if(field.equals(FlowTemplate.L4_DST_PORT))
      {
        dstPort = Util.to_int(buf, offz, fieldLength);
        p++;
      }
      else if(field.equals(FlowTemplate.PROTOCOL))
      {
        protocol = Util.to_int(buf, offz, fieldLength);
        p++;
      }
      else if(field.equals(FlowTemplate.SRC_TOS))
      {
        srcTos = Util.to_int(buf, offz, fieldLength);
        p++;
      }
      else if(field.equals(FlowTemplate.DST_TOS))
      {
        dstTos = Util.to_int(buf, offz, fieldLength);
        p++;
      }
      else if(field.equals(FlowTemplate.SRC_AS))
      {
        srcAs = Util.to_int(buf, offz, fieldLength);
        p++;
      }
      else if(field.equals(FlowTemplate.DST_AS))
      {
        dstAs = Util.to_int(buf, offz, fieldLength);
        p++;
      }
      else if(field.equals(FlowTemplate.SRC_MASK))
      {
        srcMask = Util.to_int(buf, offz, fieldLength);
        p++;
      }
      else if(field.equals(FlowTemplate.DST_MASK))
      {
        dstMask = Util.to_int(buf, offz, fieldLength);
        p++;
      }
      // The offset advances for every entry, including unrecognized ones, so later fields stay
      // aligned. For example, lengths 4, 4 and 2 starting at offset 20 are read at 20, 24 and 28.
      offz += fieldLength.intValue();
    }
    // share of the 18 recognized fields present in this record
    completionPercentage = p * 100f / 18f;
    // Runs only after all fields are parsed. A record whose input packet and byte counts sum to
    // zero or less fails construction instead of yielding a flow.
    if(inPackets + inBytes <= 0)
    {
      throw new NetFlowException("Wrong data size!");
    }

  }

  /**
   * The value is fixed once construction finishes.
   */
  public float getCompletionPercentage()
  {
    return this.completionPercentage;
  }

}
