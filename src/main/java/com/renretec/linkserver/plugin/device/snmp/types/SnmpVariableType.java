/*
 * Base of the SMI types. Each subclass names itself and turns text into its SNMP4J variable, and
 * createFrom turns any parse failure into one exception type.
 */
package com.renretec.linkserver.plugin.device.snmp.types;

import org.snmp4j.smi.Variable;

/**
 * An SMI variable type that builds SNMP4J variables from their text form.
 */
public abstract class SnmpVariableType
{
  private final String name;
  
  protected SnmpVariableType(String name)
  {
    this.name = name;
  }
  
  /**
   * Text that does not parse as a value of this type gives UnsupportedOperationException.
   */
  public Variable createFrom(String text) throws UnsupportedOperationException
  {
    try
    {
      // Catches every runtime failure of create, e.g. NumberFormatException, or
      // NullPointerException for null text in subclasses that trim.
      return create(text);
    }
    catch (RuntimeException ex)
    {
      throw new UnsupportedOperationException("Cannot create " + name + " from '" + text + "': " + ex.getMessage(), ex);
    }
  }
  
  protected abstract Variable create(String text);
  
  public String asString()
  {
    return name;
  }
  
  @Override
  public String toString()
  {
    return name;
  }
}
