/*
 * Base class for WMI collections. It walks the COM enumerator exposed through _NewEnum and hands
 * each variant to the subclass's instantiate method to get a typed wrapper. The list, set, map and
 * collect views all start from a fresh asList call, so each one re-enumerates the remote
 * collection. getItem instead looks up a single item by name through the collection's Item method.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiIDispatch;
import com.renretec.linkserver.plugin.device.wmi.values.IntegerProperty;
import com.renretec.linkserver.plugin.device.wmi.values.StringValueDefinition;
import com.renretec.linkserver.plugin.device.wmi.values.WmiValueDefinition;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.automation.JIAutomationException;
import org.jinterop.dcom.impls.automation.JIExcepInfo;

public abstract class SWbemSet<T extends WmiObject> extends WmiObject
{
  /**
   * As a Java int, this hex literal is negative, which is what lets it equal the signed error code
   * read from the exception info.
   */
  private static final int WBEM_E_NOT_FOUND = 0x80041002;

  public SWbemSet(WmiVariant value)
  {
    super(value);
  }

  public int getCount() throws WmiException
  {
    return new IntegerProperty(this, "Count").get();
  }

  public List<T> asList() throws WmiException
  {
    List<T> properties = new LinkedList<>();

    // A null collection yields an empty list instead of failing on the COM cast below.
    if (isNull())
      return properties;

    WmiIDispatch dispatch = new WmiIDispatch(asComObject());
    WmiVariant newEnumvariant = dispatch.get("_NewEnum");

    WmiIEnumVariant enumVariant = new WmiIEnumVariant(newEnumvariant.asComObject());

    while (true)
    {
      Object[] elements;

      try
      {
        // Items are requested one at a time. Any exception from the enumerator, including a real
        // failure, ends the loop and returns what was gathered so far.
        elements = enumVariant.next(1);
      }
      catch (Exception ex)
      {
        // The enumerator signals its end with an exception
        break;
      }

      // The enumerator returns its results wrapped in a JIArray of variants, taken from the first
      // element. Every variant in it is converted, in enumeration order.
      JIArray aJIArray = (JIArray) elements[0];
      JIVariant[] array = (JIVariant[]) aJIArray.getArrayInstance();

      for (JIVariant each : array)
      {
        properties.add(instantiate(new WmiVariant(each)));
      }
    }

    return properties;
  }

  public Set<T> asSet() throws WmiException
  {
    // Items that are equal by T's equals and hashCode collapse into one.
    return new HashSet<T>(asList());
  }

  /**
   * The key comes from reading the given value definition on each item. When two items share a
   * key, the later item in enumeration order replaces the earlier one.
   */
  public <K> Map<K, T> asMapBy(WmiValueDefinition<K> valueDefinition) throws WmiException
  {
    Map<K, T> map = new HashMap<K, T>();

    for (T each : asList())
    {
      K key = valueDefinition.instantiateFor(each).get();
      map.put(key, each);
    }

    return map;
  }

  public Map<String, T> asMapByName() throws WmiException
  {
    // Items are keyed by their string Name property.
    return asMapBy(new StringValueDefinition("Name"));
  }

  /**
   * The results keep enumeration order and keep duplicates, one value per item.
   */
  public <K> Collection<K> collectProperty(WmiValueDefinition<K> aWmiValueDefinition) throws WmiException
  {
    List<K> list = new LinkedList<K>();

    for (T each : asList())
    {
      list.add(aWmiValueDefinition.instantiateFor(each).get());
    }

    return list;
  }

  public T getItem(String nameString) throws WmiException
  {
    try
    {
      WmiVariant[] results = callMethodA("Item", new Object[]{nameString});
      return instantiate(results[0]);
    }
    catch (WmiException e)
    {
      JIAutomationException ex = e.asJIAutomationExceptionOrThrow(new WmiException("Error while getting qualifier \"" + nameString + "\" of " + this, e));
      JIExcepInfo info = ex.getExcepInfo();

      // A not-found code becomes a null result, so callers can test for absence. Other automation
      // errors are rethrown with the name and the set in the message.
      if (info.getErrorCode() == WBEM_E_NOT_FOUND)
        return null;

      throw new WmiException("Error while getting qualifier \"" + nameString + "\" of " + this + ": " + ex.getMessage(), ex);
    }

  }

  /**
   * Subclasses supply the wrapper type for one enumerated variant.
   */
  public abstract T instantiate(WmiVariant value);
}
