/*
 * Reads a named property of an owner object that holds a qualifier collection. The anonymous
 * factory wraps the returned variant as a qualifier set.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.linkserver.plugin.device.wmi.values.WmiObjectFactory;
import com.renretec.linkserver.plugin.device.wmi.values.WmiObjectProperty;

public class SWbemQualifierSetProperty extends WmiObjectProperty<SWbemQualifierSet>
{
  public SWbemQualifierSetProperty(WmiObject ownerObject, String nameString)
  {
    // The factory is called with the raw variant each time the property is read.
    super(ownerObject, nameString, new WmiObjectFactory<SWbemQualifierSet>()
    {
      @Override
      public SWbemQualifierSet create(WmiVariant value)
      {
        return new SWbemQualifierSet(value);
      }
    });
  }
}
