/*
 * Runs the owning query context's query and shows the client any SQL warnings collected during the
 * run, followed by the result table. The outer definition only stores the QueryContext and
 * registers DebugQueryActionImpl by class. When the action runs, the implementation casts its
 * action definition back to DebugQueryAction to reach that context. It then builds the query text,
 * executes the select with a warnings collector, and opens up to two data windows: one for the
 * warnings, if any were collected, and then one for the result.
 */
package com.renretec.linkserver.plugin.context.queries;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.plugin.context.queries.sql.SQLFacade;
import com.renretec.linkserver.plugin.context.queries.sql.SQLWarning;
import com.renretec.linkserver.plugin.context.queries.sql.SQLWarnings;
import com.renretec.linkserver.query.FormatHelper;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DebugQueryAction extends ServerActionDefinition {
    
    /**
     * Query context whose query is debugged; the nested implementation reads it directly through
     * the definition, so it must be set before the action runs.
     */
    private final QueryContext context;

    public DebugQueryAction(String name, String description, QueryContext context) {
        // Only the implementation class is passed here; the description is applied separately,
        // unlike ExecuteQueryAction's three-argument super call.
        super(name, DebugQueryActionImpl.class);
        setDescription(description);
        this.context = context;
    }
    
    public static class DebugQueryActionImpl extends ServerAction {
        
        /**
         * One shared table format for all warning tables, filled once by the static block below
         * with four string columns: message, context path, cause text and stack trace.
         */
        private static final TableFormat DEBUG_OUTPUT_FORMAT = new TableFormat();
        
        static {
            DEBUG_OUTPUT_FORMAT.addField("<message><S><F=N><D=" + Cres.get().getString("message") + ">");
            DEBUG_OUTPUT_FORMAT.addField("<context><S><F=N><D=" + Cres.get().getString("context") + ">");
            DEBUG_OUTPUT_FORMAT.addField("<cause><S><F=N><D=" + Lsres.get().getString("sqlDebugSqlException") + ">");
            // The stack column gets a textarea editor because the stack trace text spans many
            // lines.
            DEBUG_OUTPUT_FORMAT.addField("<stack><S><F=N><E=textarea><D=" + Lsres.get().getString("sqlDebugSqlStacktrace") + ">");
        }

        @Override
        public ActionResult execute(ServerActionInput params) throws ContextException {
            // The cast expects the definition to be a DebugQueryAction, the class whose
            // constructor registers this implementation.
            DebugQueryAction def = (DebugQueryAction) getActionDefinition();
            try {
                Query query = def.context.getQuery();
                String queryText = QueryHelper.createQueryText(query, getProcessor());
                // A null query text ends the action without executing anything or showing any
                // window.
                if (queryText == null)
                    return null;
                // Starts empty, so after the call it is non-empty only if executeSQLSelect added
                // warnings to it.
                SQLWarnings warnings = new SQLWarnings();
                DataTable dataTable = SQLFacade.executeSQLSelect(queryText, warnings, FormatHelper.createOutputFormat(query.getOutFormat()), getDefiningContext().getContextManager(), getCallerController());
                if (!warnings.isEmpty()) {
                    DataTable t = new DataTable(DEBUG_OUTPUT_FORMAT);
                    for(SQLWarning warn : warnings){
                        Throwable ex = warn.getCause();
                        String exception = null;
                        StringWriter stackTrace = new StringWriter();
                        if(ex != null){
                            // Falls back to toString() when the cause has no message; for example,
                            // a bare NullPointerException yields its class name instead of null.
                            // When there is no cause, the cause column stays null and the stack
                            // column gets an empty string.
                            exception = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                            ex.printStackTrace(new PrintWriter(stackTrace));
                        }
                        t.addRecord()
                                .addString(warn.getMessage())
                                .addString(warn.getContextPath())
                                .addString(exception)
                                .addString(stackTrace.toString());
                    }
                    
                    // The warnings window is opened before the result window, and both use the
                    // same title.
                    getProcessor().editData(Lsres.get().getString("sqlDebugSQL"), t, false, true, "st_query", "ls_queries_debugging", null, null, null);
                }
                
                getProcessor().editData(Lsres.get().getString("sqlDebugSQL"), dataTable, true, true, "st_query", "ls_queries_debugging", null, null, null);
                return null;
            } catch (Exception ex) {
                // Every failure, including a ContextException, is rewrapped with the cause's
                // message.
                throw new ContextException(ex.getMessage(), ex);
            }
        }
        
    }

}
