/*
 * Decodes one NetFlow v5 data record from a byte buffer, starting at offset off, into the fields
 * inherited from Flow. It turns the addresses into strings and looks up a country id for each. A
 * record whose packet and byte counts add up to zero or less is rejected.
 */
package com.renretec.linkserver.plugin.context.netflow.protocol.flowv5;

import com.renretec.linkserver.plugin.context.netflow.CountryResolver;
import com.renretec.linkserver.plugin.context.netflow.protocol.Flow;
import com.renretec.linkserver.plugin.context.netflow.protocol.NetFlowException;
import com.renretec.linkserver.plugin.context.netflow.protocol.Util;

import java.util.Date;

/**
 * Class represents one NetFlow entry (data record).
 * 
 */
public class FlowV5 extends Flow
{
  public FlowV5(String RouterIP, byte[] buf, int off, int parserId) throws NetFlowException
  {
    super(RouterIP, buf, off, parserId);
    // Every offset is relative to off. Bytes 8 to 11 and 36 to 37 of the record are not read.
    this.srcAddr = Util.str_addr(Util.to_long(buf, off + 0, 4));
    this.dstAddr = Util.str_addr(Util.to_long(buf, off + 4, 4));
    this.inIf = Util.to_int(buf, off + 12, 2);
    this.outIf = Util.to_int(buf, off + 14, 2);
    this.inPackets = Util.to_long(buf, off + 16, 4);
    this.inBytes = Util.to_long(buf, off + 20, 4);
    // The 4-byte value is passed straight to Date, so it is taken as milliseconds since the epoch.
    this.startTime = new Date(Util.to_long(buf, off + 24, 4));
    this.endTime = new Date(Util.to_long(buf, off + 28, 4));
    this.srcPort = Util.to_int(buf, off + 32, 2);
    this.dstPort = Util.to_int(buf, off + 34, 2);
    // This byte is stored without the 0xFF mask that srcTos gets on the next line.
    this.protocol = buf[off + 38];
    this.srcTos = buf[off + 39] & 0xFF;
    this.srcAs = Util.to_int(buf, off + 40, 2);
    this.dstAs = Util.to_int(buf, off + 42, 2);
    this.srcMask = buf[off + 44];
    this.dstMask = buf[off + 45];
    this.srcCountryId = CountryResolver.get().getCountryId(this.srcAddr);
    this.dstCountryId = CountryResolver.get().getCountryId(this.dstAddr);
    // For example, 0 packets and 0 bytes sum to 0, so the record throws, after both country
    // lookups have already run.
    if(inPackets + inBytes <= 0)
    {
      throw new NetFlowException("Wrong data size!");
    }

  }

}
