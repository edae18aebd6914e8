/*
 * Bean for one row of a settings table with a read-only description, a visible flag and a required
 * flag. FORMAT's bindings keep these flags consistent with each other.
 */
package com.renretec.linkserver.security;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.user.UserUtils;

public class AutoRegistrationSettings extends AggreGateBean
{
  public final static String FIELD_DESCRIPTION = "description";
  public final static String FIELD_VISIBLE = "visible";
  public final static String FIELD_REQUIRED = "required";
    
  /**
   * The minimum and maximum record counts both equal the field count of UserUtils.FORMAT, so a
   * table of this format has exactly that many rows; for example, 12 fields there give exactly 12
   * rows.
   */
  public final static TableFormat FORMAT = new TableFormat(UserUtils.FORMAT.getFieldCount(), UserUtils.FORMAT.getFieldCount());
  
  static
  {
    FORMAT.addField("<" + FIELD_DESCRIPTION + "><S><F=R><D=" + Cres.get().getString(FIELD_DESCRIPTION) + ">");
    FORMAT.addField("<" + FIELD_VISIBLE + "><B><A=1><D=" + Cres.get().getString(FIELD_VISIBLE) + ">");
    FORMAT.addField("<" + FIELD_REQUIRED + "><B><D=" + Lsres.get().getString(FIELD_REQUIRED) + ">");
    
    // Once required is true, visible is forced to true and its editor is disabled, so a required
    // row cannot be hidden.
    FORMAT.addBinding(FIELD_VISIBLE + "#enabled", "{" + FIELD_REQUIRED + "} != true");
    FORMAT.addBinding(FIELD_VISIBLE, "{" + FIELD_REQUIRED + "} ? true : {" + FIELD_VISIBLE + "}");
    // Required can be edited on every row except the ones whose description equals the localized
    // "username" or "password" text.
    FORMAT.addBinding(FIELD_REQUIRED + "#enabled", 
                      "{" + FIELD_DESCRIPTION + "} != \"" + Cres.get().getString("username") + "\" && "
                      + "{" + FIELD_DESCRIPTION + "} != \"" + Cres.get().getString("password") + "\"");
  }

  private String description;
  private boolean visible;
  private boolean mandatory;

  public AutoRegistrationSettings()
  {
    super(FORMAT);
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public boolean isVisible()
  {
    return visible;
  }

  public void setVisible(boolean visible)
  {
    this.visible = visible;
  }

  public boolean isMandatory()
  {
    return mandatory;
  }

  public void setMandatory(boolean mandatory)
  {
    this.mandatory = mandatory;
  }
  
}
