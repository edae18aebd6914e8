/*
 * Singleton entry point for a user's stored queries in the server's context tree, acting through
 * Server.getCallerController(). exists looks up the query context by its derived name. create and
 * delete call the create and delete functions of the user's queries context, which
 * getQueriesContext resolves from the user name.
 */
package com.renretec.linkserver.query;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.linkserver.Server;

public class QueryManager
{
  /**
   * Built eagerly when the class loads; the private constructor keeps get() the only way to reach
   * it.
   */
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
    if (Server.getContextManager().get(ContextUtils.queryContextName(user, query), Server.getCallerController()) != null)
      return true;
    return false;
  }
  
  public QueryContext create(String username, Query query) throws ContextException
  {
    QueriesContext queriesContext = getQueriesContext(username);
    
    // A missing parent is reported with the queries context name for that user.
    if (queriesContext == null)
      throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.queriesContextName(username));
    
    // The Query bean is turned into a table with Query.FORMAT before it is passed to the create
    // function.
    queriesContext.callFunction("create", Server.getCallerController(), DataTableConversion.beanToTable(query, Query.FORMAT, true));
    // The new child is looked up by the query's name right after the create call.
    return (QueryContext) queriesContext.getChild(query.getName(), Server.getCallerController());
  }
  
  public void delete(String username, String query) throws ContextException
  {
    QueriesContext con = getQueriesContext(username);
    con.callFunction("delete", Server.getCallerController(), new Object[] { query });
  }
  
  public QueriesContext getQueriesContext(String username)
  {
    return (QueriesContext) Server.getContextManager().get(ContextUtils.queriesContextName(username), Server.getCallerController());
  }
}
