/*
 * Makes Integer32 variables from trimmed decimal text; values outside the int range, such as
 * 2147483648, fail in Integer.parseInt.
 */
package com.renretec.linkserver.plugin.device.snmp.types;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Variable;

public class SnmpInteger32 extends SnmpVariableType
{
  public SnmpInteger32()
  {
    super("Integer32");
  }
  
  @Override
  protected Variable create(String text)
  {
    return new Integer32(Integer.parseInt(text.trim()));
  }
}
