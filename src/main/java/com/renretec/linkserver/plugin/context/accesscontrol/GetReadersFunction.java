/*
 * Implements the getReaders function that AccessTableEntry binds to its readers field. From an
 * access point mask and the current reader table, it gathers the readers tables of every matching
 * device context into one result. It then copies the current readers into that result with options
 * limited to the enabled field. DEFINITION ties the name, input format, Reader output format,
 * implementation and permissions together.
 */
package com.renretec.linkserver.plugin.context.accesscontrol;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Server;

import java.util.Collections;
import java.util.List;

public class GetReadersFunction implements FunctionImplementation
{
  public static final String NAME = "getReaders";
  private static final String IF_ACCESS_POINTS = "accessPoints";
  private static final String IF_CURRENT_READERS = "currentReaders";
  public static TableFormat INPUT_FORMAT;
  public static final FunctionDefinition DEFINITION;

  static
  {
    // The input is one record: an access points mask string, which may be null, and the current
    // readers as a nested table that defaults to empty.
    INPUT_FORMAT = new TableFormat(1, 1);
    INPUT_FORMAT.addField("<" + IF_ACCESS_POINTS + "><S><F=N>");
    FieldFormat ff = FieldFormat.create("<" + IF_CURRENT_READERS + "><T>");
    ff.setDefault(new DataTable(Reader.FORMAT));
    INPUT_FORMAT.addField(ff);
    DEFINITION = new FunctionDefinition(NAME, INPUT_FORMAT, Reader.FORMAT);
    DEFINITION.setImplementation(new GetReadersFunction());
    // Callers need observer permissions to run the function.
    DEFINITION.setPermissions(ServerPermissionChecker.getObserverPermissions());
  }

  @Override
  public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {

    String accessPoints = parameters.rec().getString(IF_ACCESS_POINTS);
    DataTable currentReaders = parameters.rec().getDataTable(IF_CURRENT_READERS);

    if (accessPoints == null)
    {
      // With no mask the function returns null rather than an empty reader table.
      return null;
    }

    DataTable res = new DataTable(Reader.FORMAT);

    List<Context> apContexts = ContextUtils.findChildren(accessPoints, DeviceContext.class, Server.getContextManager(), caller, true);

    for (Context apContext : apContexts)
    {
      // Matching devices that do not define a readers variable are skipped, so only devices that
      // expose readers add rows.
      if (apContext.getVariableDefinition("readers", caller) == null)
      {
        continue;
      }

      DataTable readers = apContext.getVariable("readers", caller);
      DataTableReplication.copy(readers, res, true);
    }

    // This runs after the gathering loop, so the current readers are copied onto the full rebuilt
    // list. The field list passed here names only the enabled field.
    DataTableReplication.copy(currentReaders, res, true, true, false, false, Collections.singletonList(Reader.FIELD_ENABLED));
    return res;
  }
}
