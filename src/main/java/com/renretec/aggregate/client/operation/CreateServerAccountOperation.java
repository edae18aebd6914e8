/*
 * Lets the user create a new server account under the system tree's servers node. execute sends an
 * invoked event to the tree and shows an edit dialog for one empty record of FORMAT_SERVER through
 * ExecutionHelper. It converts the edited table into a RemoteServer bean with the same format and
 * hands it to the context. A null response or null parameter table ends the method with no
 * finished event. An error while adding the server is shown as a warning, and the finished event
 * still fires. FORMAT_SERVER is built once, in the static block, when the class is initialized.
 */
package com.renretec.aggregate.client.operation;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.action.ExecutionHelper;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.systemtree.context.SystemTreeServersContext;

import org.apache.log4j.Level;

public class CreateServerAccountOperation extends AbstractOperation
{
  public static final String FIELD_ADDRESS = "address";
  public static final String FIELD_PORT = "port";
  public static final String FIELD_USERNAME = "username";
  public static final String FIELD_PASSWORD = "password";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_DISABLED = "disabled";
  public static final String FIELD_CONNECTION_TIMEOUT = "connectionTimeout";
  public static final String FIELD_COMMAND_TIMEOUT = "commandTimeout";
  
  public final static String NAME = "newServer";
  
  /**
   * The same format builds the dialog's table and reads the edited table back, so both steps see
   * the same fields.
   */
  public static final TableFormat FORMAT_SERVER = new TableFormat(1, 1);
  
  static
  {
    // Each field is a tagged string built from the field constants and labels from the resource
    // bundles; the labels are read when the class is initialized, so later locale changes do not
    // reach them.
    FORMAT_SERVER.addField("<" + FIELD_ADDRESS + "><S><A=localhost><D=" + Pres.get().getString("stIpOrHostName") + ">");
    FORMAT_SERVER.addField("<" + FIELD_PORT + "><I><A=6460><D=" + Pres.get().getString("stPortNumber") + ">");
    FORMAT_SERVER.addField("<" + FIELD_USERNAME + "><S><D=" + Cres.get().getString("username") + "><H=" + Pres.get().getString("stDefaultLogin") + ">");
    FORMAT_SERVER.addField("<" + FIELD_PASSWORD + "><S><D=" + Cres.get().getString("password") + "><H=" + Pres.get().getString("stDefaultPassword") + "><E=password>");
    FORMAT_SERVER.addField("<" + FIELD_DESCRIPTION + "><S><A=" + Cres.get().getString("aggregateServer") + "><D=" + Cres.get().getString("description") + ">");
    FORMAT_SERVER.addField("<" + FIELD_DISABLED + "><B><D=" + Cres.get().getString("disabled") + ">");
    // Both timeout fields carry the same period editor options and the same V tag with 100 and
    // Integer.MAX_VALUE, although the fields are longs.
    FORMAT_SERVER.addField("<" + FIELD_CONNECTION_TIMEOUT + "><L><A=20000><D=" + Pres.get().getString("stConnectionTimeout") + "><E=period><O="
        + LongFieldFormat.encodePeriodEditorOptions(1, 2) + "><V=<L=100 " + Integer.MAX_VALUE + ">>");
    FORMAT_SERVER.addField("<" + FIELD_COMMAND_TIMEOUT + "><L><A=3600000><D=" + Pres.get().getString("stCommandTimeout") + "><E=period><O="
        + LongFieldFormat.encodePeriodEditorOptions(1, 2) + "><V=<L=100 " + Integer.MAX_VALUE + ">>");
  }
  
  /**
   * The servers node that receives the new server; its path also tags both tree events.
   */
  private final SystemTreeServersContext context;
  
  public CreateServerAccountOperation(SystemTreeServersContext context)
  {
    super(NAME, Pres.get().getString("stNewServer"), "cm_create", null, context);
    this.context = context;
  }
  
  @Override
  public void execute(DataTable params)
  {
    // Sent before the dialog opens; the matching finished event is sent only if the dialog returns
    // a parameter table.
    ComponentHelper.getMainFrame().getSystemTree().fireOperationInvoked(context.getPath(), this);
    
    // The dialog starts from a new table holding one record in FORMAT_SERVER.
    final EditData cmd = new EditData(Pres.get().getString("stServerAccountParams"), new DataTable(FORMAT_SERVER, 1), false);
    final GenericActionResponse resp = ExecutionHelper.executeCommand(this, cmd);
    
    // Returning here skips the finished event, so the tree only ever sees the invoked event for
    // this run.
    if (resp == null)
    {
      return;
    }
    
    final DataTable dataTable = resp.getParameters();
    
    if (dataTable != null)
    {
      try
      {
        // Field values are mapped onto the RemoteServer bean through FORMAT_SERVER before it is
        // added to the servers node.
        RemoteServer dev = DataTableConversion.beanFromTable(dataTable, RemoteServer.class, FORMAT_SERVER, false);
        context.addServer(dev);
      } catch (ContextException ex)
      {
        // The failure is reported at WARN level and not rethrown, so the finished event below
        // still fires.
        ClientUtils.showError(Level.WARN, ex);
      }
      ComponentHelper.getMainFrame().getSystemTree().fireOperationFinished(context.getPath(), this);
    }
  }
  
  @Override
  public Context getInvokerContext()
  {
    return this.context;
  }
}
