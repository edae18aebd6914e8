/*
 * Names a required module by id with an optional version, where null means any, as a bean matching
 * FORMAT's id and version fields.
 */
package com.renretec.aggregate.common.store.server;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * A module that a version of another module needs.
 */
public class Dependency
{
  public static final TableFormat FORMAT = new TableFormat();
  
  static
  {
    FORMAT.addField("<id><S><D=" + Cres.get().getString("id") + ">");
    FORMAT.addField("<version><S><F=N><D=" + Cres.get().getString("version") + ">");
  }
  
  private String id;
  private String version;
  
  public String getId()
  {
    return id;
  }
  
  public void setId(String id)
  {
    this.id = id;
  }
  
  /**
   * @return the version needed, or null for any
   */
  public String getVersion()
  {
    return version;
  }
  
  public void setVersion(String version)
  {
    this.version = version;
  }
  
  @Override
  public String toString()
  {
    // Gives "id version", for example "core 2.1", or just "core" when no version is required.
    return id + (version != null ? " " + version : "");
  }
}
