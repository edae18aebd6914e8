// Stands in for the MIB parser library's MibImport: one IMPORTS ... FROM clause of a MIB module,
// joined to the loaded MIB it names.
package net.percederberg.mibble;

public class MibImport
{
  private final Mib mib;

  public MibImport(Mib mib)
  {
    this.mib = mib;
  }

  public Mib getMib()
  {
    return mib;
  }

  /**
   * This stub takes the name from the imported Mib, so a null mib fails here; Mibble's MibImport
   * keeps the name written in the IMPORTS clause.
   */
  public String getName()
  {
    return mib.getName();
  }
}
