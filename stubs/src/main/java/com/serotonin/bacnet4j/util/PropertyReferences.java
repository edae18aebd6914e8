// Stand-in for the PropertyReferences class of the BACnet4J stack (not served by any registry): the
// properties to read, grouped by object.
package com.serotonin.bacnet4j.util;

import com.serotonin.bacnet4j.type.constructed.PropertyReference;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyReferences
{
  private final Map<ObjectIdentifier, List<PropertyReference>> properties = new LinkedHashMap<ObjectIdentifier, List<PropertyReference>>();
  
  public void add(ObjectIdentifier oid, PropertyIdentifier pid)
  {
    add(oid, new PropertyReference(pid));
  }
  
  public void add(ObjectIdentifier oid, PropertyReference reference)
  {
    List<PropertyReference> list = properties.get(oid);
    if (list == null)
    {
      list = new ArrayList<PropertyReference>();
      properties.put(oid, list);
    }
    list.add(reference);
  }
  
  public Map<ObjectIdentifier, List<PropertyReference>> getProperties()
  {
    return properties;
  }
  
  public int size()
  {
    int res = 0;
    for (List<PropertyReference> list : properties.values())
    {
      res += list.size();
    }
    return res;
  }
}
