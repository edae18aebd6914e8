// Stands in for the MIB parser library's SnmpIndex: one item of the INDEX clause of a table row.
package net.percederberg.mibble.snmp;

import net.percederberg.mibble.MibValue;

public class SnmpIndex
{
  private final MibValue value;
  private final String text;

  /**
   * @param value the OID of the index object, or null when the item names a type (an SMIv1 INDEX
   *          may list INTEGER, OCTET STRING, ...) or an object no loaded MIB defines
   * @param text the item as written in the MIB
   */
  public SnmpIndex(MibValue value, String text)
  {
    this.value = value;
    this.text = text;
  }

  public MibValue getValue()
  {
    return value;
  }

  /**
   * The OID of the index object, or the item as written when it has none.
   */
  @Override
  public String toString()
  {
    return value != null ? value.toString() : text;
  }
}
