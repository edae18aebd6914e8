/*
 * Carries a command as a generic, mutable ActionCommand with a type, title, parameters table and
 * request identifier, plus flags for last command, batch membership and interactivity. The
 * location and dashboard accessors read and write nested tables in the first parameters record.
 * They therefore need a parameters table with at least one record having those fields.
 * createDefaultResponse wraps the current parameters, and createParameters lets subclasses fill a
 * fixed format from a partial table.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;

/**
 * A command of a given type (editData, confirm, showMessage, ...) with a title and a parameters
 * table. The parameters table is also the answer expected by default, so a command registered on an
 * action definition (e.g. "location") describes the data that may be supplied before the action runs.
 */
public class GenericActionCommand implements ActionCommand
{
  public static final String FIELD_LOCATION = "location";
  public static final String FIELD_DASHBOARD = "dashboard";
  
  private String type;
  private String title;
  private DataTable parameters;
  private RequestIdentifier requestId;
  private boolean last;
  private boolean batchEntry;
  /**
   * Commands are interactive unless switched off; last and batchEntry start false.
   */
  private boolean interactive = true;
  
  /**
   * The type also names the request, so an answer supplied in advance under that name is found.
   */
  public GenericActionCommand(String type, String title, DataTable parameters)
  {
    // For example, type "editData" gets a request identifier built from "editData"; a null type
    // leaves the request identifier null.
    this(type, title, parameters, type != null ? new RequestIdentifier(type) : null);
  }
  
  protected GenericActionCommand(String type, String title, DataTable parameters, RequestIdentifier requestId)
  {
    this.type = type;
    this.title = title;
    this.parameters = parameters;
    this.requestId = requestId;
  }
  
  /**
   * The answer used when nobody is asked: the parameters as they are.
   */
  public GenericActionResponse createDefaultResponse()
  {
    // The response carries this command's request identifier, so it is matched to this command.
    return new GenericActionResponse(parameters, false, requestId);
  }
  
  /**
   * A one-record table of the format, with the values of the fields of source that the format also
   * has. Lets a command be built from a table holding only some of its parameters.
   */
  protected static DataTable createParameters(TableFormat format, DataTable source)
  {
    DataTable res = new SimpleDataTable(format, true);
    // A null or empty source leaves the new table as SimpleDataTable created it.
    if (source != null && source.getRecordCount() > 0)
    {
      // Only the first record of source is copied.
      DataRecord from = source.rec();
      DataRecord to = res.rec();
      for (FieldFormat ff : source.getFormat())
      {
        // Fields of source missing from format are skipped, and fields of format missing from
        // source keep their initial values.
        if (format.hasField(ff.getName()))
        {
          to.setValue(ff.getName(), from.getValue(ff.getName()));
        }
      }
    }
    return res;
  }
  
  /**
   * Where the window the command opens is placed; for commands whose parameters have a "location"
   * field.
   */
  public WindowLocation getLocation()
  {
    // Reads the first parameters record; a null or empty nested table gives null rather than a
    // location.
    DataTable data = parameters.rec().getDataTable(FIELD_LOCATION);
    return data != null && data.getRecordCount() > 0 ? new WindowLocation(data.rec()) : null;
  }
  
  public void setLocation(WindowLocation location)
  {
    // A null location clears the field by storing null.
    parameters.rec().setValue(FIELD_LOCATION, location != null ? location.toDataTable() : null);
  }
  
  /**
   * The dashboard the window the command opens belongs to; for commands whose parameters have a
   * "dashboard" field.
   */
  public DashboardProperties getDashboard()
  {
    DataTable data = parameters.rec().getDataTable(FIELD_DASHBOARD);
    return data != null && data.getRecordCount() > 0 ? new DashboardProperties(data.rec()) : null;
  }
  
  public void setDashboard(DashboardProperties dashboard)
  {
    parameters.rec().setValue(FIELD_DASHBOARD, dashboard != null ? dashboard.toDataTable() : null);
  }
  
  public String getType()
  {
    return type;
  }
  
  public void setType(String type)
  {
    // The request identifier is fixed at construction, so changing the type does not change it.
    this.type = type;
  }
  
  public String getTitle()
  {
    return title;
  }
  
  public void setTitle(String title)
  {
    this.title = title;
  }
  
  public DataTable getParameters()
  {
    return parameters;
  }
  
  public void setParameters(DataTable parameters)
  {
    // getLocation, getDashboard and createDefaultResponse all read the replaced table.
    this.parameters = parameters;
  }
  
  public RequestIdentifier getRequestId()
  {
    return requestId;
  }
  
  public void setRequestId(RequestIdentifier requestId)
  {
    this.requestId = requestId;
  }
  
  /**
   * True when the action has ended after sending this command, so no answer is awaited.
   */
  public boolean isLast()
  {
    return last;
  }
  
  public void setLast(boolean last)
  {
    this.last = last;
  }
  
  /**
   * True when the command comes from one of several actions run together, so one answer may serve
   * them all.
   */
  public boolean isBatchEntry()
  {
    return batchEntry;
  }
  
  public void setBatchEntry(boolean batchEntry)
  {
    this.batchEntry = batchEntry;
  }
  
  public boolean isInteractive()
  {
    return interactive;
  }
  
  public void setInteractive(boolean interactive)
  {
    this.interactive = interactive;
  }
  
  @Override
  public String toString()
  {
    // ", last" is appended only for the last command.
    return "Action command '" + type + "' (" + title + "), request " + requestId + (last ? ", last" : "");
  }
}
