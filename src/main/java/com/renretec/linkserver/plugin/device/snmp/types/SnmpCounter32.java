/*
 * Makes Counter32 variables from trimmed decimal text parsed as a long, so 4294967295 parses
 * though it exceeds int.
 */
package com.renretec.linkserver.plugin.device.snmp.types;

import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Variable;

public class SnmpCounter32 extends SnmpVariableType
{
  public SnmpCounter32()
  {
    super("Counter32");
  }
  
  @Override
  protected Variable create(String text)
  {
    return new Counter32(Long.parseLong(text.trim()));
  }
}
