/*
 * Makes OctetString variables from the text as given, untrimmed, so leading and trailing blanks
 * become part of the value.
 */
package com.renretec.linkserver.plugin.device.snmp.types;

import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

public class SnmpOctetString extends SnmpVariableType
{
  public SnmpOctetString()
  {
    super("OctetString");
  }
  
  @Override
  protected Variable create(String text)
  {
    return new OctetString(text);
  }
}
