/*
 * Runs the auto-parameterization dialog for the event filter context that defines this action.
 * FilterParameterizer supplies the source records, the user edits them in a data editor, and the
 * edited table is written back to the filter before the filter's properties editor opens.
 */
package com.renretec.linkserver.plugin.context.filters;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerAction;

public class ParameterizeFilterAction extends ServerAction
{
  @Override
  public ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    EventFilterContext con = (EventFilterContext) getDefiningContext();

    DataTable sourceData = FilterParameterizer.getSourceData(con, getCallerController());

    // With no records there is nothing to edit, so the user gets a message and the action stops
    // before any editor opens.
    if (sourceData.getRecordCount() <= 0)
    {
      getProcessor().showMessage(con.getDescription(), Lsres.get().getString("efNoParameterizableRecs"), 4);
      return null;
    }
    
    sourceData = getProcessor().editData(con.getDescription(), sourceData, null, "ls_conref_event_filter_a_auto_parameterization", null);
    
    // A null result from the editor ends the action without applying anything or opening the
    // properties editor.
    if (sourceData == null)
    {
      return null;
    }
    
    FilterParameterizer.applyParameterization(con, sourceData, getCallerController());

    getProcessor().editProperties(con.getObjectName() + " " + Cres.get().getString("configuration"), false, true, true, true, con.getPath(), null, null, null, "default");
    
    return null;
  }
}
