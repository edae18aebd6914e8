// Stands in for the MIB parser library's StringValue: a string value of a MIB definition (a DEFVAL).
package net.percederberg.mibble.value;

import net.percederberg.mibble.MibValue;

public class StringValue extends MibValue
{
  private final String value;

  public StringValue(String value)
  {
    super(null);
    this.value = value;
  }

  @Override
  public String toString()
  {
    return value;
  }
}
