/*
 * Makes Gauge32 variables from trimmed decimal text parsed as a long, so values above the int
 * range parse.
 */
package com.renretec.linkserver.plugin.device.snmp.types;

import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Variable;

public class SnmpGauge32 extends SnmpVariableType
{
  public SnmpGauge32()
  {
    super("Gauge32");
  }
  
  @Override
  protected Variable create(String text)
  {
    return new Gauge32(Long.parseLong(text.trim()));
  }
}
