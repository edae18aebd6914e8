/*
 * Makes UnsignedInteger32 variables from trimmed decimal text parsed as a long, so values above
 * the int range such as 4294967295 parse.
 */
package com.renretec.linkserver.plugin.device.snmp.types;

import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;

public class SnmpUnsignedInteger32 extends SnmpVariableType
{
  public SnmpUnsignedInteger32()
  {
    super("UnsignedInteger32");
  }
  
  @Override
  protected Variable create(String text)
  {
    return new UnsignedInteger32(Long.parseLong(text.trim()));
  }
}
