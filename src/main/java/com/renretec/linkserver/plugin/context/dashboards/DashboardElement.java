/*
 * Describes one dashboard element as a bean mapped to a table format: its title, action type,
 * window location, type-specific parameters and validity expression. Elements are built from a
 * generic action command by the builders, or from a stored record, and DashboardManager turns them
 * into records of the dashboard's elements variable. The static format lists the offered action
 * types and binds the parameters field to the elementParameters function.
 */
package com.renretec.linkserver.plugin.context.dashboards;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Lsres;

/**
 * This class implements Dashboard element.
 */

public class DashboardElement extends AggreGateBean
{
  public static final String FIELD_TITLE = "title";
  public static final String FIELD_TYPE = "type";
  public static final String FIELD_LOCATION = "location";
  public static final String FIELD_PARAMETERS = "parameters";
  public static final String FIELD_VALIDITY_EXPRESSION = "validityExpression";
  
  public static TableFormat FORMAT = new TableFormat(true);
  static
  {
    FORMAT.addField(FieldFormat.create("<" + FIELD_TITLE + "><S><D=" + Cres.get().getString("title") + ">")); // NON-NLS
    // The type defaults to launchWidget and offers the seven selection values added below.
    FieldFormat ff = FieldFormat.create("<" + FIELD_TYPE + "><S><A=launchWidget><D=" + Cres.get().getString("type") + ">"); // NON-NLS
    ff.addSelectionValue("launchWidget", Cres.get().getString("widget")); // NON-NLS
    ff.addSelectionValue("editData", Cres.get().getString("dtDataTable")); // NON-NLS
    ff.addSelectionValue("editProperties", Cres.get().getString("properties")); // NON-NLS
    ff.addSelectionValue("showEventLog", Cres.get().getString("elEventLog")); // NON-NLS
    ff.addSelectionValue("showSystemTree", Lsres.get().getString("dbSystemTree")); // NON-NLS
    ff.addSelectionValue("showReport", Cres.get().getString("report")); // NON-NLS
    ff.addSelectionValue("activateDashboard", Cres.get().getString("dashboard")); // NON-NLS
    FORMAT.addField(ff);
    ff = FieldFormat.create("<" + FIELD_LOCATION + "><T><D=" + Lsres.get().getString("acWindowLocation") + ">"); // NON-NLS
    // A new element's location defaults to the table of a default WindowLocation.
    ff.setDefault(new WindowLocation().toDataTable());
    FORMAT.addField(ff);
    ff = FieldFormat.create("<" + FIELD_PARAMETERS + "><T><D=" + Cres.get().getString("parameters") + ">"); // NON-NLS
    FORMAT.addField(ff);
    FORMAT.addField(FieldFormat.create("<" + FIELD_VALIDITY_EXPRESSION + "><S><D=" + Lsres.get().getString("dbValidityExpression") + "><E=" + "expression" + ">")); // NON-NLS
    
    String ref = "parameters"; // NON-NLS
    // The binding recomputes parameters by calling elementParameters on context "." with the
    // element's type and parameters fields, so the parameters take the format of the chosen type.
    String exp = "{." + ":elementParameters('{type}', '{parameters}')}"; // NON-NLS
    FORMAT.addBinding(ref, exp);
  }
  
  private String title;
  private String type;
  private WindowLocation location;
  private DataTable parameters;
  private String validityExpression;
  /**
   * No field in FORMAT carries dashboardProperties.
   */
  private DashboardProperties dashboardProperties;
  
  public DashboardElement()
  {
    super(FORMAT);
  }
  
  /**
   * Copies title, type and parameters from the command; location may be null when a builder has no
   * default, and the validity expression stays null until set.
   */
  public DashboardElement(WindowLocation location, GenericActionCommand action)
  {
    this();
    
    this.title = action.getTitle();
    this.type = action.getType();
    this.location = location;
    this.parameters = action.getParameters();
  }
  
  /**
   * Fills the fields from a record in FORMAT through the bean base class.
   */
  public DashboardElement(DataRecord data)
  {
    super(FORMAT, data);
  }
  
  public String getTitle()
  {
    return title;
  }
  
  public void setTitle(String title)
  {
    this.title = title;
  }
  
  public String getType()
  {
    return type;
  }
  
  public void setType(String type)
  {
    this.type = type;
  }
  
  public WindowLocation getLocation()
  {
    return location;
  }
  
  public void setLocation(WindowLocation location)
  {
    this.location = location;
  }
  
  public DashboardProperties getDashboardProperties()
  {
    return dashboardProperties;
  }
  
  public void setDashboardProperties(DashboardProperties dashboardProperties)
  {
    this.dashboardProperties = dashboardProperties;
  }
  
  public DataTable getParameters()
  {
    return parameters;
  }
  
  public void setParameters(DataTable parameters)
  {
    this.parameters = parameters;
  }
  
  public String getValidityExpression()
  {
    return validityExpression;
  }
  
  public void setValidityExpression(String dependency)
  {
    this.validityExpression = dependency;
  }
  
  @Override
  public String toString()
  {
    // Example output: "[type=editData, title=Alerts]".
    return "[" + FIELD_TYPE + "=" + type + ", " + FIELD_TITLE + "=" + title + "]"; // NON-NLS
  }
}
