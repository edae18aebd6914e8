/*
 * Holds one user's widgets as editable children and offers actions to create them. Loading the
 * class registers a resource builder that, for a user's widgets context, creates a query executor
 * widget through WidgetManager. Setup adds the create action as the default, a map creation action
 * and three hidden generator actions, all limited to manager permissions; buildChild makes each
 * child a WidgetContext for the owning user.
 */
package com.renretec.linkserver.widget;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.map.CreateMapAction;
import com.renretec.linkserver.query.QueriesContext;
import com.renretec.linkserver.user.UserContext;

public class WidgetsContext extends EditableChildrenContext
{
  private static final String WIDGET_QUERY_EXECUTOR = "queryExecutor";
  
  public static final String A_WIDGET_FOR_VARIABLE = "widgetForVariable";
  public static final String A_CHART_FOR_EVENT = "chartForEvent";
  public static final String A_CHART_FOR_VARIABLE = "chartForVariable";
  public static final String A_CREATE = "create";
  public static final String A_CREATE_MAP = "createMap";
  
  private final UserContext userContext;
  
  static
  {
    // Built with % in place of a user name, so the builder is registered once for a pattern rather
    // than for each user.
    String pattern = ContextUtils.widgetsContextName("%");
    
    // The builder's name and description become the name and description of the widget it creates.
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, WIDGET_QUERY_EXECUTOR, Cres.get().getString("widget"), Lsres.get().getString("widQueryExecutor"))
    {
      @Override
      public void build(String username) throws ContextException
      {
        Widget widget = new Widget(getName(), getDescription());
        widget.setTemplate(WidgetExport.exportToXML(QueryExecutorWidgetBuilder.build()));
        // Type 0 is the type for which WidgetContext installs a launch action into target contexts
        // and makes editTemplate the default action.
        widget.setType(0);
        // Defaults to the queries context of the user the widget is built for.
        widget.setDefaultContext(ContextUtils.queriesContextName(username));
        // Valid only on contexts whose type is the one ContextUtils gives QueriesContext, which
        // matches the default context set just above.
        widget.setValidityExpression("{.:#type} == \"" + ContextUtils.getTypeForClass(QueriesContext.class) + "\"");
        
        WidgetManager.get().create(username, widget);
      }
    });
  }
  
  public WidgetsContext(UserContext userContext)
  {
    super("widgets", Cres.get().getString("widget"), WidgetContext.class, Widget.FORMAT);
    this.userContext = userContext;
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    setDescription(Cres.get().getString("widgets"));
    
    ServerActionDefinition create = new ServerActionDefinition(A_CREATE, CreateWidgetAction.class);
    create.setIcon("cm_create");
    create.setDescription(Lsres.get().getString("widCreateWidget"));
    // Accepts any context type and is the default action of the widgets container.
    create.setAcceptedContextTypes("*");
    create.setDefault(true);
    create.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(create);
    
    ServerActionDefinition createMap = new ServerActionDefinition(A_CREATE_MAP, CreateMapAction.class);
    createMap.setDescription(Lsres.get().getString("widCreateMap"));
    createMap.setAcceptedContextTypes("*");
    createMap.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(createMap);
    
    ServerActionDefinition ac = new ServerActionDefinition(A_CHART_FOR_VARIABLE, ChartForVariableAction.class);
    // The chart and variable widget generators are registered hidden, under the same manager
    // permissions as create.
    ac.setHidden(true);
    ac.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(ac);
    
    ac = new ServerActionDefinition(A_CHART_FOR_EVENT, ChartForEventAction.class);
    ac.setHidden(true);
    ac.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(ac);
    
    ac = new ServerActionDefinition(A_WIDGET_FOR_VARIABLE, WidgetForVariableAction.class);
    ac.setHidden(true);
    ac.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(ac);
    
    setIconId("st_widgets");
    addHelpAction("ls_conref_widgets");
  }
  
  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type)
  {
    // The read-only flag and type are ignored; every child is a WidgetContext bound to the user
    // passed to this container's constructor.
    return new WidgetContext(userContext, cname);
  }
}
