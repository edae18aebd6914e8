/*
 * Runs a query's SQL in a diagnostic mode that collects warnings and shows them next to the
 * result. The definition holds the QueryContext. The nested implementation reaches it by casting
 * its action definition, then reads the query. It builds the SQL either from the plain text or by
 * asking the user to fill in parameters, and runs it through SQLFacade with a warnings collector.
 * Any warnings are shown in their own table before the result table is opened.
 */
package com.renretec.linkserver.query;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.parameterization.Parameterizer;
import com.renretec.linkserver.parameterization.ParameterizerFactory;
import com.renretec.linkserver.query.sql.SQLFacade;
import com.renretec.linkserver.query.sql.SQLWarning;
import com.renretec.linkserver.query.sql.SQLWarnings;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DebugQueryAction extends ServerActionDefinition
{
  /**
   * Set once by the constructor and read by DebugQueryActionImpl.execute through the definition
   * cast; it supplies the Query being debugged.
   */
  private QueryContext context;
  
  public DebugQueryAction(String name, String description, QueryContext context)
  {
    super(name, DebugQueryActionImpl.class);
    setDescription(description);
    this.context = context;
  }
  
  public static class DebugQueryActionImpl extends ServerAction
  {
    /**
     * Four string columns per warning: message, context path, cause text and stack trace. execute
     * adds values in exactly this order, so reordering these fields needs the same change in the
     * addRecord chain.
     */
    private static final TableFormat DEBUG_OUTPUT_FORMAT = new TableFormat();
    static
    {
      DEBUG_OUTPUT_FORMAT.addField("<message><S><F=N><D=" + Cres.get().getString("message") + ">");
      DEBUG_OUTPUT_FORMAT.addField("<context><S><F=N><D=" + Cres.get().getString("context") + ">");
      DEBUG_OUTPUT_FORMAT.addField("<cause><S><F=N><D=" + Lsres.get().getString("sqlDebugSqlException") + ">");
      DEBUG_OUTPUT_FORMAT.addField("<stack><S><F=N><E=textarea><D=" + Lsres.get().getString("sqlDebugSqlStacktrace") + ">");
    }
    
    @Override
    public ActionResult execute(ServerActionInput plainParams)
    {
      // The cast holds because DebugQueryAction's constructor registers this class as its
      // implementation.
      DebugQueryAction def = (DebugQueryAction)getActionDefinition();
      
      try
      {
        Query query = def.context.getQuery();
        
        String queryText;
        
        if (query.isParameterized())
        {
          Parameterizer par = ParameterizerFactory.fromXML(query.getParameterizer());
          queryText = par.parameterize(Lsres.get().getString("sqlQueryEnterParameters"), "ls_queries_parameterized", getProcessor());
          
          // A null text from the parameterizer ends the action with no result and runs nothing.
          if (queryText == null)
          {
            return null;
          }
        }
        else
        {
          queryText = query.getQuery();
        }
        
        SQLWarnings warnings = new SQLWarnings();
        // The output format comes from the query's own outputFormat string; a null or empty string
        // gives a null format.
        DataTable dataTable = SQLFacade.executeSQLSelect(queryText, warnings, FormatHelper.createOutputFormat(query.getOutputFormat()), getCallerController());
        
        if (!warnings.isEmpty())
        {
          DataTable t = new DataTable(DEBUG_OUTPUT_FORMAT);
          
          for (SQLWarning warn : warnings)
          {
            Throwable ex = warn.getCause();
            String exception = null;
            StringWriter stackTrace = new StringWriter();
            
            if (ex != null)
            {
              // Falls back to toString when the cause has no message, so the cause column is
              // filled whenever a cause exists. Without a cause the column stays null and the
              // stack column holds an empty string.
              exception = ex.getMessage() == null ? ex.toString() : ex.getMessage();
              
              ex.printStackTrace(new PrintWriter(stackTrace));
            }
            
            t.addRecord().addString(warn.getMessage()).addString(warn.getContextPath()).addString(exception).addString(stackTrace.toString());
          }
          
          getProcessor().editData(Lsres.get().getString("sqlDebugSQL"), t, false, true, "st_query", "ls_queries_debugging", null, null);
        }
        
        getProcessor().editData(Lsres.get().getString("sqlDebugSQL"), dataTable, true, true, "st_query", "ls_queries_debugging", null, null);

        return null;
      }
      catch (Exception ex)
      {
        // Any failure, including parameterizer parsing and SQL execution, is rethrown unchecked as
        // a ContextRuntimeException.
        throw new ContextRuntimeException(ex);
      }
    }
  }
}
