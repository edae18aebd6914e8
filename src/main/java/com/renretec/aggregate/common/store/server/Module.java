/*
 * Carries a store module between a VFT_MODULES table and a bean whose properties match its field
 * names, with the module's versions held as a nested table in the versions field. fromDataTable
 * builds the beans from a table, and toDataRecord turns one back into a row. toDataRecord uses
 * getFormat, so subclasses can add fields. Lookups by version number go through the versions list,
 * which setVersions keeps non-null.
 */
package com.renretec.aggregate.common.store.server;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.LinkedList;
import java.util.List;

/**
 * A module offered by the store (a plugin, a set of resources, ...), with its versions. Two
 * modules are the same module when their ids are equal.
 */
public class Module
{
  public static final TableFormat VFT_MODULES = new TableFormat();
  
  static
  {
    VFT_MODULES.addField("<id><S><F=K><D=" + Cres.get().getString("id") + ">");
    VFT_MODULES.addField("<name><S><F=N><D=" + Cres.get().getString("name") + ">");
    VFT_MODULES.addField("<description><S><F=N><D=" + Cres.get().getString("description") + ">");
    VFT_MODULES.addField("<groupId><S><F=NH><D=" + Cres.get().getString("group") + ">");
    VFT_MODULES.addField("<image><A><F=N><D=" + Cres.get().getString("image") + ">");
    // The versions field holds a nested table of Version.FORMAT, one record per version, with an
    // empty table as its default value.
    VFT_MODULES.addField(FieldFormat.create("versions", FieldFormat.DATATABLE_FIELD, Cres.get().getString("versions"), new SimpleDataTable(Version.FORMAT)));
  }
  
  private String id;
  private String name;
  private String description;
  private String groupId;
  private Data image;
  private List<Version> versions = new LinkedList<Version>();
  
  /**
   * The modules of a table of modules (VFT_MODULES).
   */
  public static List<Module> fromDataTable(DataTable modules)
  {
    try
    {
      // Always builds plain Module objects, never ClientModule. A table that does not convert is
      // reported as an unchecked IllegalArgumentException carrying the library's message.
      return DataTableConversion.beansFromTable(modules, Module.class, VFT_MODULES, true);
    }
    catch (DataTableException ex)
    {
      throw new IllegalArgumentException(ex.getMessage(), ex);
    }
  }
  
  protected TableFormat getFormat()
  {
    return VFT_MODULES;
  }
  
  public DataRecord toDataRecord()
  {
    try
    {
      // A failed conversion is rethrown as an IllegalStateException.
      return DataTableConversion.beanToRecord(this, getFormat(), true, false);
    }
    catch (DataTableException ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  public String getId()
  {
    return id;
  }
  
  public void setId(String id)
  {
    this.id = id;
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  /**
   * The Maven group of the module's files.
   */
  public String getGroupId()
  {
    return groupId;
  }
  
  public void setGroupId(String groupId)
  {
    this.groupId = groupId;
  }
  
  public Data getImage()
  {
    return image;
  }
  
  public void setImage(Data image)
  {
    this.image = image;
  }
  
  public List<Version> getVersions()
  {
    return versions;
  }
  
  public void setVersions(List<Version> versions)
  {
    this.versions = versions != null ? versions : new LinkedList<Version>();
  }
  
  /**
   * @return the version of this number, or null if the module has none
   */
  public Version getVersion(String version)
  {
    // Compares with version.equals, so a null argument throws NullPointerException, while versions
    // whose number is null are simply skipped; the first match wins.
    for (Version each : versions)
    {
      if (version.equals(each.getVersion()))
      {
        return each;
      }
    }
    return null;
  }
  
  /**
   * @return the highest version, or null if the module has none
   */
  public Version getLastVersion()
  {
    Version last = null;
    for (Version each : versions)
    {
      // Keeps the highest by Version.compare; because ties pass the >= 0 test, the later of two
      // equal versions in the list is the one returned.
      if (last == null || Version.compare(each.getVersion(), last.getVersion()) >= 0)
      {
        last = each;
      }
    }
    return last;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    // Equality and hash use only the id, so a ClientModule equals a Module with the same id. A
    // module whose id is null equals no module under this method and hashes to 0.
    return obj instanceof Module && id != null && id.equals(((Module) obj).id);
  }
  
  @Override
  public int hashCode()
  {
    return id != null ? id.hashCode() : 0;
  }
  
  @Override
  public String toString()
  {
    // Shows the name, falling back to the id when no name is set.
    return name != null ? name : id;
  }
}
