// Stand-in for the PropertyValues class of the BACnet4J stack (not served by any registry): the
// values read of object properties, a value or the error the device gave for each.
package com.serotonin.bacnet4j.util;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.ObjectPropertyReference;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class PropertyValues implements Iterable<ObjectPropertyReference>
{
  private final Map<ObjectPropertyReference, Encodable> values = new LinkedHashMap<ObjectPropertyReference, Encodable>();
  
  public void add(ObjectIdentifier oid, PropertyIdentifier pid, UnsignedInteger propertyArrayIndex, Encodable value)
  {
    values.put(new ObjectPropertyReference(oid, pid, propertyArrayIndex), value);
  }
  
  /**
   * The value read, which may be the BACnetError the device answered with.
   */
  public Encodable getNoErrorCheck(ObjectPropertyReference reference)
  {
    return values.get(reference);
  }
  
  public Encodable getNoErrorCheck(ObjectIdentifier oid, PropertyIdentifier pid)
  {
    return values.get(new ObjectPropertyReference(oid, pid, null));
  }
  
  public int size()
  {
    return values.size();
  }
  
  @Override
  public Iterator<ObjectPropertyReference> iterator()
  {
    return values.keySet().iterator();
  }
}
