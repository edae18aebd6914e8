// Stands in for the MIB parser library's MibImport: one IMPORTS ... FROM clause of a MIB module,
// joined to the loaded MIB it names.
package net.percederberg.mibble;

import java.util.Collections;
import java.util.List;

public class MibImport
{
  private final Mib mib;
  private final List<String> symbolNames;

  public MibImport(Mib mib, List<String> symbolNames)
  {
    this.mib = mib;
    this.symbolNames = symbolNames;
  }

  public Mib getMib()
  {
    return mib;
  }

  public String getName()
  {
    return mib.getName();
  }

  public List<String> getSymbolNames()
  {
    return Collections.unmodifiableList(symbolNames);
  }
}
