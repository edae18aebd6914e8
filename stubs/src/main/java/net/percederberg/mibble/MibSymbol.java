// Stands in for the MIB parser library's MibSymbol: a named definition of a MIB module.
package net.percederberg.mibble;

public abstract class MibSymbol
{
  private final String name;
  private final Mib mib;
  private final int line;

  protected MibSymbol(String name, Mib mib, int line)
  {
    this.name = name;
    this.mib = mib;
    this.line = line;
  }

  public String getName()
  {
    return name;
  }

  /**
   * The MIB that defines the symbol; null for the predefined OID roots (iso, ccitt, joint-iso-ccitt).
   */
  public Mib getMib()
  {
    return mib;
  }

  int getLine()
  {
    return line;
  }

  @Override
  public String toString()
  {
    return name;
  }
}
