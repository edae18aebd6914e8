package com.renretec.linkserver.plugin.context.queries;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.plugin.context.queries.sql.SQLFacade;
import com.renretec.linkserver.query.FormatHelper;

/**
 * Default action of a query context: runs the query and shows its results, optionally at a given
 * window location or dashboard.
 */
public class ExecuteQueryAction extends ServerActionDefinition {

  // Fields
  private final QueryContext queryContext;

  // Public constructors

  /**
   * @param name A name of ExecuteQueryAction
   * @param description A description of ExecuteQueryAction
   * @param queryContext A definition of {@link QueryContext}
   */
  public ExecuteQueryAction(String name, String description, QueryContext queryContext) {
    // A null context is rejected here so that execute() can dereference it without checks.
    super(name, description, ExecuteQueryActionImpl.class);

    if (queryContext == null) {
      throw new IllegalArgumentException("queryContext is null");
    }

    this.queryContext = queryContext;

    // Optional commands let the caller pass window placement and dashboard settings as action
    // parameters.
    registerCommand(new GenericActionCommand("location", Lsres.get().getString("acWindowLocation"),
                    new WindowLocation().toDataTable()));
    registerCommand(new GenericActionCommand("dashboard", Cres.get().getString("dashboard"),
            new DashboardProperties().toDataTable()));
    setDefault(true);
  }

  // Package-protected static nested classes

  /**
   * Implementation of the query execution action. <p> This action requests query parameters if the query is
   * {@link Query#isParameterized() parameterized}, executes the query and shows its results to the client.
   */
  public static class ExecuteQueryActionImpl extends ServerAction {

    // Public methods

    /**
     * @param parameters Optional window location and dashboard settings.
     * @return null
     * @throws ContextException If some error occurs
     */
    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException {
      try {
        ExecuteQueryAction def = (ExecuteQueryAction) getActionDefinition();
        
        Query query = def.queryContext.getQuery();
        
        DataTable locationData = getParameter(parameters, "location");        
        // Absent parameters yield null, leaving placement to the client's defaults.
        WindowLocation location = locationData != null ?  new WindowLocation(locationData.rec()) : null;
        
        DataTable dashboardData = getParameter(parameters, "dashboard");        
        DashboardProperties dashboard = dashboardData != null ? new DashboardProperties(dashboardData.rec()) : null; 
        
        String queryText = QueryHelper.createQueryText(query, getProcessor());

        if (queryText == null) {
          // User cancelled parameters editing
          return null;
        }

        
       
        
        // Parameterized queries are run directly from the generated text, because the stored
        // "data" variable cannot reflect per-run parameters.
        if (query.isParameterized()) {
          // Execute the query, let the user edit the results and write them back
          Log.QUERIES.info("Parameterized query: " + queryText);
          DataTable dataTable = SQLFacade.executeSQLSelect(queryText, null, FormatHelper.createOutputFormat(query.getOutFormat()), getDefiningContext().getContextManager(), getCallerController());
          
          // The returned table holds the user's edits; null means the editor was closed without
          // confirming.
          dataTable = getProcessor().editData(def.queryContext.toString(), dataTable, false, query.isDisableEditableResult(), "st_query", "ls_conref_queries_a_query_execute", null, def.queryContext, location, dashboard, null, null);
          
          if (dataTable == null) {
            return null;
          }
          
          // Writes the edited rows back to the contexts they came from.
          SQLFacade.absorbData(dataTable, getDefiningContext().getContextManager(), getCallerController());
        } else {
          // Non-editable results are read from the "data" variable and shown read-only; otherwise
          // the variable is opened in the property editor so edits save through it.
          if(query.isDisableEditableResult()){            
            DataTable result = def.queryContext.getVariable("data", getCallerController());            
            getProcessor().editData(def.queryContext.toString(), result, true, true, "st_query", "ls_conref_queries_a_query_execute", null, location, dashboard);
          }else{
            getProcessor().editProperties(def.queryContext.toString(), false, false, true, true, def.queryContext.getPath(), null, location, dashboard, new String[] {"data"});  
          }         
          
        }

        return null;
      } catch (Exception ex) {
        throw new ContextException(ex.getMessage(), ex); 
      }
    }
  }
}
