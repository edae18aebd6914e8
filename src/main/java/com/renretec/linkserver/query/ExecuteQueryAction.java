/*
 * Defines the default action of a query context, which shows the query's result to the user.
 * Parameterized queries are filled in by the user and run through SQLFacade. The result is shown
 * in an editor, and any table the editor returns is written back with absorbData. Other queries
 * are shown through the context's "data" variable, either as a table or in the property editor. An
 * optional "location" parameter, registered as a command in the constructor, positions the window.
 */
package com.renretec.linkserver.query;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.parameterization.Parameterizer;
import com.renretec.linkserver.parameterization.ParameterizerFactory;
import com.renretec.linkserver.query.sql.SQLFacade;

import org.apache.log4j.Logger;

public class ExecuteQueryAction extends ServerActionDefinition
{
  private final QueryContext queryContext;
  
  public ExecuteQueryAction(String name, String description, QueryContext queryContext)
  {
    super(name, description, ExecuteQueryActionImpl.class);
    
    // Rejected here so execute can read queryContext without a null check.
    if (queryContext == null)
      throw new IllegalArgumentException("queryContext is null");
    
    this.queryContext = queryContext;
    
    // Registers the "location" command with a default table from a fresh WindowLocation; execute
    // reads the parameter by the same name.
    registerCommand(new GenericActionCommand("location", Lsres.get().getString("acWindowLocation"), new WindowLocation().toDataTable()));
    
    // Marks this action as the context's default.
    setDefault(true);
  }
  
  
  
  public static class ExecuteQueryActionImpl extends ServerAction
  {
    @Override
    public ActionResult execute(ServerActionInput plainParams) throws ContextException
    {
      ExecuteQueryAction def = (ExecuteQueryAction)getActionDefinition();
      
      Query query = def.queryContext.getQuery();
      
      DataTable locationData = getParameter(plainParams, "location");
      // Only the first record of the location table is used; without the parameter the editors
      // receive a null location.
      WindowLocation location = locationData != null ? new WindowLocation(locationData.rec()) : null;
      
      if (query.isParameterized())
      {
        try
        {
          Parameterizer par = ParameterizerFactory.fromXML(query.getParameterizer());
          String queryText = par.parameterize(Lsres.get().getString("sqlQueryEnterParameters"), "ls_reports_parameterized", getProcessor());
          
          // A null text returns without running anything.
          if (queryText == null)
            return null;
          
          Logger.getLogger("ag.queries").info("Parameterized query: " + queryText);
          
          DataTable dataTable = null;
          
          try
          {
            dataTable = SQLFacade.executeSQLSelect(queryText, getCallerController());  
          }
          catch(Exception ex)
          {
            throw new ContextException(ex.getMessage(),ex);
          }
          
          // Passes isDisableEditableResult to the editor; a non-null returned table is handled as
          // the user's edited data.
          dataTable = getProcessor().editData(def.queryContext.toString(), dataTable, false, query.isDisableEditableResult(), "st_query",
              "ls_conref_queries_a_query_execute", null, def.queryContext, location, null, null);
          
          if(dataTable != null)
          {
            // Writes the returned rows back through SQLFacade using the caller's controller.
            SQLFacade.absorbData(dataTable, getCallerController());
          }
          
          
        }
        catch (Exception ex)
        {
          // Every failure in the parameterized branch reaches the caller wrapped in a
          // ContextException with this prefix, including the SQL failure rethrown above.
          throw new ContextException("Error creating parameterizer: " + ex.getMessage(), ex);
        }
      }
      else
      {
        if (query.isDisableEditableResult())
        {
          // With editing disabled, the result is read from the context's "data" variable and shown
          // as a table.
          DataTable result = def.queryContext.getVariable("data", getCallerController());
          
          getProcessor().editData(def.queryContext.toString(), result, true, true, "st_query", "ls_conref_queries_a_query_execute", null, location);
        }
        else
        {
          // Otherwise the context at its own path is opened in the property editor, naming the
          // "data" property.
          getProcessor().editProperties(def.queryContext.toString(), false, false, true, true, def.queryContext.getPath(), null, location, new String[]{"data"});
        }
      }
      
      return null;
    }
  }
}
