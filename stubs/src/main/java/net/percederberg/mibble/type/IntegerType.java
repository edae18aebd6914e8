// Stands in for the MIB parser library's IntegerType: INTEGER and the types built on it, with the
// named numbers of an enumeration.
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeTag;
import net.percederberg.mibble.MibValueSymbol;

public class IntegerType extends MibType
{
  private final MibValueSymbol[] symbols;

  public IntegerType(String name, MibTypeTag tag, MibValueSymbol[] symbols)
  {
    super(name, tag);
    this.symbols = symbols;
  }

  /**
   * The named numbers, e.g. up(1) and down(2); an empty array when the type has none.
   */
  public MibValueSymbol[] getAllSymbols()
  {
    return symbols.clone();
  }

  @Override
  protected MibType copy(String newName, MibTypeTag newTag)
  {
    return new IntegerType(newName, newTag, symbols);
  }
}
