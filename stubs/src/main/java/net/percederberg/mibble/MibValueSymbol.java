// Stands in for the MIB parser library's MibValueSymbol: a value definition of a MIB module (an
// OBJECT-TYPE, an OBJECT IDENTIFIER, a notification, ...), placed in the OID tree by its value.
package net.percederberg.mibble;

import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.type.ConstructedType;
import net.percederberg.mibble.value.ObjectIdentifierValue;

import java.util.ArrayList;
import java.util.List;

public class MibValueSymbol extends MibSymbol
{
  private MibType type;
  private MibValue value;

  public MibValueSymbol(String name, Mib mib, int line)
  {
    super(name, mib, line);
  }

  public MibType getType()
  {
    return type;
  }

  public MibValue getValue()
  {
    return value;
  }

  void setType(MibType type)
  {
    this.type = type;
  }

  void setValue(MibValue value)
  {
    this.value = value;
  }

  /**
   * The symbol of the parent OID node, which may stand in another MIB (the one this MIB imports it
   * from); null at a root or for a value that is not an OID.
   */
  public MibValueSymbol getParent()
  {
    if (!(value instanceof ObjectIdentifierValue))
    {
      return null;
    }
    ObjectIdentifierValue parent = ((ObjectIdentifierValue)value).getParent();
    return parent == null ? null : parent.getSymbol();
  }

  /**
   * The symbols of the child OID nodes that the loaded MIBs define, ordered by their numbers.
   */
  public MibValueSymbol[] getChildren()
  {
    List<MibValueSymbol> children = new ArrayList<MibValueSymbol>();
    if (value instanceof ObjectIdentifierValue)
    {
      for (ObjectIdentifierValue each : ((ObjectIdentifierValue)value).getChildren())
      {
        if (each.getSymbol() != null)
        {
          children.add(each.getSymbol());
        }
      }
    }
    return children.toArray(new MibValueSymbol[children.size()]);
  }

  public int getChildCount()
  {
    return getChildren().length;
  }

  public MibValueSymbol getChild(int index)
  {
    return getChildren()[index];
  }

  /**
   * An OBJECT-TYPE that is neither a table, a row nor a column.
   */
  public boolean isScalar()
  {
    return type instanceof SnmpObjectType && !isTable() && !isTableRow() && !isTableColumn();
  }

  /**
   * An OBJECT-TYPE whose syntax is SEQUENCE OF.
   */
  public boolean isTable()
  {
    return hasSyntaxKind(ConstructedType.SEQUENCE_OF);
  }

  /**
   * An OBJECT-TYPE whose syntax is a SEQUENCE (the entry of a table).
   */
  public boolean isTableRow()
  {
    return hasSyntaxKind(ConstructedType.SEQUENCE);
  }

  /**
   * An OBJECT-TYPE directly below a table row.
   */
  public boolean isTableColumn()
  {
    if (!(type instanceof SnmpObjectType))
    {
      return false;
    }
    MibValueSymbol parent = getParent();
    return parent != null && parent.isTableRow();
  }

  private boolean hasSyntaxKind(String kind)
  {
    if (!(type instanceof SnmpObjectType))
    {
      return false;
    }
    MibType syntax = ((SnmpObjectType)type).getSyntax();
    return syntax instanceof ConstructedType && kind.equals(((ConstructedType)syntax).getKind());
  }
}
