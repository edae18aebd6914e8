// Stands in for the MIB parser library's SEQUENCE, SEQUENCE OF, CHOICE and NULL types: the table and
// row syntaxes of SNMP and the choices of the SMI definitions.
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeTag;

public class ConstructedType extends MibType
{
  public static final String SEQUENCE    = "SEQUENCE";
  public static final String SEQUENCE_OF = "SEQUENCE OF";
  public static final String CHOICE      = "CHOICE";
  public static final String NULL        = "NULL";

  private final String kind;

  public ConstructedType(String name, MibTypeTag tag, String kind)
  {
    super(name, tag);
    this.kind = kind;
  }

  /**
   * One of SEQUENCE, SEQUENCE_OF, CHOICE, NULL.
   */
  public String getKind()
  {
    return kind;
  }

  @Override
  protected MibType copy(String newName, MibTypeTag newTag)
  {
    return new ConstructedType(newName, newTag, kind);
  }
}
