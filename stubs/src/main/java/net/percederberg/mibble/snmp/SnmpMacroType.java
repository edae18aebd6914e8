// Stands in for the MIB parser library's types of the SNMP macros that define no variable:
// MODULE-IDENTITY, OBJECT-IDENTITY, NOTIFICATION-TYPE, TRAP-TYPE, OBJECT-GROUP, NOTIFICATION-GROUP,
// MODULE-COMPLIANCE and AGENT-CAPABILITIES.
package net.percederberg.mibble.snmp;

public class SnmpMacroType extends SnmpType
{
  public SnmpMacroType(String macroName, String description)
  {
    super(macroName, description);
  }
}
