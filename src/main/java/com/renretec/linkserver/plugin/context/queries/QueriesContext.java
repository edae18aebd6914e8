/*
 * Defines the per-user container of SQL query contexts and the default queries created for each
 * user. A static block registers four DefaultResourceBuilder entries with the RepositoryManager
 * once per class load; each builder's build(username) creates a Query named after the builder and
 * stores it through QueryManager for that user. The constructor declares QueryContext as the child
 * type with Query.FORMAT. setupMyself adds the create action, a native-query function action,
 * grouping, the icon, help and a hidden query-for-variable action. buildChild produces a
 * QueryContext for each child name.
 */
package com.renretec.linkserver.plugin.context.queries;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.QueriesContextConstants;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;

/**
 * SQL Queries aggregation context.
 */
public class QueriesContext extends EditableChildrenContext implements QueriesContextConstants {

  // Constants
  public static final String A_QUERY_FOR_VARIABLE = "queryForVariable";
  
  // Default queries created for users
  static {
    // The same queriesContextPath("%") pattern is used by the plugin for the default permission
    // and the user container builder, so these builders target the same queries containers.
    String pattern = ContextUtils.queriesContextPath("%");

    // The name and localized description given here are read back in build() through getName() and
    // getDescription(), so they become the created query's name and description.
    RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "allUsers", Lsres.get().getString("sqlQuery"), Cres.get().getString("rcCore"), Lsres.get().getString("sqlAllUsers"), true) {
      @Override
      public void build(String username) throws ContextException {
        QueryManager queryManager = QueryManager.get();

        Query query = new Query(getName(), getDescription());
        // Selects every column of the status table from the childInfo context of every user
        // context matched by the "*" wildcard.
        query.setQuery("SELECT * FROM " + ContextUtils.userContextPath("*") + ":" + "childInfo" + ":" + "status");

        queryManager.create(username, query);
      }
    });
    // Recomputes the same pattern before each registration; the value does not change.
    pattern = ContextUtils.queriesContextPath("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "deviceStatusSummary", Lsres.get().getString("sqlQuery"), Cres.get().getString("rcCore"), Lsres.get().getString("sqlDeviceStatusSummary"), true) {
      @Override
      public void build(String username) throws ContextException {
        QueryManager queryManager = QueryManager.get();

        Query query = new Query(getName(), getDescription());
        // Columns use the table$field form on the info and status tables of every device under
        // every user.
        String text = "SELECT\n"
                + " info$description,\n"
                + " status$syncTime,\n"
                + " status$connectionStatus,\n"
                + " status$syncStatus\n"
                + "FROM\n" + " users.*.devices.*:info:status";

        query.setQuery(text);

        queryManager.create(username, query);
      }
    });
    pattern = ContextUtils.queriesContextPath("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "offlineDevices", Lsres.get().getString("sqlQuery"), Cres.get().getString("rcCore"), Lsres.get().getString("sqlOfflineDevices"), true) {
      @Override
      public void build(String username) throws ContextException {
        QueryManager queryManager = QueryManager.get();

        Query query = new Query(getName(), getDescription());
        // Has the same source as the summary query, but keeps rows whose connectionStatus equals 0
        // and orders them by sync time ascending, so the earliest sync comes first.
        String text = "SELECT\n"
                + " info$description,\n"
                + " status$syncTime,\n"
                + " status$syncStatus\n"
                + "FROM\n"
                + " users.*.devices.*:info:status\n"
                + "WHERE\n"
                + " status$connectionStatus = 0\n"
                + "ORDER BY\n"
                + " status$syncTime ASC";

        query.setQuery(text);

        queryManager.create(username, query);
      }
    });
    
    pattern = ContextUtils.queriesContextPath("%");
        // Unlike the other three defaults, this query is parameterized, so running it first asks
        // the user for form values.
        RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "activeAlerts", Lsres.get().getString("sqlQuery"), Cres.get().getString("rcCore"), Lsres.get().getString("sqlActiveAlerts"), true) {
      @Override
      public void build(String username) throws ContextException {
        QueryManager queryManager = QueryManager.get();
        
        Query query = new Query(getName(), getDescription());

        // The form declares a boolean "filtered" field and a "source" field with a context editor.
        // The expression paragraphs switch on "filtered": the source column appears only when it
        // is false, and the WHERE clause, with {source} placed in a quoted literal, appears only
        // when it is true. For example, filtered=true and source=X gives a select list that ends
        // with level, message and trigger, followed by WHERE ... source = 'X'.
        String parameterizer = "<form>\r\n" +
  "  <format>\r\n" +
  "    <![CDATA[\r\n" +
  "      <<filtered><B><D=" + Lsres.get().getString("sqlFilterBySource") + ">> <<source><S><D=" + Cres.get().getString("source") + "><E=" + "context" + ">>\r\n" +
  "    ]]>\r\n" +
  "  </format>\r\n" +
  "  <expression>\r\n" +
  "  <p>\r\n" +
  "  SELECT\r\n" +
  "   alerts$CONTEXT_ID as alert,\r\n" +
  "   alerts.activeInstances$type,\r\n" +
  "   alerts.activeInstances$time,\r\n" +
  "   alerts.activeInstances$level,\r\n" +
  "  </p>\r\n" +
  "  <p enabled=\"!{filtered}\">\r\n" +
  "   alerts.activeInstances$source,\r\n" +
  "  </p>\r\n" +
  "  <p>\r\n" +
  "   alerts.activeInstances$message,\r\n" +
  "   alerts.activeInstances$trigger\r\n" +
  "  FROM\r\n" +
        "   users.*.alerts.*:" + "activeInstances" + " AS alerts\r\n" +
  "  </p>\r\n" +
  "  <p enabled=\"{filtered}\">\r\n" +
  "  WHERE\r\n" +
  "   alerts.activeInstances$source = '<e>{source}</e>'\r\n" +
  "  </p>\r\n" +
  "  </expression>\r\n" +
  "</form>\r\n";
        
            // Being parameterized sends ExecuteQueryAction down its branch that executes the
            // query, lets the user edit the result and absorbs it back.
            query.setParameterized(true);
            query.setParameterizer(parameterizer);
  
            // Declares the "alert" column, produced by "alerts$CONTEXT_ID as alert", as a string
            // with a context editor.
            query.setOutFormat("<<alert><S><D=" + Cres.get().getString("alert") + "><E=" + "context" + ">>");
            
            // In the parameterized branch, ExecuteQueryAction passes this flag to editData.
            query.setDisableEditableResult(true);

        queryManager.create(username, query);
      }
    }); 
  }

  // Public constructors

  public QueriesContext() {
    // Every child is a QueryContext whose data uses Query.FORMAT.
    super("queries", Lsres.get().getString("sqlQuery"), QueryContext.class, Query.FORMAT);
    setDescription(Lsres.get().getString("sqlQueries"));
  }

  // Public methods

  @Override
  public void setupMyself() throws ContextException {
    // Base setup runs first, so the actions added below come after the inherited ones.
    super.setupMyself();
    
    addCreateAction(false, null, "ls_queries_properties");

    // Calls the root context's executeNativeQuery function. It is limited to admin permissions and
    // shows a parameter dialog before the call, with the result in a dockable frame.
    CallFunctionAction execOp = new CallFunctionAction("executeNativeQuery", Lsres.get().getString("sqlExecuteNativeQuery"), getRoot(), "executeNativeQuery");
    execOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
    execOp.setShowParamsDialog(true);
    execOp.setShowResult(true);
    execOp.setShowResultInDockableFrame(true);
    execOp.setHelpId("ls_conref_queries_a_execute_native");
    addActionDefinition(execOp);

    allowGrouping(Lsres.get().getString("sqlQueryGroups"));
    setIconId("st_queries");
    addHelpAction("ls_queries");
    
    // Hidden from menus and limited to manager permissions; the plugin reaches it through the
    // EntityRelatedActionDescriptor it registers under the same action name.
    ServerActionDefinition ac = new ServerActionDefinition(QueriesContext.A_QUERY_FOR_VARIABLE, QueryForVariableAction.class);
    ac.setHidden(true);
    ac.setPermissions(ServerPermissionChecker.getManagerPermissions());
    
    addActionDefinition(ac);
    
  }

  /**
   * Ignores readOnly and type; every child is a new QueryContext named cname.
   */
  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) {
    return new QueryContext(cname);
  }
}
