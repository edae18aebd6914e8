package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.linkserver.plugin.device.wmi.WmiFullClassName;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.values.StringProperty;

/**
 * Generic WMI object wrapper; Name and Caption are read on each call, not cached.
 */
public class SWbemObject extends WmiObject
{
  public SWbemObject(WmiVariant value)
  {
    super(value);
  }

  /**
   * The name of this object.
   *
   * @return
   * @throws WmiException
   */
  public String getName() throws WmiException
  {
    return new StringProperty(this, "Name").get();
  }

  public String getCaption() throws WmiException
  {
    return new StringProperty(this, "Caption").get();
  }

  /**
   * The namespace and name of the class of this object, null if they cannot be read.
   */
  public WmiFullClassName getFullClassNameSafely()
  {
    try
    {
      return new WmiFullClassName(getNamespace(), getClassName());
    }
    catch (WmiException ex)
    {
      return null;
    }
  }

}
