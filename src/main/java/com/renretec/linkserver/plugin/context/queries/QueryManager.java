/*
 * Gives single access to each user's queries context in the server context manager, found by the
 * path ContextUtils builds from the username. Queries are created by calling that context's
 * "create" function with the query converted to a table in Query.FORMAT, after which the new child
 * is looked up by the query's name. Queries are deleted through its "delete" function. The
 * username overloads act as Server.getCallerController().
 */
package com.renretec.linkserver.plugin.context.queries;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.linkserver.Server;

public class QueryManager
{
    private static QueryManager INSTANCE = new QueryManager();
    
    private QueryManager()
    {
        
    }
    
    public static QueryManager get()
    {
        return INSTANCE;
    }
    
    public boolean exists(String user, String query)
    {
        // A query exists when the context manager resolves its path for the server caller.
        return Server.getContextManager().get(ContextUtils.queryContextPath(user, query), Server.getCallerController()) != null;
    }  
    
    public QueryContext create(String username, Query query) throws ContextException
    {
        final QueriesContext queriesContext = getQueriesContext(username);
        // Creating fails with ContextException naming the path when the user's queries context
        // cannot be found.
        if (queriesContext == null)
            throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.queriesContextPath(username));
        
        return create(queriesContext, query, Server.getCallerController());
    }
    
    public QueryContext create(QueriesContext queriesContext, Query query, CallerController caller) throws ContextException, DataTableException
    {
        queriesContext.callFunction("create", caller, DataTableConversion.beanToTable(query, Query.FORMAT, true));
        
        // The child is found by the query's own name, so that name must be the one the "create"
        // function stored.
        return (QueryContext) queriesContext.getChild(query.getName(), caller);
    }
    
    public void delete(String username, String query) throws ContextException
    {
        final QueriesContext con = getQueriesContext(username);        
        delete(con, query, Server.getCallerController());
    } 
    
    public void delete(QueriesContext con, String query, CallerController caller) throws ContextException
    {
        con.callFunction("delete", caller, query);
    }
    
    
    /**
     * Returns null when the context manager finds nothing at the user's queries path.
     */
    public QueriesContext getQueriesContext(String username)
    {
        return (QueriesContext) Server.getContextManager().get(ContextUtils.queriesContextPath(username), Server.getCallerController());
    }
}
