/*
 * Plugs SQL queries into the server. initialize registers a default permission for the queries
 * path pattern. Installing on a UserContext registers a container builder that adds a
 * QueriesContext to the user and removes it again. Installing on the context manager creates the
 * aggregation contexts under root, binds root's executeQuery and adsorbQueryResults functions to
 * the two implementation fields, and registers the query-for-variable action. Those fields are
 * instance initializers, so they are already set when install runs, even though they are declared
 * after it.
 */
package com.renretec.linkserver.plugin.context.queries;

import com.renretec.aggregate.common.action.EntityRelatedActionDescriptor;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.context.ServerContextUtils;
import com.renretec.linkserver.plugin.context.queries.sql.SQLFacade;
import com.renretec.linkserver.security.DefaultPermission;
import com.renretec.linkserver.user.DefaultResourceContainerBuilder;
import com.renretec.linkserver.user.UserContext;

/**
 * Plugin responsible for queries management including creation {@link QueriesContext} to support it.
 */
public class QueriesContextPlugin extends AbstractContextPlugin implements ContextPlugin {
  // Constants
  public static final String ID = "com.renretec.linkserver.plugin.context.queries";
  
  // Public constructors
  
  public QueriesContextPlugin() {
    // The localized "sqlQueries" string is passed to the base plugin constructor.
    super(Lsres.get().getString("sqlQueries"));
  }
  
  // Public methods
  
  @Override
  public void initialize() throws PluginException {
    super.initialize();
    
    // HSQLDB 2.7 lets SQL functions call only the Java classes named in this property, which it
    // reads once, when the JVM opens its first database; plugins initialize before the server's
    // database starts.
    System.setProperty("hsqldb.method_class_names", "com.renretec.linkserver.plugin.context.queries.sql.functions.*");
    
    // The permission covers every path matching queriesContextPath("%"), the same pattern used by
    // the container builder and the default query builders.
    Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(ContextUtils.queriesContextPath("%"), Lsres.get().getString("sqlQueries"), true, true));
  }
  
  @Override
  public void install(ServerContext context) throws ContextException, PluginException {
    // Only user contexts get a queries container; other contexts go straight to the base install.
    if(context instanceof UserContext){
      UserContext uc = (UserContext) context;
      
      uc.registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.queriesContextPath("%")) {
        @Override
        public void buildImpl(UserContext context) throws ContextException {
          // The child is added before it is listed as visible under the user's own queries path.
          context.addChild(new QueriesContext());
          context.addVisibleChild(ContextUtils.queriesContextPath(context.getName()));
        }
        
        @Override
        public void dismantleImpl(UserContext context) throws ContextException {
          // Undoes buildImpl in reverse order: the visible entry is removed first, then the child
          // itself.
          context.removeVisibleChild("queries", false);
          context.removeChild("queries");
        }
      });      
    }
    
    super.install(context);
  }
  
  
  @Override
  public void install(ContextManager cm) throws ContextException, PluginException {    
    // Builds the aggregation contexts for "queries" under the root, with the queries icon, help id
    // and group label.
    ServerContextUtils.createAggregationContexts(cm.getRoot(), "queries", Lsres.get().getString("sqlQueries"), 100, "st_queries", "ls_queries", Lsres.get().getString("sqlQueryGroups"), true, new String[0]);
    RootContext root = (RootContext) cm.getRoot();
    root.addVisibleChild("queries");
    
    // Binds implementations to function definitions that the root already declares, so these names
    // must match the root's definitions exactly.
    root.getFunctionDefinition("executeQuery").setImplementation(executeQueryImplementation);
    root.getFunctionDefinition("adsorbQueryResults").setImplementation(adsorbQueryResultsImplementation);
    
    // Links variables to the hidden QueriesContext.A_QUERY_FOR_VARIABLE action. It is registered
    // on Server.getContextManager() rather than on the cm passed in.
    EntityRelatedActionDescriptor ac = new EntityRelatedActionDescriptor(null, null, ContextUtils.queriesContextPath("%"), QueriesContext.A_QUERY_FOR_VARIABLE, Lsres.get().getString("sqlCreateQuery"), "st_query");
    Server.getContextManager().addVariableAction(ac);

    super.install(cm);
  }
  
  // Private fields
  
  private final FunctionImplementation executeQueryImplementation = new FunctionImplementation() {
    @Override
    public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
      try {
        // Reads the "query" string from the first parameter record and uses the overload without a
        // warnings collector or output format. Any failure is rewrapped as a ContextException.
        return SQLFacade.executeSQLSelect(parameters.rec().getString("query"), con.getContextManager(), caller);
      } catch (Exception ex) {
        throw new ContextException(ex.getMessage(), ex);
      }
    }
  };
  
  private final FunctionImplementation adsorbQueryResultsImplementation = new FunctionImplementation() {
    @Override
    public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
      // Absorbs the whole parameter table, the same call ExecuteQueryAction makes after editing.
      // It always returns null, and failures are not rewrapped here.
      SQLFacade.absorbData(parameters, con.getContextManager(), caller);
      return null;
    }
  };
  
}
