// Stands in for the MIB parser library's SnmpObjectType: the OBJECT-TYPE macro (a scalar, a table,
// a row or a column), with SYNTAX, ACCESS, INDEX, AUGMENTS, DEFVAL and DESCRIPTION.
package net.percederberg.mibble.snmp;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibValue;

import java.util.ArrayList;
import java.util.List;

public class SnmpObjectType extends SnmpType
{
  private final MibType syntax;
  private final SnmpAccess access;
  private final ArrayList<SnmpIndex> index;
  private final MibValue augments;
  private final MibValue defaultValue;

  public SnmpObjectType(MibType syntax, SnmpAccess access, String description, List<SnmpIndex> index, MibValue augments, MibValue defaultValue)
  {
    super("OBJECT-TYPE", description);
    this.syntax = syntax;
    this.access = access;
    this.index = new ArrayList<SnmpIndex>(index);
    this.augments = augments;
    this.defaultValue = defaultValue;
  }

  public MibType getSyntax()
  {
    return syntax;
  }

  public SnmpAccess getAccess()
  {
    return access;
  }

  /**
   * The items of the INDEX clause in their order; empty when the definition has none.
   */
  public ArrayList<SnmpIndex> getIndex()
  {
    return new ArrayList<SnmpIndex>(index);
  }

  /**
   * The OID of the row named by AUGMENTS, or null.
   */
  public MibValue getAugments()
  {
    return augments;
  }

  public MibValue getDefaultValue()
  {
    return defaultValue;
  }
}
