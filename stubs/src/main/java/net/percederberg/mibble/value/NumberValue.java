// Stands in for the MIB parser library's NumberValue: a numeric value (an enumeration label's
// number, a DEFVAL, a TRAP-TYPE number).
package net.percederberg.mibble.value;

import net.percederberg.mibble.MibValue;

public class NumberValue extends MibValue
{
  private final Number value;

  public NumberValue(String name, Number value)
  {
    super(name);
    this.value = value;
  }

  @Override
  public String toString()
  {
    return value.toString();
  }
}
