/*
 * Wraps a single WMI qualifier; it adds no members of its own beyond those of WmiObject.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

public class SWbemQualifier extends WmiObject
{
  public SWbemQualifier(WmiVariant value)
  {
    super(value);
  }
}
