/*
 * Holds one entity a device offers: its name, its description and an active flag that starts true.
 * FORMAT describes the same three values as a table whose field names are the constants, so rows
 * of that table line up with the bean's properties.
 */
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * An entity (variable, function or event) that a device offers, and whether it is used.
 */
public class DeviceEntityDescriptor
{
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_ACTIVE = "active";
  
  public static final TableFormat FORMAT = new TableFormat();
  
  static
  {
    // The field names must match the property names name, description and active, because
    // DeviceEntityDescriptorList turns descriptors into rows through this format.
    FORMAT.addField("<" + FIELD_NAME + "><S><F=RK><D=" + Cres.get().getString("name") + ">");
    FORMAT.addField("<" + FIELD_DESCRIPTION + "><S><F=RN><D=" + Cres.get().getString("description") + ">");
    FORMAT.addField("<" + FIELD_ACTIVE + "><B><A=1><D=" + Cres.get().getString("active") + ">");
  }
  
  private String name;
  private String description;
  /**
   * Starts true, so a descriptor made without a choice is read from the device.
   */
  private boolean active = true;
  
  public DeviceEntityDescriptor()
  {
  }
  
  public DeviceEntityDescriptor(String name, String description)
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
  
  public boolean isActive()
  {
    return active;
  }
  
  public void setActive(boolean active)
  {
    this.active = active;
  }
  
  @Override
  public String toString()
  {
    // An inactive entity prints as, for example, temp (inactive), and an active one as its bare
    // name. A null name prints as null.
    return name + (active ? "" : " (inactive)");
  }
}
