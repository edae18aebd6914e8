// Stands in for the MIB parser library's ObjectIdentifierType: OBJECT IDENTIFIER, as a syntax and as
// the type of a plain "name OBJECT IDENTIFIER ::= { ... }" definition.
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeTag;

public class ObjectIdentifierType extends MibType
{
  public ObjectIdentifierType(String name, MibTypeTag tag)
  {
    super(name, tag);
  }

  @Override
  protected MibType copy(String newName, MibTypeTag newTag)
  {
    return new ObjectIdentifierType(newName, newTag);
  }
}
