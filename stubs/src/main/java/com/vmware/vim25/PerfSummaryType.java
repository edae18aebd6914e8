// Stand-in for PerfSummaryType of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): how a performance counter rolls samples up.
package com.vmware.vim25;

/**
 * The SDK enum also has fromValue(String); this stub does not.
 */
public enum PerfSummaryType
{
  AVERAGE("average"),
  MAXIMUM("maximum"),
  MINIMUM("minimum"),
  LATEST("latest"),
  SUMMATION("summation"),
  NONE("none");
  
  private final String value;
  
  PerfSummaryType(String value)
  {
    this.value = value;
  }
  
  public String value()
  {
    return value;
  }
}
