/*
 * A collection of WMI properties whose enumerated items are each wrapped as a property object.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

public class SWbemPropertySet extends SWbemSet<SWbemProperty>
{
  public SWbemPropertySet(WmiVariant value)
  {
    super(value);
  }

  @Override
  public SWbemProperty instantiate(WmiVariant value)
  {
    return new SWbemProperty(value);
  }
}
