/*
 * An asset node with id, description, enabled flag and a mutable list of child assets, plus the
 * fixed table format used to hold such trees. Equality covers id, enabled flag and children;
 * ordering looks only at the description text.
 */
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.LinkedList;
import java.util.List;

/**
 * A group of device entities (an asset) that can be enabled or disabled as a whole; assets nest.
 */
public class DeviceAssetDefinition implements Comparable<DeviceAssetDefinition>
{
  public static final String FIELD_ID = "id";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_ENABLED = "enabled";
  public static final String FIELD_CHILDREN = "children";
  
  /**
   * Nesting levels of assets that the format of the "children" field carries.
   */
  private static final int MAX_DEPTH = 6;
  
  /**
   * Built once at class load, so the localized field descriptions are fixed when the class is
   * first used.
   */
  public static final TableFormat FORMAT = createFormat(MAX_DEPTH);
  
  private static TableFormat createFormat(int depth)
  {
    TableFormat format = new TableFormat();
    format.addField("<" + FIELD_ID + "><S><F=RHK><D=" + Cres.get().getString("id") + ">");
    format.addField("<" + FIELD_DESCRIPTION + "><S><F=RN><D=" + Cres.get().getString("description") + ">");
    format.addField("<" + FIELD_ENABLED + "><B><D=" + Cres.get().getString("enabled") + ">");
    // Each level nests the next one as the default table of its children field, one level
    // shallower; depth 0 stops the recursion. Example: createFormat(1) gives id, description,
    // enabled and children, whose format has only the first three fields.
    if (depth > 0)
    {
      format.addField(FieldFormat.create(FIELD_CHILDREN, FieldFormat.DATATABLE_FIELD, Cres.get().getString("assets"), new SimpleDataTable(createFormat(depth - 1))));
    }
    return format;
  }
  
  private String id;
  private String description;
  private boolean enabled;
  /**
   * Never null: setChildren replaces null with an empty list.
   */
  private List<DeviceAssetDefinition> children = new LinkedList<DeviceAssetDefinition>();
  
  public DeviceAssetDefinition()
  {
  }
  
  public DeviceAssetDefinition(String id, String description)
  {
    this.id = id;
    this.description = description;
  }
  
  public String getId()
  {
    return id;
  }
  
  public void setId(String id)
  {
    this.id = id;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  public boolean isEnabled()
  {
    return enabled;
  }
  
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }
  
  public List<DeviceAssetDefinition> getChildren()
  {
    return children;
  }
  
  public void setChildren(List<DeviceAssetDefinition> children)
  {
    // The given list is kept as is, so later changes by the caller or by addSubgroup show on both
    // sides.
    this.children = children != null ? children : new LinkedList<DeviceAssetDefinition>();
  }
  
  public void addSubgroup(DeviceAssetDefinition subgroup)
  {
    children.add(subgroup);
  }
  
  /**
   * Orders assets by description (by id when they have none), case aside.
   */
  @Override
  public int compareTo(DeviceAssetDefinition other)
  {
    // String.valueOf turns a null id into "null", so an asset with neither description nor id
    // still compares without an exception.
    String mine = description != null ? description : String.valueOf(id);
    String theirs = other.description != null ? other.description : String.valueOf(other.id);
    return mine.compareToIgnoreCase(theirs);
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof DeviceAssetDefinition))
    {
      return false;
    }
    DeviceAssetDefinition other = (DeviceAssetDefinition) obj;
    // Description is left out and children compare in order, recursively; two assets with equal
    // descriptions can therefore compare as 0 yet be unequal.
    return (id == null ? other.id == null : id.equals(other.id)) && enabled == other.enabled && children.equals(other.children);
  }
  
  @Override
  public int hashCode()
  {
    // Uses only the id, which equals also requires to match, so equal assets always share a hash.
    return id != null ? id.hashCode() : 0;
  }
  
  @Override
  public String toString()
  {
    return description != null ? description : id;
  }
}
