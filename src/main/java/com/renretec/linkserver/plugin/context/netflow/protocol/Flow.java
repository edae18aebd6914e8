/*
 * Holds one flow record in a form shared by every export format. A subclass fills it from packet
 * bytes or a Stream, the stored constructors rebuild it from a flow table's event or a query row,
 * and toPersistentEvent turns it back into an event for storage. Identity rests on the key fields
 * alone, so counters, times, creation time and countries may differ between equal flows. Numeric
 * values coming back from storage go through lenient converters that turn anything missing into 0
 * or null instead of failing.
 */
package com.renretec.linkserver.plugin.context.netflow.protocol;

import com.renretec.aggregate.common.data.PersistentEvent;
import com.renretec.aggregate.common.event.EventUtils;
import com.renretec.linkserver.plugin.context.netflow.NetFlowHelper;

import java.util.Date;
import java.util.Map;

import org.hibernate.ScrollableResults;

/**
 * One flow record: addresses, ports, interfaces and counters of a conversation seen by a sensor
 * (the exporter's address). Two flows with the same key values (everything but the counters and
 * times) are the same conversation: they are equal and have the same hash code, so their counters
 * may be summed.
 */
public class Flow implements Cloneable
{
  /**
   * This holds the routerIp given to the constructor and is part of the flow's identity.
   */
  protected String sensor;
  /**
   * This is the parser id stored with the flow, as named by VersionManager.getParserIdDescription.
   * Flows with matching keys but different parser ids are not equal.
   */
  protected int parserId;
  
  protected String srcAddr;
  protected String dstAddr;
  protected int inIf;
  protected int outIf;
  protected long inBytes;
  protected long outBytes;
  protected long inPackets;
  protected long outPackets;
  protected Date startTime;
  protected Date endTime;
  protected int srcPort;
  protected int dstPort;
  protected int protocol;
  protected int srcTos;
  protected int dstTos;
  protected int srcAs;
  protected int dstAs;
  protected int srcMask;
  protected int dstMask;
  /**
   * These are kept as Integer so that an unknown country stays null instead of 0. Unlike the other
   * key fields, the countries take no part in equals and hashCode.
   */
  protected Integer srcCountryId;
  protected Integer dstCountryId;
  
  /**
   * This is set when the object is made. The stored constructors overwrite it with the stored
   * creation time, which may be null for a row.
   */
  protected Date creationTime = new Date();
  
  /**
   * A flow read from packet bytes; the subclass reads the fields starting at off.
   */
  public Flow(String routerIp, byte[] buf, int off, int parserId) throws NetFlowException
  {
    // An offset equal to buf.length passes this check. Reading fields from there is left to the
    // subclass.
    if (buf == null || off < 0 || off > buf.length)
    {
      throw new NetFlowException("Wrong data offset: " + off);
    }
    this.sensor = routerIp;
    this.parserId = parserId;
  }
  
  /**
   * A flow read field after field from a stream; the subclass reads the fields.
   */
  public Flow(String routerIp, Stream stream, int parserId)
  {
    // There is no data check here, because the Stream's reads check their own bounds.
    this.sensor = routerIp;
    this.parserId = parserId;
  }
  
