package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.values.SWbemNamedValue;

import java.util.HashMap;
import java.util.Map;

/**
 * The base class for representing named value collections of SWbem.
 *
 */
public abstract class SWbemNamedValueSet<ValueType> extends SWbemSet<SWbemNamedValue>
{
  public SWbemNamedValueSet(WmiVariant aWmiVariant)
  {
    super(aWmiVariant);
  }

  @Override
  public SWbemNamedValue instantiate(WmiVariant variant)
  {
    return new SWbemNamedValue(variant);
  }

  /**
   * Returns a point-in-time conversion of this SWbem collection containing the
   * values of this object converted to their Java-like representation.
   *
   * @return
   * @throws WmiException
   */
  public Map<String, ValueType> asMap() throws WmiException
  {
    // With a HashMap, order is lost, and a duplicate name keeps only the value put last.
    Map<String, ValueType> map = new HashMap<>();

    for (SWbemNamedValue each : asList())
    {
      WmiVariant value = each.getValue();
      map.put(each.getName(), convert(value));
    }

    return map;
  }

  /**
   * Converts an instance of the underlying WMI object to its Java-like equivalent.
   *
   * @return
   * @throws WmiException
   */
  public abstract ValueType convert(WmiVariant value) throws WmiException;
}
