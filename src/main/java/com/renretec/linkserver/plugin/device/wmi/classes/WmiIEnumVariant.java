/*
 * Narrows a COM object to the standard automation enumerator interface, so that a collection's
 * items can be fetched in batches. SWbemSet.asList uses it and treats any exception from next as
 * the end of the collection.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiNarrowObject;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.impls.automation.IJIEnumVariant;

/**
 * An Enum of the Variants that belong to a Collection.
 *
 */
public class WmiIEnumVariant extends WmiNarrowObject<IJIEnumVariant>
{
  public WmiIEnumVariant(IJIComObject objectAsComObject) throws WmiException
  {
    // The interface ID used to narrow the object is handed to the parent class.
    super(objectAsComObject, "00020404-0000-0000-C000-000000000046");
  }

  public Object[] next(int number) throws WmiException
  {
    try
    {
      // The number of items to fetch is passed through unchanged to the underlying enumerator.
      return instance.next(number);
    }
    catch (JIException ex)
    {
      // The JIException is replaced with a WmiException carrying its message and the instance's
      // text form.
      throw new WmiException("Unable to invoke method next for IEnumVariant instance " + instance + ": " + ex.getMessage());
    }
  }
}
