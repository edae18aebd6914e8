// Stands in for the MIB parser library's BitSetType: BITS (and BIT STRING), with the named bits.
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeTag;
import net.percederberg.mibble.MibValueSymbol;

public class BitSetType extends MibType
{
  private final MibValueSymbol[] symbols;

  public BitSetType(String name, MibTypeTag tag, MibValueSymbol[] symbols)
  {
    super(name, tag);
    this.symbols = symbols;
  }

  /**
   * The named bits with their bit numbers; an empty array when the type has none.
   */
  public MibValueSymbol[] getAllSymbols()
  {
    return symbols.clone();
  }

  @Override
  protected MibType copy(String newName, MibTypeTag newTag)
  {
    return new BitSetType(newName, newTag, symbols);
  }
}
