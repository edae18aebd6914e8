/*
 * Holds saved SQL queries as editable child contexts, each a QueryContext whose record follows
 * Query.FORMAT. Loading the class registers four resource builders with RepositoryManager. Each
 * builder creates one predefined query under contexts matching the queries pattern. setupMyself
 * runs after the superclass setup and adds the create, help and native-query actions.
 */
package com.renretec.linkserver.query;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;

public class QueriesContext extends EditableChildrenContext
{
	/**
	 * Names of the predefined queries; each is given to one builder below and becomes the Query
	 * name through getName.
	 */
	public static final String QUERY_ACTIVE_ALERTS = "activeAlerts";
	public static final String QUERY_OFFLINE_DEVICES = "offlineDevices";
	public static final String QUERY_DEVICE_STATUS_SUMMARY = "deviceStatusSummary";
	public static final String QUERY_ALL_USERS = "allUsers";
	
	static
	{
		QueryManager.get();
		
		String pattern = ContextUtils.queriesContextName("%");
		
		// Each registration pairs the pattern with a query name, a type label and a description;
		// the anonymous build method then creates that query.
		RepositoryManager.get().add(new DefaultResourceBuilder(pattern, QUERY_ALL_USERS, Lsres.get().getString("sqlQuery"), Lsres.get().getString("sqlAllUsers"))
		{
			@Override
			public void build(String name) throws ContextException
			{
				// build stores the query under the given context name, while the builder's own
				// name and description become the Query's name and description.
				QueryManager queryManager = QueryManager.get();
				
				Query query = new Query(getName(), getDescription());
				query.setQuery("SELECT * FROM " + ContextUtils.userContextName("*") + ":" + "childInfo" + ":" + "status");
				
				queryManager.create(name, query);
			}
		});

		pattern = ContextUtils.queriesContextName("%");
		
		RepositoryManager.get().add(new DefaultResourceBuilder(pattern, QUERY_DEVICE_STATUS_SUMMARY, Lsres.get().getString("sqlQuery"), Lsres.get().getString("sqlDeviceStatusSummary"))
		{
			@Override
			public void build(String name) throws ContextException
			{
				QueryManager queryManager = QueryManager.get();
				
				Query query = new Query(getName(), getDescription());
				String text = "SELECT\n info$description,\n status$syncTime,\n status$connectionStatus,\n status$syncStatus\nFROM\n users.*.devices.*:info:status";
				query.setQuery(text);
				
				queryManager.create(name, query);
			}
		});
		
		pattern = ContextUtils.queriesContextName("%");
		
		RepositoryManager.get().add(new DefaultResourceBuilder(pattern, QUERY_OFFLINE_DEVICES, Lsres.get().getString("sqlQuery"), Lsres.get().getString("sqlOfflineDevices"))
		{
			@Override
			public void build(String name) throws ContextException
			{
				QueryManager queryManager = QueryManager.get();
				
				Query query = new Query(getName(), getDescription());
				String text = "SELECT\n info$description,\n status$syncTime,\n status$syncStatus\nFROM\n users.*.devices.*:info:status\nWHERE\n status$connectionStatus = 0\nORDER BY\n status$syncTime ASC";
				query.setQuery(text);
				
				queryManager.create(name, query);
			}
		});
		
		pattern = ContextUtils.queriesContextName("%");
		
		RepositoryManager.get().add(new DefaultResourceBuilder(pattern, QUERY_ACTIVE_ALERTS, Lsres.get().getString("sqlQuery"), Lsres.get().getString("sqlActiveAlerts"))
		{
			@Override
			public void build(String name) throws ContextException
			{
				QueryManager queryManager = QueryManager.get();
				
				Query query = new Query(getName(), getDescription());
				String text = "SELECT\n alerts$CONTEXT_ID as alert,\n alerts.activeInstances$type,\n alerts.activeInstances$time,\n alerts.activeInstances$level,\n alerts.activeInstances$source,\n alerts.activeInstances$message,\n alerts.activeInstances$trigger\nFROM\n users.*.alerts.*:activeInstances AS alerts\n";
				query.setQuery(text);
				// The output format is parsed by FormatHelper.createOutputFormat when the query is
				// debugged. With disableEditableResult set, ExecuteQueryAction shows the result
				// from the "data" variable as a table instead of opening the property editor.
				query.setOutputFormat("<<alert><S><E=context>>");
				query.setDisableEditableResult(true);
				
				queryManager.create(name, query);
			}
		});
	}

  
 

  /**
   * The action calls the root context's function of the same name.
   */
  private  static final String A_EXECUTE_NATIVE_QUERY = "executeNativeQuery";
  
  public QueriesContext()
  {
    // Children are QueryContext instances whose data uses Query.FORMAT.
    super("queries", Lsres.get().getString("sqlQuery"), QueryContext.class, Query.FORMAT);
    setDescription(Lsres.get().getString("sqlQueries"));
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    // The superclass setup runs before the actions below are added.
    super.setupMyself();

    addCreateAction(false, null, "ls_queries_properties");
		setIconId("st_queries");
    addHelpAction("ls_conref_queries");
    
    CallFunctionAction execOp = new CallFunctionAction(A_EXECUTE_NATIVE_QUERY, Lsres.get().getString("sqlExecuteNativeQuery"), getRoot(), "executeNativeQuery");
    
    // Only admin permissions may run it; it shows a parameter dialog first and the result in a
    // dockable frame.
    execOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
    execOp.setShowParamsDialog(true);
    execOp.setShowResult(true);
    execOp.setShowResultInDockableFrame(true);
    execOp.setHelpId("ls_conref_queries_a_execute_native");
    
    addActionDefinition(execOp);
  }

  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type)
  {
    // Every child is a QueryContext with the given name; readOnly and type do not change it.
    return new QueryContext(cname);
  }
}
