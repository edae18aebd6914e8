/*
 * Makes TimeTicks variables from trimmed decimal text in hundredths of a second, so 100 stands for
 * one second.
 */
package com.renretec.linkserver.plugin.device.snmp.types;

import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;

public class SnmpTimeTicks extends SnmpVariableType
{
  public SnmpTimeTicks()
  {
    super("TimeTicks");
  }
  
  @Override
  protected Variable create(String text)
  {
    return new TimeTicks(Long.parseLong(text.trim()));
  }
}
