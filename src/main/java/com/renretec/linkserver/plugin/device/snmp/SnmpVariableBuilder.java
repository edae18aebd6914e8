/*
 * Turns a string into an SNMP4J Variable; the repository registers each builder under getId() and
 * shows getDescription() to users.
 */
package com.renretec.linkserver.plugin.device.snmp;

import org.snmp4j.smi.Variable;

public interface SnmpVariableBuilder {

  public abstract String getId();
  public abstract String getDescription();
  public abstract Variable createVaribleFor(String aString) throws SnmpVariableCreationException;

}
