// Stands in for the MIB parser library's SnmpTextualConvention: the TEXTUAL-CONVENTION macro, a
// named type with a DISPLAY-HINT and a SYNTAX.
package net.percederberg.mibble.snmp;

import net.percederberg.mibble.MibType;

public class SnmpTextualConvention extends SnmpType
{
  private final String displayHint;
  private final MibType syntax;

  public SnmpTextualConvention(String displayHint, String description, MibType syntax)
  {
    super("TEXTUAL-CONVENTION", description);
    this.displayHint = displayHint;
    this.syntax = syntax;
  }

  /**
   * The DISPLAY-HINT, e.g. "255a" or "1d.1d.1d.1d"; null when the convention has none.
   */
  public String getDisplayHint()
  {
    return displayHint;
  }

  public MibType getSyntax()
  {
    return syntax;
  }
}
