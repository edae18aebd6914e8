/*
 * Describes the layout of a data record. Fields are appended in the order they appear in the
 * template, and index i of the field list and of the length list describe the same field. A reader
 * therefore walks both lists by index and advances by each length.
 */
package com.renretec.linkserver.plugin.context.netflow.protocol.flowv10;

import java.util.ArrayList;
import java.util.List;

/**
 * A template of NetFlow v9 / IPFIX data records: the type and length of each field, in record
 * order. The field type numbers below are those of the NetFlow v9 field types, which IPFIX keeps
 * for the same elements.
 */
public class FlowTemplate
{
  public static final Integer IN_BYTES = 1;
  public static final Integer IN_PKTS = 2;
  public static final Integer PROTOCOL = 4;
  public static final Integer SRC_TOS = 5;
  public static final Integer L4_SRC_PORT = 7;
  public static final Integer IPV4_SRC_ADDR = 8;
  public static final Integer SRC_MASK = 9;
  public static final Integer INPUT_SNMP = 10;
  public static final Integer L4_DST_PORT = 11;
  public static final Integer IPV4_DST_ADDR = 12;
  public static final Integer DST_MASK = 13;
  public static final Integer OUTPUT_SNMP = 14;
  public static final Integer SRC_AS = 16;
  public static final Integer DST_AS = 17;
  public static final Integer LAST_SWITCHED = 21;
  public static final Integer FIRST_SWITCHED = 22;
  public static final Integer OUT_BYTES = 23;
  public static final Integer OUT_PKTS = 24;
  public static final Integer DST_TOS = 55;
  
  private final int templateId;
  /**
   * addField is the only method that changes either list, and it keeps this list in step with
   * lengths.
   */
  private final List<Integer> fields = new ArrayList<Integer>();
  private final List<Integer> lengths = new ArrayList<Integer>();
  
  public FlowTemplate(int templateId)
  {
    this.templateId = templateId;
  }
  
  public int getTemplateId()
  {
    return templateId;
  }
  
  public void addField(int type, int length)
  {
    fields.add(type);
    lengths.add(length);
  }
  
  public int getSize()
  {
    return fields.size();
  }
  
  public Integer getField(int index)
  {
    // Throws IndexOutOfBoundsException for an index outside 0 to getSize() - 1.
    return fields.get(index);
  }
  
  public Integer getLength(int index)
  {
    return lengths.get(index);
  }
  
  /**
   * The length of one data record of this template, in bytes.
   */
  public int getSumLengths()
  {
    // Example: fields of lengths 4, 4 and 2 give 10. An empty template gives 0.
    int sum = 0;
    for (Integer length : lengths)
    {
      sum += length;
    }
    return sum;
  }
}