  /**
   * A stored flow: a persistent event of a flow table, or a row of an aggregating query whose
   * columns are in the order of the flow table's keys (see the row constructor).
   */
  public Flow(Object stored)
  {
    // A missing or non-numeric key becomes 0 (or null for the countries) through the converters
    // below. Sensor, addresses and times are cast, so a key of another type throws
    // ClassCastException.
    if (stored instanceof PersistentEvent)
    {
      PersistentEvent ev = (PersistentEvent) stored;
      Map<String, Object> keys = ev.getKeys();
      creationTime = ev.getCreationtime();
      sensor = (String) keys.get(NetFlowHelper.FIELD_SENSOR);
      srcAddr = (String) keys.get(NetFlowHelper.FIELD_SOURCE_ADDRESS);
      dstAddr = (String) keys.get(NetFlowHelper.FIELD_DESTINATION_ADDRESS);
      inIf = toInt(keys.get(NetFlowHelper.FIELD_INPUT_INTERFACE));
      outIf = toInt(keys.get(NetFlowHelper.FIELD_OUTPUT_INTERFACE));
      inBytes = toLong(keys.get(NetFlowHelper.FIELD_IN_BYTES));
      outBytes = toLong(keys.get(NetFlowHelper.FIELD_OUT_BYTES));
      inPackets = toLong(keys.get(NetFlowHelper.FIELD_IN_PACKETS));
      outPackets = toLong(keys.get(NetFlowHelper.FIELD_OUT_PACKETS));
      startTime = (Date) keys.get(NetFlowHelper.FIELD_START_TIME);
      endTime = (Date) keys.get(NetFlowHelper.FIELD_END_TIME);
      srcPort = toInt(keys.get(NetFlowHelper.FIELD_SOURCE_PORT));
      dstPort = toInt(keys.get(NetFlowHelper.FIELD_DESTINATION_PORT));
      protocol = toInt(keys.get(NetFlowHelper.FIELD_PROTOCOL));
      srcTos = toInt(keys.get(NetFlowHelper.FIELD_SOURCE_TOS));
      dstTos = toInt(keys.get(NetFlowHelper.FIELD_DESTINATION_TOS));
      srcAs = toInt(keys.get(NetFlowHelper.FIELD_SOURCE_AS));
      dstAs = toInt(keys.get(NetFlowHelper.FIELD_DESTINATION_AS));
      srcMask = toInt(keys.get(NetFlowHelper.FIELD_SOURCE_MASK));
      dstMask = toInt(keys.get(NetFlowHelper.FIELD_DESTINATION_MASK));
      srcCountryId = toInteger(keys.get(NetFlowHelper.FIELD_SOURCE_COUNTRY_ID));
      dstCountryId = toInteger(keys.get(NetFlowHelper.FIELD_DESTINATION_COUNTRY_ID));
      parserId = toInt(keys.get(NetFlowHelper.FIELD_PARSER));
    }
    else if (stored instanceof Object[])
    {
      setRow((Object[]) stored);
    }
    else
    {
      throw new IllegalArgumentException("Not a stored flow: " + stored);
    }
  }
  
  /**
   * The current row of an aggregating query over a flow table. Its columns are: creation time,
   * sensor, source and destination addresses, input and output interfaces, in and out bytes, in
   * and out packets, start and end times, source and destination ports, protocol, source and
   * destination ToS, source and destination AS, source and destination masks, source and
   * destination countries, parser.
   */
  public Flow(ScrollableResults results)
  {
    // This reads the row the results are positioned on, so the caller advances them before making
    // each flow.
    setRow(results.get());
  }
  
  private void setRow(Object[] row)
  {
    // The index order must match the query's column order exactly. A swapped pair of numeric
    // columns is misread without error, and a swapped Date or String column throws
    // ClassCastException.
    creationTime = (Date) row[0];
    sensor = (String) row[1];
    srcAddr = (String) row[2];
    dstAddr = (String) row[3];
    inIf = toInt(row[4]);
    outIf = toInt(row[5]);
    inBytes = toLong(row[6]);
    outBytes = toLong(row[7]);
    inPackets = toLong(row[8]);
    outPackets = toLong(row[9]);
    startTime = (Date) row[10];
    endTime = (Date) row[11];
    srcPort = toInt(row[12]);
    dstPort = toInt(row[13]);
    protocol = toInt(row[14]);
    srcTos = toInt(row[15]);
    dstTos = toInt(row[16]);
    srcAs = toInt(row[17]);
    dstAs = toInt(row[18]);
    srcMask = toInt(row[19]);
    dstMask = toInt(row[20]);
    srcCountryId = toInteger(row[21]);
    dstCountryId = toInteger(row[22]);
    parserId = toInt(row[23]);
  }
  
  private static int toInt(Object value)
  {
    // Any Number is narrowed with intValue, so a Long of 4294967297 gives 1. Null or any other
    // type gives 0.
    return value instanceof Number ? ((Number) value).intValue() : 0;
  }
  
