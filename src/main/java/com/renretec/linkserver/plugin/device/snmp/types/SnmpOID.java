/*
 * Makes OID variables from trimmed dotted text, leaving its parsing to SNMP4J's OID constructor.
 */
package com.renretec.linkserver.plugin.device.snmp.types;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class SnmpOID extends SnmpVariableType
{
  public SnmpOID()
  {
    super("OID");
  }
  
  @Override
  protected Variable create(String text)
  {
    return new OID(text.trim());
  }
}
