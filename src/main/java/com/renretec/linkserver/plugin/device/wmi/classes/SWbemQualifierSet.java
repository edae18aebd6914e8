/*
 * A collection of WMI qualifiers whose enumerated items are each wrapped as a qualifier object.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

public class SWbemQualifierSet extends SWbemSet<SWbemQualifier>
{
  public SWbemQualifierSet(WmiVariant value)
  {
    super(value);
  }

  @Override
  public SWbemQualifier instantiate(WmiVariant value)
  {
    return new SWbemQualifier(value);
  }
}
