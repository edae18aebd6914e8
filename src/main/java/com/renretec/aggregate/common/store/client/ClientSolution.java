/*
 * Describes a store solution both as a row of FORMAT and as a bean whose getters and setters carry
 * the same field names. Its modules are listed by id only, one record per id, in a nested table of
 * MODULE_IDS_FORMAT held in the hidden moduleIds field. toString gives the name, or null when no
 * name is set.
 */
package com.renretec.aggregate.common.store.client;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * A solution of the store: a named set of modules installed together, with a selection mark.
 */
public class ClientSolution
{
  public static final TableFormat MODULE_IDS_FORMAT = new TableFormat();
  
  public static final TableFormat FORMAT = new TableFormat();
  
  static
  {
    MODULE_IDS_FORMAT.addField("<id><S><D=" + Cres.get().getString("id") + ">");
    
    FORMAT.addField("<name><S><F=R><D=" + Cres.get().getString("name") + ">");
    FORMAT.addField("<description><S><F=RN><D=" + Cres.get().getString("description") + ">");
    // The nested-table field is made through FieldFormat.create, with an empty SimpleDataTable of
    // MODULE_IDS_FORMAT as its default value, and is marked hidden.
    FORMAT.addField(FieldFormat.create("moduleIds", FieldFormat.DATATABLE_FIELD, Cres.get().getString("modules"), new SimpleDataTable(MODULE_IDS_FORMAT)).setHidden(true));
    FORMAT.addField("<selected><B><D=" + Cres.get().getString("selected") + ">");
  }
  
  private String name;
  private String description;
  /**
   * Starts as an empty table, so getModuleIds gives a table from construction on; setModuleIds
   * stores whatever it gets, null included.
   */
  private DataTable moduleIds = new SimpleDataTable(MODULE_IDS_FORMAT);
  private boolean selected;
  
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
   * The ids of the solution's modules, one record each (field "id").
   */
  public DataTable getModuleIds()
  {
    return moduleIds;
  }
  
  public void setModuleIds(DataTable moduleIds)
  {
    this.moduleIds = moduleIds;
  }
  
  public boolean isSelected()
  {
    return selected;
  }
  
  public void setSelected(boolean selected)
  {
    this.selected = selected;
  }
  
  @Override
  public String toString()
  {
    return name;
  }
}
