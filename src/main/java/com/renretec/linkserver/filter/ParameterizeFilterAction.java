/*
 * Parameterizes the filter this action is defined on, with the user's help. It lists the rules
 * that can be parameterized and stops with a message if there are none. The user then edits the
 * selection, and a null result from that step ends the action. Otherwise it applies the result and
 * opens the filter's configuration. Every path returns null.
 */
package com.renretec.linkserver.filter;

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
  public ActionResult execute(ServerActionInput ain) throws ContextException
  {
    EventFilterContext con = (EventFilterContext)getDefiningContext();
    
    DataTable sourceData = FilterParameterizer.getSourceData(con, getCallerController());
    
    if (sourceData.getRecordCount() <= 0)
    {
      getProcessor().showMessage(con.getDescription(), Lsres.get().getString("efNoParameterizableRecs"), 4);
      return null;
    }
    
    sourceData = getProcessor().editData(con.getDescription(), sourceData, null, 
        "ls_conref_event_filter_a_auto_parameterization", null);
    
    if (sourceData == null)
    {
      return null;
    }
    
    FilterParameterizer.applyParameterization(con, sourceData, getCallerController());
    
    // Opened after applyParameterization has stored the rules, so the configuration shown includes
    // the new parameterizers.
    getProcessor().editProperties(con.getObjectName() + " " + Cres.get().getString("configuration"), false, true, true, true, con.getPath(), null, null, "default");
    
    return null;
  }

}
