/*
 * Supplies an SNMP4J Variable on demand through read().
 */
package com.renretec.linkserver.plugin.device.snmp;

import org.snmp4j.smi.Variable;

public interface SnmpVariableReader {
  
  public Variable read();

}
