// Stands in for the MIB parser library's SnmpType: the type of a definition made with one of the
// SNMP macros (OBJECT-TYPE, TEXTUAL-CONVENTION, MODULE-IDENTITY, ...), with its DESCRIPTION.
package net.percederberg.mibble.snmp;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeTag;

public abstract class SnmpType extends MibType
{
  private final String description;

  protected SnmpType(String name, String description)
  {
    super(name, null);
    this.description = description;
  }

  /**
   * The DESCRIPTION text, lines trimmed and joined by "\n"; null when the definition has none.
   */
  public String getDescription()
  {
    return description;
  }

  @Override
  protected MibType copy(String newName, MibTypeTag newTag)
  {
    return this;
  }
}
