/*
 * Keeps the descriptors of one kind of entity and answers, by name, whether an entity is used.
 * Lookups scan the list in order, so the first descriptor with a given name wins. merge copies
 * active flags from a previous list onto this one, so a freshly read list keeps earlier choices
 * before it is queried or turned into a table.
 */
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Descriptors of the entities of one kind that a device offers. An empty list restricts nothing:
 * every entity is active.
 */
public class DeviceEntityDescriptorList extends ArrayList<DeviceEntityDescriptor> implements DeviceEntities
{
  public DeviceEntityDescriptorList()
  {
  }
  
  public DeviceEntityDescriptorList(Collection<DeviceEntityDescriptor> descriptors)
  {
    super(descriptors);
  }
  
  /**
   * The descriptors as a table of DeviceEntityDescriptor.FORMAT.
   */
  public DataTable toDataTable()
  {
    try
    {
      // Each descriptor becomes one row through its bean properties.
      return DataTableConversion.beansToTable(this, DeviceEntityDescriptor.FORMAT, true);
    }
    catch (DataTableException ex)
    {
      // A conversion failure is rethrown unchecked, keeping its message and cause.
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  public DeviceEntityDescriptor get(String name)
  {
    for (DeviceEntityDescriptor descriptor : this)
    {
      // Descriptors with a null name are skipped, so get(null) returns null.
      if (descriptor.getName() != null && descriptor.getName().equals(name))
      {
        return descriptor;
      }
    }
    return null;
  }
  
  @Override
  public boolean isActive(String name)
  {
    // An empty list means nothing was chosen, so every name counts as active.
    if (isEmpty())
    {
      return true;
    }
    DeviceEntityDescriptor descriptor = get(name);
    // In a non-empty list, a name that is absent counts as inactive. For example, if only temp is
    // listed, isActive("hum") is false.
    return descriptor != null && descriptor.isActive();
  }
  
  /**
   * Keeps the choice made before: a descriptor also found in the previous list takes its active
   * flag from there. A new one is active if it is among the defaults (when defaults are given),
   * else keeps its own flag.
   */
  public void merge(DeviceEntityDescriptorList previous, Collection<String> defaultActive)
  {
    Map<String, DeviceEntityDescriptor> old = new HashMap<String, DeviceEntityDescriptor>();
    if (previous != null)
    {
      for (DeviceEntityDescriptor descriptor : previous)
      {
        // With duplicate names in the previous list, the last one wins here, unlike get, which
        // returns the first.
        old.put(descriptor.getName(), descriptor);
      }
    }
    
    for (DeviceEntityDescriptor descriptor : this)
    {
      // When previous is null the map is empty, so every descriptor is treated as new.
      DeviceEntityDescriptor before = old.get(descriptor.getName());
      if (before != null)
      {
        descriptor.setActive(before.isActive());
      }
      else if (defaultActive != null)
      {
        // Example: with defaults [temp] and no earlier entry, temp becomes active and hum
        // inactive. With defaultActive null, each descriptor keeps its own flag.
        descriptor.setActive(defaultActive.contains(descriptor.getName()));
      }
    }
  }
}
