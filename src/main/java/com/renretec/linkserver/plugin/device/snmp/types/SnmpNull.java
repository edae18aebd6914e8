/*
 * Makes Null variables and ignores the text, so any text, even null, gives a Null.
 */
package com.renretec.linkserver.plugin.device.snmp.types;

import org.snmp4j.smi.Null;
import org.snmp4j.smi.Variable;

public class SnmpNull extends SnmpVariableType
{
  public SnmpNull()
  {
    super("Null");
  }
  
  @Override
  protected Variable create(String text)
  {
    return new Null();
  }
}
