/*
 * Makes Opaque variables from the untrimmed text encoded as UTF-8, so a character such as "é"
 * becomes two bytes.
 */
package com.renretec.linkserver.plugin.device.snmp.types;

import java.nio.charset.StandardCharsets;

import org.snmp4j.smi.Opaque;
import org.snmp4j.smi.Variable;

public class SnmpOpaque extends SnmpVariableType
{
  public SnmpOpaque()
  {
    super("Opaque");
  }
  
  @Override
  protected Variable create(String text)
  {
    return new Opaque(text.getBytes(StandardCharsets.UTF_8));
  }
}
