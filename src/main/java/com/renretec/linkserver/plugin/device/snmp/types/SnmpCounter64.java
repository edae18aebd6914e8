/*
 * Makes Counter64 variables from trimmed decimal text; longValue keeps the low 64 bits, so
 * 18446744073709551615 becomes the long -1 with the same bits.
 */
package com.renretec.linkserver.plugin.device.snmp.types;

import java.math.BigInteger;

import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Variable;

public class SnmpCounter64 extends SnmpVariableType
{
  public SnmpCounter64()
  {
    super("Counter64");
  }
  
  @Override
  protected Variable create(String text)
  {
    return new Counter64(new BigInteger(text.trim()).longValue());
  }
}
