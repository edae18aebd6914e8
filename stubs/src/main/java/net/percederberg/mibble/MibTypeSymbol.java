// Stands in for the MIB parser library's MibTypeSymbol: a type assignment or TEXTUAL-CONVENTION of a
// MIB module.
package net.percederberg.mibble;

public class MibTypeSymbol extends MibSymbol
{
  private MibType type;

  public MibTypeSymbol(String name, Mib mib, int line)
  {
    super(name, mib, line);
  }

  public MibType getType()
  {
    return type;
  }

  void setType(MibType type)
  {
    this.type = type;
  }
}
