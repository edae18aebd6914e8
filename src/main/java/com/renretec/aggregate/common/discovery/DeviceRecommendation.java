/*
 * Holds the fixed name and description of a device suggested for one discovery finding.
 */
package com.renretec.aggregate.common.discovery;

/**
 * A device discovery suggests creating for what it found: its name and description.
 */
public class DeviceRecommendation
{
  private final String name;
  private final String description;
  
  public DeviceRecommendation(String name, String description)
  {
    this.name = name;
    this.description = description;
  }
  
  public String getName()
  {
    return name;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  @Override
  public String toString()
  {
    // With a description, name "dev1" and description "Main unit" show as "Main unit (dev1)".
    // Without one, only the name is shown.
    return description != null ? description + " (" + name + ")" : name;
  }
}
