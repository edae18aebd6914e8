/*
 * Holds one topology node as a plain bean: the source id it stands for and a table of its
 * properties, both null until set. toString shows the source id.
 */
package com.renretec.aggregate.common.topology;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * A node of a network topology graph: the id of what it stands for and its properties.
 */
public class AggreGateGraphNode
{
  private String source;
  private DataTable properties;
  
  public String getSource()
  {
    return source;
  }
  
  public void setSource(String source)
  {
    this.source = source;
  }
  
  public DataTable getProperties()
  {
    return properties;
  }
  
  public void setProperties(DataTable properties)
  {
    this.properties = properties;
  }
  
  @Override
  public String toString()
  {
    return source;
  }
}