  private static Integer toInteger(Object value)
  {
    // This works like toInt but keeps null for a missing or non-numeric value.
    return value instanceof Number ? ((Number) value).intValue() : null;
  }
  
  private static long toLong(Object value)
  {
    return value instanceof Number ? ((Number) value).longValue() : 0;
  }
  
  /**
   * The flow as an event of a flow table, with an id of its own: every field is a key named as the
   * table's persistence bindings.
   */
  public PersistentEvent toPersistentEvent()
  {
    // Every call makes a new event id, so saving the same flow twice gives two distinct events.
    PersistentEvent ev = new PersistentEvent();
    ev.setId(EventUtils.generateEventId());
    // A null creation time, which a flow read from a row can have, is replaced by the current
    // time.
    ev.setCreationtime(creationTime != null ? creationTime : new Date());
    ev.setKey(NetFlowHelper.FIELD_SENSOR, sensor);
    ev.setKey(NetFlowHelper.FIELD_SOURCE_ADDRESS, srcAddr);
    ev.setKey(NetFlowHelper.FIELD_DESTINATION_ADDRESS, dstAddr);
    ev.setKey(NetFlowHelper.FIELD_INPUT_INTERFACE, inIf);
    ev.setKey(NetFlowHelper.FIELD_OUTPUT_INTERFACE, outIf);
    ev.setKey(NetFlowHelper.FIELD_IN_BYTES, inBytes);
    ev.setKey(NetFlowHelper.FIELD_OUT_BYTES, outBytes);
    ev.setKey(NetFlowHelper.FIELD_IN_PACKETS, inPackets);
    ev.setKey(NetFlowHelper.FIELD_OUT_PACKETS, outPackets);
    ev.setKey(NetFlowHelper.FIELD_START_TIME, startTime);
    ev.setKey(NetFlowHelper.FIELD_END_TIME, endTime);
    ev.setKey(NetFlowHelper.FIELD_SOURCE_PORT, srcPort);
    ev.setKey(NetFlowHelper.FIELD_DESTINATION_PORT, dstPort);
    ev.setKey(NetFlowHelper.FIELD_PROTOCOL, protocol);
    ev.setKey(NetFlowHelper.FIELD_SOURCE_TOS, srcTos);
    ev.setKey(NetFlowHelper.FIELD_DESTINATION_TOS, dstTos);
    ev.setKey(NetFlowHelper.FIELD_SOURCE_AS, srcAs);
    ev.setKey(NetFlowHelper.FIELD_DESTINATION_AS, dstAs);
    ev.setKey(NetFlowHelper.FIELD_SOURCE_MASK, srcMask);
    ev.setKey(NetFlowHelper.FIELD_DESTINATION_MASK, dstMask);
    ev.setKey(NetFlowHelper.FIELD_SOURCE_COUNTRY_ID, srcCountryId);
    ev.setKey(NetFlowHelper.FIELD_DESTINATION_COUNTRY_ID, dstCountryId);
    ev.setKey(NetFlowHelper.FIELD_PARSER, parserId);
    return ev;
  }
  
  @Override
  public Flow clone()
  {
    try
    {
      // Object.clone copies the fields one by one. The copy has the same runtime class but shares
      // the Date objects with the original, so changing a Date through one shows in the other.
      return (Flow) super.clone();
    }
    catch (CloneNotSupportedException ex)
    {
      // Object.clone does not throw this for a Cloneable class, but the checked exception still
      // has to be handled.
      throw new IllegalStateException(ex);
    }
  }
  
