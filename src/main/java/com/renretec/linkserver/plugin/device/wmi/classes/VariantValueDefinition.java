/*
 * Links a property name to a variant-typed reader. Unlike the boolean and integer definitions, it
 * returns the raw WMI variant, with no conversion to a Java type.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.linkserver.plugin.device.wmi.values.NamedValueDefinition;
import com.renretec.linkserver.plugin.device.wmi.values.VariantProperty;
import com.renretec.linkserver.plugin.device.wmi.values.WmiValue;
import com.renretec.linkserver.plugin.device.wmi.values.WmiValueDefinition;

/**
 * Defines a variant-valued WMI property to be read from/written to a WMI object.
 */
public class VariantValueDefinition extends NamedValueDefinition implements WmiValueDefinition<WmiVariant>
{
  public VariantValueDefinition(String propertyNameString)
  {
    super(propertyNameString);
  }

  @Override
  public WmiValue<WmiVariant> instantiateFor(WmiObject aWmiObject)
  {
    // Each call builds a new reader bound to the given object, using the property name kept by the
    // parent class.
    return new VariantProperty(aWmiObject, propertyName);
  }
}
