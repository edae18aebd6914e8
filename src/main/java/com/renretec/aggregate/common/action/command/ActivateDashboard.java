/*
 * Builds an activateDashboard command whose parameter record holds the dashboard name plus the
 * location and dashboard fields that other command formats share.
 */
package com.renretec.aggregate.common.action.command;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Brings the named dashboard (window group) to front.
 */
public class ActivateDashboard extends GenericActionCommand
{
  public static final String CMD_ACTIVATE_DASHBOARD = "activateDashboard";
  
  public static final String CF_NAME = "name";
  
  public static final TableFormat CFT_ACTIVATE_DASHBOARD = new TableFormat(1, 1);
  static
  {
    CFT_ACTIVATE_DASHBOARD.addField("<" + CF_NAME + "><S><F=N>");
    CFT_ACTIVATE_DASHBOARD.addField("<" + FIELD_LOCATION + "><T><F=N>");
    CFT_ACTIVATE_DASHBOARD.addField("<" + FIELD_DASHBOARD + "><T><F=N>");
  }
  
  public ActivateDashboard(String title, DataTable parameters)
  {
    super(CMD_ACTIVATE_DASHBOARD, title, createParameters(CFT_ACTIVATE_DASHBOARD, parameters), null);
  }
  
  public ActivateDashboard(String name)
  {
    this(name, null);
    // The name is written only after this() has built the parameter table, because setName writes
    // into that table's record.
    setName(name);
  }
  
  public void setName(String name)
  {
    // Overwrites CF_NAME in the parameter record and can be called at any time after construction.
    getParameters().rec().setValue(CF_NAME, name);
  }
}
