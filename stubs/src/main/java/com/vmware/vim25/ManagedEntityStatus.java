// Stand-in for ManagedEntityStatus of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the overall status of a managed entity.
package com.vmware.vim25;

/**
 * The SDK enum also has fromValue(String) to map a wire string back; this stub does not.
 */
public enum ManagedEntityStatus
{
  GRAY("gray"),
  GREEN("green"),
  YELLOW("yellow"),
  RED("red");
  
  private final String value;
  
  ManagedEntityStatus(String value)
  {
    this.value = value;
  }
  
  public String value()
  {
    return value;
  }
}
