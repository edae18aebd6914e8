/*
 * A mutable bean holding a filter's name, description and default flag, together with a shared
 * table format that describes those three fields with localized captions.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * The properties of an event filter: its name, description and whether it is the user's default
 * filter.
 */
public class EventFilter
{
  /**
   * Filled once by the static block below, which reads the captions from Cres when the class
   * loads.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    FORMAT.addField("<name><S><F=C><D=" + Cres.get().getString("name") + ">");
    FORMAT.addField("<description><S><D=" + Cres.get().getString("description") + ">");
    FORMAT.addField("<defaultFilter><B><A=0><F=H>");
  }
  
  private String name;
  private String description;
  private boolean defaultFilter;
  
  public EventFilter()
  {
  }
  
  public EventFilter(String name, String description)
  {
    this.name = name;
    this.description = description;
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
  
  public boolean isDefaultFilter()
  {
    return defaultFilter;
  }
  
  public void setDefaultFilter(boolean defaultFilter)
  {
    this.defaultFilter = defaultFilter;
  }
  
  @Override
  public String toString()
  {
    // Falls back to the name only when the description is null, so an empty description is still
    // returned.
    return description != null ? description : name;
  }
}