  @Override
  public int hashCode()
  {
    // This mixes exactly the fields that equals compares, using the 17/31 scheme, so equal flows
    // always get equal hashes. Counters and times can change without moving a flow in a hash map.
    int h = 17;
    h = 31 * h + (sensor != null ? sensor.hashCode() : 0);
    h = 31 * h + (srcAddr != null ? srcAddr.hashCode() : 0);
    h = 31 * h + (dstAddr != null ? dstAddr.hashCode() : 0);
    h = 31 * h + inIf;
    h = 31 * h + outIf;
    h = 31 * h + srcPort;
    h = 31 * h + dstPort;
    h = 31 * h + protocol;
    h = 31 * h + srcTos;
    h = 31 * h + dstTos;
    h = 31 * h + srcAs;
    h = 31 * h + dstAs;
    h = 31 * h + srcMask;
    h = 31 * h + dstMask;
    h = 31 * h + parserId;
    return h;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    // Using instanceof rather than a class check lets flows of different subclasses be equal when
    // their keys match.
    if (!(obj instanceof Flow))
    {
      return false;
    }
    Flow f = (Flow) obj;
    return eq(sensor, f.sensor) && eq(srcAddr, f.srcAddr) && eq(dstAddr, f.dstAddr) && inIf == f.inIf && outIf == f.outIf && srcPort == f.srcPort && dstPort == f.dstPort
        && protocol == f.protocol && srcTos == f.srcTos && dstTos == f.dstTos && srcAs == f.srcAs && dstAs == f.dstAs && srcMask == f.srcMask && dstMask == f.dstMask
        && parserId == f.parserId;
  }
  
  private static boolean eq(Object o1, Object o2)
  {
    return o1 == null ? o2 == null : o1.equals(o2);
  }
  
  @Override
  public String toString()
  {
    return "Flow [" + sensor + ": " + srcAddr + ":" + srcPort + " -> " + dstAddr + ":" + dstPort + ", protocol " + protocol + ", " + inBytes + " bytes]";
  }
  
  public String getSensor()
  {
    return sensor;
  }
  
  /**
   * Changing a key field of a flow held in a hash set or as a map key changes its hash code and
   * strands it there. Counters can be set freely.
   */
  public void setSensor(String sensor)
  {
    this.sensor = sensor;
  }
  
  public int getParserId()
  {
    return parserId;
  }
  
  public String getSrcAddr()
  {
    return srcAddr;
  }
  
  public void setSrcAddr(String srcAddr)
  {
    this.srcAddr = srcAddr;
  }
  
  public String getDstAddr()
  {
    return dstAddr;
  }
  
  public void setDstAddr(String dstAddr)
  {
    this.dstAddr = dstAddr;
  }
  
  public Integer getInIf()
  {
    return inIf;
  }
  
  public void setInIf(int inIf)
  {
    this.inIf = inIf;
  }
  
  public Integer getOutIf()
  {
    return outIf;
  }
  
  public void setOutIf(int outIf)
  {
    this.outIf = outIf;
  }
  
  public long getInBytes()
  {
    return inBytes;
  }
  
  public void setInBytes(long inBytes)
  {
    this.inBytes = inBytes;
  }
  
  public long getOutBytes()
  {
    return outBytes;
  }
  
  public void setOutBytes(long outBytes)
  {
    this.outBytes = outBytes;
  }
  
  public long getInPackets()
  {
    return inPackets;
  }
  
  public void setInPackets(long inPackets)
  {
    this.inPackets = inPackets;
  }
  
  public long getOutPackets()
  {
    return outPackets;
  }
  
  public void setOutPackets(long outPackets)
  {
    this.outPackets = outPackets;
  }
  
  public Date getStartTime()
  {
    return startTime;
  }
  
  public Date getEndTime()
  {
    return endTime;
  }
  
  public int getSrcPort()
  {
    return srcPort;
  }
  
  public int getDstPort()
  {
    return dstPort;
  }
  
  public int getProtocol()
  {
    return protocol;
  }
  
  public int getSrcTos()
  {
    return srcTos;
  }
  
  public int getDstTos()
  {
    return dstTos;
  }
  
  public int getSrcAs()
  {
    return srcAs;
  }
  
  public int getDstAs()
  {
    return dstAs;
  }
  
  public int getSrcMask()
  {
    return srcMask;
  }
  
  public int getDstMask()
  {
    return dstMask;
  }
  
  public Integer getSrcCountryId()
  {
    return srcCountryId;
  }
  
  public Integer getDstCountryId()
  {
    return dstCountryId;
  }
  
  public Date getCreationTime()
  {
    return creationTime;
  }
}
