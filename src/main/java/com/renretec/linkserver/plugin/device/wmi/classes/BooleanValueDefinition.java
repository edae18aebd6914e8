/*
 * Describes a boolean WMI property by its name, so that a typed reader for that property can be
 * created on demand for any WMI object.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.linkserver.plugin.device.wmi.values.BooleanProperty;
import com.renretec.linkserver.plugin.device.wmi.values.NamedValueDefinition;
import com.renretec.linkserver.plugin.device.wmi.values.WmiValue;
import com.renretec.linkserver.plugin.device.wmi.values.WmiValueDefinition;

public class BooleanValueDefinition extends NamedValueDefinition implements WmiValueDefinition<Boolean>
{
  public BooleanValueDefinition(String propertyNameString)
  {
    super(propertyNameString);
  }

  @Override
  public WmiValue<Boolean> instantiateFor(WmiObject aWmiObject)
  {
    // Each call builds a new reader bound to the given object, using the property name kept by the
    // parent class.
    return new BooleanProperty(aWmiObject, propertyName);
  }
}
