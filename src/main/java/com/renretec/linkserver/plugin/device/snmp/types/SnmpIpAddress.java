/*
 * Makes IpAddress variables from the trimmed text, leaving its parsing to SNMP4J's IpAddress
 * constructor.
 */
package com.renretec.linkserver.plugin.device.snmp.types;

import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Variable;

public class SnmpIpAddress extends SnmpVariableType
{
  public SnmpIpAddress()
  {
    super("IpAddress");
  }
  
  @Override
  protected Variable create(String text)
  {
    return new IpAddress(text.trim());
  }
}
