/*
 * Bean for one default permission entry: a pattern, a description and two flags, available and
 * enabled, with localized labels and help texts. FORMAT is built once in the static block and
 * passed to the base class by every constructor. An instance is created either from explicit
 * values or from a DataRecord of FORMAT.
 */
package com.renretec.linkserver.security;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;

public class DefaultPermission extends AggreGateBean
{
  public final static String FIELD_PATTERN = "pattern";
  public final static String FIELD_DESCRIPTION = "description";
  public final static String FIELD_AVAILABLE = "available";
  public final static String FIELD_ENABLED = "enabled";
  
  public final static TableFormat FORMAT = new TableFormat();
  
  static
  {
    // Only the pattern field carries both the R and H flags, while description carries R alone.
    FORMAT.addField("<" + FIELD_PATTERN + "><S><F=RH>");
    FORMAT.addField("<" + FIELD_DESCRIPTION + "><S><F=R><D=" + Cres.get().getString(FIELD_DESCRIPTION) + ">" +
        "<H=" + Lsres.get().getString("defaultPermissionHelpDescription") + ">");
    FORMAT.addField("<" + FIELD_AVAILABLE + "><B><A=1><D=" + Cres.get().getString(FIELD_AVAILABLE) + ">" +
        "<H=" + Lsres.get().getString("defaultPermissionHelpAvailable") + ">");
    FORMAT.addField("<" + FIELD_ENABLED + "><B><D=" + Cres.get().getString(FIELD_ENABLED) + ">" +
        "<H=" + Lsres.get().getString("defaultPermissionHelpEnabled") + ">");
    
    // Called after all four fields are added, so the finished format is the one marked
    // unresizable.
    FORMAT.setUnresizable(true);
  }

  private String pattern;
  private String description;
  private boolean available;
  private boolean enabled;
  
  public DefaultPermission()
  {
    super(FORMAT);
  }
  
  /**
   * This form leaves available false, so it rejects any pattern containing '%'; such patterns must
   * use the four-argument constructor, which states availability explicitly. A null pattern makes
   * contains throw NullPointerException.
   */
  public DefaultPermission(String pattern, String description, boolean enabled)
  {
    this();
    
    if (pattern.contains("%"))
      throw new IllegalArgumentException("User-level default permissions must explicitly declare default availability of this resource type");
    
    this.pattern = pattern;
    this.description = description;
    this.enabled = enabled;
  }
  
  /**
   * Accepts any pattern, including ones that contain '%'.
   */
  public DefaultPermission(String pattern, String description, boolean available, boolean enabled)
  {
    this();
    
    this.pattern = pattern;
    this.description = description;
    this.available = available;
    this.enabled = enabled;
  }
  
  /**
   * Builds the bean from a record of FORMAT through the base class instead of from explicit
   * values.
   */
  public DefaultPermission(DataRecord data)
  {
    super(FORMAT, data);
  }

  public String getPattern()
  {
    return pattern;
  }

  public void setPattern(String pattern)
  {
    this.pattern = pattern;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public boolean isAvailable()
  {
    return available;
  }

  public void setAvailable(boolean available)
  {
    this.available = available;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }
}
