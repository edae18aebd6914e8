/*
 * A collection of WMI methods whose enumerated items are each wrapped as a method object.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

public class SWbemMethodSet extends SWbemSet<SWbemMethod>
{
  public SWbemMethodSet(WmiVariant value)
  {
    super(value);
  }

  @Override
  public SWbemMethod instantiate(WmiVariant value)
  {
    return new SWbemMethod(value);
  }
}
