/*
 * A collection of WMI objects whose enumerated items are each wrapped as a generic object.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

public class SWbemObjectSet extends SWbemSet<SWbemObject>
{
  public SWbemObjectSet(WmiVariant value)
  {
    super(value);
  }

  @Override
  public SWbemObject instantiate(WmiVariant value)
  {
    return new SWbemObject(value);
  }
}
