/*
 * Holds a chart plot's id, description and variable, fixed at construction, and a display name
 * that starts as the description and can be changed with setName; no value is checked for null.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.apache;

/**
 * A plot of the Apache chart: its id, its description, the name shown on the chart (the
 * description until set otherwise) and the variable field it draws.
 */
public class ApachePlot
{
  private final String id;
  private final String description;
  private final String variable;
  /**
   * The only field that can change after construction.
   */
  private String name;
  
  public ApachePlot(String id, String description, String variable)
  {
    this.id = id;
    this.description = description;
    this.variable = variable;
    this.name = description;
  }
  
  public String getId()
  {
    return id;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public String getVariable()
  {
    return variable;
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
}
