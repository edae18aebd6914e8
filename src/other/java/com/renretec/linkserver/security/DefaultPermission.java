/*
 * A bean for one default permission: a context name pattern, a description and an enabled flag. It
 * is tied to the shared FORMAT table format and can also be built from a DataRecord through the
 * AggreGateBean base.
 */
package com.renretec.linkserver.security;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;

public class DefaultPermission extends AggreGateBean {
  
  public static final String FIELD_PATTERN = "pattern";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_ENABLED = "enabled";

  /**
   * Shared by every instance. The static block adds its fields when the class is initialised,
   * which happens before any constructor passes FORMAT to the base class.
   */
  public static final TableFormat FORMAT = new TableFormat();
  
  private String pattern;
  private String description;
  private boolean enabled;
  
  static {
    FORMAT.addField("<pattern><S><F=RH>");
    FORMAT.addField("<description><S><F=R><D=" + Cres.get().getString("description") + ">");
    FORMAT.addField("<enabled><B><D=" + Cres.get().getString("enabled") + ">");
  }

  public DefaultPermission() {
    super(FORMAT);
  }

  /**
   * Calls this() first, so the bean is bound to FORMAT before its fields are set.
   */
  public DefaultPermission(String pattern, String description, boolean enabled) {
    this();
    this.pattern = pattern;
    this.description = description;
    this.enabled = enabled;
  }
  
  public DefaultPermission(DataRecord data) {
    super(data);
  }

  public String getPattern() {
    return pattern;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

}
