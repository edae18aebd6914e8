// Stands in for the MIB parser library's MibValue: a value of a MIB definition (an OID, a number, a
// string).
package net.percederberg.mibble;

public abstract class MibValue
{
  private final String name;

  protected MibValue(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }
}
