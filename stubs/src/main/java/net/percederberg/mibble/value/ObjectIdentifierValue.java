// Stands in for the MIB parser library's ObjectIdentifierValue: a node of the OID tree, with its
// parent, its number, the children that loaded MIBs define below it, and the symbol it belongs to.
package net.percederberg.mibble.value;

import net.percederberg.mibble.MibValue;
import net.percederberg.mibble.MibValueSymbol;

import java.util.ArrayList;
import java.util.List;

public class ObjectIdentifierValue extends MibValue
{
  private final ObjectIdentifierValue parent;
  private final int number;
  private final List<ObjectIdentifierValue> children = new ArrayList<ObjectIdentifierValue>();
  private MibValueSymbol symbol;
  private String oidString;

  public ObjectIdentifierValue(ObjectIdentifierValue parent, int number, String name)
  {
    super(name);
    this.parent = parent;
    this.number = number;
  }

  public ObjectIdentifierValue getParent()
  {
    return parent;
  }

  public int getValue()
  {
    return number;
  }

  public MibValueSymbol getSymbol()
  {
    return symbol;
  }

  public void setSymbol(MibValueSymbol symbol)
  {
    this.symbol = symbol;
  }

  /**
   * Children sorted by their numbers.
   */
  public List<ObjectIdentifierValue> getChildren()
  {
    return children;
  }

  public void addChild(ObjectIdentifierValue child)
  {
    int pos = 0;
    while (pos < children.size() && children.get(pos).number <= child.number)
    {
      pos++;
    }
    children.add(pos, child);
  }

  public void removeChild(ObjectIdentifierValue child)
  {
    children.remove(child);
  }

  /**
   * The dotted numeric form, e.g. "1.3.6.1.2.1.1".
   */
  @Override
  public String toString()
  {
    if (oidString == null)
    {
      oidString = parent == null ? String.valueOf(number) : parent.toString() + "." + number;
    }
    return oidString;
  }
}
