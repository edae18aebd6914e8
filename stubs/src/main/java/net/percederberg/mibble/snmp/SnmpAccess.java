// Stands in for the MIB parser library's SnmpAccess: the ACCESS / MAX-ACCESS of an OBJECT-TYPE.
package net.percederberg.mibble.snmp;

public class SnmpAccess
{
  private final String name;

  public SnmpAccess(String name)
  {
    this.name = name;
  }

  public boolean canRead()
  {
    return "read-only".equals(name) || "read-write".equals(name) || "read-create".equals(name);
  }

  public boolean canWrite()
  {
    return "read-write".equals(name) || "read-create".equals(name) || "write-only".equals(name);
  }

  @Override
  public String toString()
  {
    return name;
  }
}
