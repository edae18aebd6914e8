/*
 * Builds action menus and action proxies for the web tree, and runs a chosen action alone or as a
 * batch across several contexts. getActions and getOperations gather the actions of the selected
 * contexts and key each one by its execution group's hash, or by its name's hash when it has no
 * group. They keep the keys that apply to enough contexts and wrap the matching definitions in one
 * WebActionProxy per key. createContextActionsMenu combines a context's own actions, its
 * propagated actions and the actions its visible children share into nested ActionMenu items.
 * executeAction runs a single action directly, or registers several through the utilities
 * context's initActions function first.
 */
package com.renretec.linkserver.web.executor;

import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionIdentifier;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.GroupIdentifier;
import com.renretec.aggregate.common.action.KeyStroke;
import com.renretec.aggregate.common.action.execution.ExecutionManager;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityGroupHelper;
import com.renretec.aggregate.common.context.EntityGroupInfo;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.MappedChildrenContext;
import com.renretec.linkserver.web.TreeProducer;
import com.renretec.linkserver.web.WebActionProxy;
import com.renretec.web.SessionContext;
import com.renretec.web.controller.Dashboard;
import com.renretec.web.lang.Res;
import com.renretec.web.model.ActionMenu;
import com.renretec.web.resource.ResourceManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ActionHelper
{
  /**
   * Groups a remote context with its input table and operation so the three can be passed around
   * as one value.
   */
  static class ActionContextInputHolder
  {
    Context remoteContext;
    DataTable input;
    Operation operation;
    
    public ActionContextInputHolder(Context remoteContext, DataTable input, Operation operation)
    {
      this.remoteContext = remoteContext;
      this.input = input;
      this.operation = operation;
    }
  }
  
  /**
   * A null holder set means a single action in the given context, run directly with the session's
   * context manager and caller. Any non-null set, even an empty one, takes the batch path instead,
   * and that path does nothing when the set is empty.
   */
  public static void executeAction(SessionContext sessionContext, Set<ContextActionHolder> contextActions, ServerContext context, ActionDefinition actionDefinition, DataTable parameters)
  {
    ExecutionManager executionManager = sessionContext.getExecutionManager();
    if(contextActions == null){
      executionManager.executeAction(sessionContext.getContextManager(), context , actionDefinition, sessionContext.getCallerController(), parameters);
    } else {
      prepareAndExecuteBatchAction(sessionContext.getContextManager(), contextActions, parameters, sessionContext.getCallerController(), executionManager, actionDefinition);
    }
  }

  private static void prepareAndExecuteBatchAction(ContextManager contextManager, Set<ContextActionHolder> contextActions, DataTable params, CallerController caller, ExecutionManager eManager, ActionDefinition actionDefinition)
  {
    if(contextActions.isEmpty()){
      return;
    }
    // The batch is registered on the server first. The "utilities" context's initActions function
    // takes one row per holder and returns an identifier, which executeBatchAction needs, so this
    // call must succeed before anything runs.
    ServerContext utilsContext = (ServerContext) contextManager.get("utilities", caller);
    FunctionDefinition fd = utilsContext.getFunctionDefinition("initActions", caller);
    // The table uses the function's own input format, so the column names written below must exist
    // in that format.
    DataTable actions = new DataTable(fd.getInputFormat());
    for(ContextActionHolder contextAction : contextActions){
      DataRecord rec = actions.addRecord();
      rec.setValue("context", contextAction.getContextPath());
      rec.setValue("actionName", contextAction.getActionName());
      // This value may be null, and the holders built by getActions and getOperations never carry
      // any.
      rec.setValue("initialParameters", contextAction.getParameters());
    }
    try
    {
      // Only the first record of the function's result is read, and its "actionId" string
      // identifies the batch for the execution manager.
      ActionIdentifier actionId = new ActionIdentifier(utilsContext.callFunction(fd.getName(), caller, actions).rec().getString("actionId")); 
      // The caller's parameters reach the batch wrapped as a GenericActionResponse and are not
      // otherwise changed here.
      GenericActionResponse resp = new GenericActionResponse(params);
      eManager.executeBatchAction(resp, actionId , utilsContext, caller, actionDefinition);
    }
    catch (ContextException ex)
    {
      // A checked context error becomes unchecked so executeAction keeps a plain signature, and
      // the original exception is kept as the cause.
      throw new ContextRuntimeException(ex.getMessage() + ": ", ex);
    }
  }
  
  /**
   * With no stored location, the default gets state 0 and index 0, so getWindowConstraints will
   * map it to one of the frame constraints.
   */
  public static WindowLocation readWindowLocation(DataTable locationData)
  {
    WindowLocation location = locationData != null ? new WindowLocation(locationData.rec()) : null;
    if(location == null)
    {
      location = new WindowLocation();
      location.setState(0);
      location.setIndex(0);
    }
    return location;
  }
  
  /**
   * State 0 selects a frame and state 2 a sidebar, and side 0 is top, 1 left, 2 bottom and 3
   * right. For example, state 2 with side 1 gives LEFT_SIDEBAR. Any other state, or a side outside
   * 0 to 3, falls through to the exception.
   */
  public static Dashboard.Constraints getWindowConstraints(WindowLocation loc)
  {
    if(loc.getState() == 0)
    {
      switch (loc.getSide())
      {
        case 0:
          return Dashboard.Constraints.TOP_FRAME;
        case 2:
          return Dashboard.Constraints.BOTTOM_FRAME;
        case 1:
          return Dashboard.Constraints.LEFT_FRAME;
        case 3:
          return Dashboard.Constraints.RIGHT_FRAME;
      }
    }
    
    if(loc.getState() == 2)
    {
      switch (loc.getSide())
      {
        case 0:
          return Dashboard.Constraints.TOP_SIDEBAR;
        case 2:
          return Dashboard.Constraints.BOTTOM_SIDEBAR;
        case 1:
          return Dashboard.Constraints.LEFT_SIDEBAR;
        case 3:
          return Dashboard.Constraints.RIGHT_SIDEBAR;
      }
    }
    throw new IllegalStateException("Unexpected window location configuration");
  }
  
  /**
   * Actions propagated from a MappedChildrenContext parent come first, then the context's own, so
   * inherited entries are listed ahead of local ones. For any other parent, including null, only
   * the context's own actions are returned.
   */
  public static List<ActionDefinition> getContextActions(ServerContext ctx, ServerContext parent, CallerController callerController){
    List<ActionDefinition> aDefs = new LinkedList<>();
    if(parent instanceof MappedChildrenContext)
    {
      MappedChildrenContext mctx = (MappedChildrenContext) parent;
      List<ServerActionDefinition> pDefs = mctx.getPropagatedActionDefinitions(callerController);
      aDefs.addAll(pDefs);
    }
    List<ActionDefinition> sDefs = ctx.getActionDefinitions(callerController);
    aDefs.addAll(sDefs);
    return aDefs;
  }
  
  /**
   * A null or empty collection returns an immutable empty list, so callers must not add to it.
   * With checkContextTypes set, contexts of mixed base types return that same empty list.
   */
  public static List<WebActionProxy> getActions(Collection<Context> contexts, KeyStroke keyStroke, boolean checkContextTypes, CallerController caller)
  {
    if (contexts == null || contexts.isEmpty())
    {
      return Collections.emptyList();
    }

    if(checkContextTypes && !checkContextTypes(contexts))
    {
      return Collections.emptyList();
    }
  
    // This map stores pairs action group hashcode -> set of contexts this group applies to
    Map<Integer, Set<String>> operationsUsage = getOperationUsage(contexts, caller);

    List<WebActionProxy> result = new LinkedList<>();

    // Keys come in the order getOperationUsage first saw them, and that order fixes the order of
    // the returned proxies.
    for (Integer actionHashCode : operationsUsage.keySet())
    {
      boolean actionActive = true;

      String actionName = null;
      String actionDescription = null;
      String actionIconId = null;

      LinkedHashSet<ContextActionHolder> contextActions = new LinkedHashSet<>();

      // Each context's definition for this key is compared with the first one found. The first
      // mismatch in name, description or icon stops the scan, but holders already added for
      // earlier contexts stay in the set. For example, with contexts A, B and C where only C's
      // description differs, the proxy batches A and B.
      for (Context context : contexts)
      {
        ServerContext lsc = (ServerContext) context;

        Map<Integer, ActionDefinition> ops = TreeProducer.getOperationsMap(lsc, caller);

        // The key is looked up in the map TreeProducer builds for this context, and a context with
        // no entry for it is skipped.
        ActionDefinition actionDef = ops.get(actionHashCode);

        if (actionDef == null)
        {
          continue;
        }

        if (actionName == null)
        {
          actionName = actionDef.getName();
        }
        else if(!actionName.equals(actionDef.getName()))
        {
          actionActive = false;
        }

        if (actionDescription == null)
        {
          actionDescription = actionDef.getDescription();
        }
        else if(!actionDescription.equals(actionDef.getDescription()))
        {
          actionActive = false;
        }

        if (actionIconId == null)
        {
          actionIconId = actionDef.getIcon();
        }
        else if(!actionIconId.equals(actionDef.getIcon()))
        {
          actionActive = false;
        }

        if(!actionActive)
        {
          break;
        }  

        DataTable parameters = null;
        contextActions.add(new ContextActionHolder(lsc, actionDef, parameters));
      }

      // A null icon id falls back to the empty_16x16 icon.
      String img = actionIconId == null ? ResourceManager.getIconPath("empty_16x16") : ResourceManager.getIconPath(actionIconId);
      WebActionProxy envelope;
      // A single holder gives a proxy bound directly to that context and definition. Two or more
      // holders give a batch proxy that carries every holder.
      if(contextActions.size() == 1)
      {
        ContextActionHolder next = contextActions.iterator().next();
        envelope = new WebActionProxy(next.getDefiningContext(), next.getActionDefinition(), actionDescription, img);
      }
      else
      {
        envelope = new WebActionProxy(contextActions, actionDescription, img);
      }

      // Shared actions are always enabled here, whereas convertActions copies each definition's
      // own enabled flag.
      envelope.setEnabled(true);

      result.add(envelope);
    }

    return result;
  }
  
  /**
   * Hidden actions are left out, and each key collects the paths of the contexts that offer it.
   * Because two actions with the same execution group share one key, they count as one entry. The
   * LinkedHashMap keeps keys in first-seen order.
   */
  private static Map<Integer, Set<String>> getOperationUsage(Collection<Context> contexts, CallerController caller)
  {
    Map<Integer, Set<String>> operationsUsage = new LinkedHashMap<>();
    for(Context context : contexts)
    {
      ServerContext lsc = (ServerContext)context;
      
      Collection<ActionDefinition> ops = lsc.getActionDefinitions(caller);

      for(ActionDefinition op : ops)
      {
        if(op.isHidden())
        {
          continue;
        }
        GroupIdentifier executionGroup = op.getExecutionGroup();

        int hashCode = executionGroup != null ? executionGroup.hashCode() : op.getName().hashCode();

        Set<String> usage = operationsUsage.get(hashCode);

        usage = usage == null ? new HashSet<>() : usage;

        usage.add(context.getPath());

        operationsUsage.put(hashCode, usage);
      }
    }

    // A key is kept when the sole selected context has it, or when at least two contexts do. With
    // three contexts, a key used by only one of them is removed, while a key used by two stays
    // even though the third context lacks it.
    Iterator<Map.Entry<Integer, Set<String>>> i = operationsUsage.entrySet().iterator();
    while (i.hasNext())
    {
      Map.Entry<Integer, Set<String>> entry = i.next();
      if(contexts.size() == 1 && entry.getValue().size() >= 1 || entry.getValue().size() >= 2)
      {
        // All good, nothing to do
      }
      else
      {
        i.remove();
      }
    }
    return    operationsUsage;    
  }
  
  /**
   * Own and propagated actions are grouped into the menu first. A submenu titled from the
   * "wdSystemTreeGroupActions" resource is then added for the actions the visible children share,
   * but only when at least one such action exists.
   */
  public static void createContextActionsMenu(ServerContext ctx, CallerController callerController, ServerContext parentContex, ActionMenu contextMenu)
  {
    List<ActionDefinition> aDefs = getContextActions(ctx, parentContex, callerController);
    Collection<WebActionProxy> operations = convertActions(ctx, aDefs, parentContex, callerController);
    

    EntityGroupInfo<WebActionProxy> groupInfo = EntityGroupHelper.buildGroupTree(operations, false, false);
    addItemsFromGroupInfo(contextMenu, groupInfo);
    // Children are type-checked, so children with different base types produce no shared actions
    // and no submenu.
    List<WebActionProxy> childActions = getActions(ctx.getVisibleChildren(callerController), null, true, callerController);
    if(childActions != null && childActions.size() > 0)
    {
      ActionMenu submenu = new ActionMenu();
      submenu.setTitle(Res.get().getString("wdSystemTreeGroupActions"));
      submenu.setIcon(ResourceManager.getIconPath("empty_16x16"));
      contextMenu.addSubMenu(submenu);
      EntityGroupInfo<WebActionProxy> childGroupInfo = EntityGroupHelper.buildGroupTree(childActions, false, false);
      addItemsFromGroupInfo(submenu, childGroupInfo);
    }
  }
  
  /**
   * Direct entities become menu items first. Each subgroup then becomes a submenu titled with the
   * group name, is filled by this same method, and is attached after filling. The menu depth
   * therefore follows the group tree built by EntityGroupHelper.
   */
  private static void addItemsFromGroupInfo(ActionMenu contextMenu, EntityGroupInfo<WebActionProxy> groupInfo)
  {
    for(WebActionProxy proxy : groupInfo.getEntities())
    {
     contextMenu.addAction(proxy);
    }
    for(EntityGroupInfo<WebActionProxy> subgroup : groupInfo.getSubgroups())
    {
      ActionMenu submenu = new ActionMenu();
      submenu.setTitle(subgroup.getName());
      submenu.setIcon(subgroup.getIconId() == null ? ResourceManager.getIconPath("empty_16x16") : ResourceManager.getIconPath(subgroup.getIconId()));
      addItemsFromGroupInfo(submenu, subgroup);
      contextMenu.addSubMenu(submenu);
    }
  }
  /**
   * Definitions become proxies bound to ctx. Names listed in the parent's "propagatedActions"
   * variable are rebound to the parent and given a parameter table holding ctx's path, so those
   * actions run in the parent with this child's path as input.
   */
  private static Collection<WebActionProxy> convertActions(ServerContext ctx, List<ActionDefinition> aDefs, ServerContext parentContex, CallerController caller)
  {
    Set<String> propagatedActions = new HashSet<>();
    DataTable propagatedParams = null;
    if(parentContex != null)
    {
      VariableDefinition propagatedVD = parentContex.getVariableDefinition("propagatedActions", caller);
      if(propagatedVD != null)
      {
        // The table is built once and shared by every rebound proxy, and it is built only when the
        // variable exists.
        propagatedParams = new DataTable(ActionUtils.FORMAT_PROPAGATED_ACTION, new Object[]{ctx.getPath()});
        try
        {
          DataTable pActions = parentContex.getVariable(propagatedVD.getName(), caller);

          for(DataRecord actionRec : pActions)
          {
            propagatedActions.add(actionRec.getString("name"));
          }
        }
        catch (ContextException e)
        {
          // After a read failure is logged, the set of names stays empty, so every action stays
          // bound to ctx.
          Logger.getLogger("ag.web").error("Failed to get propagated actions from context: " + parentContex.getName(), e);
        }
      }
    }

    Collection<WebActionProxy> list = new LinkedList<>();
    for(ActionDefinition aDef : aDefs)
    {
      // Hidden actions are run by other menus and dialogs, never listed
      if(aDef.isHidden())
      {
        continue;
      }
      String img = aDef.getIcon() == null ? ResourceManager.getIconPath("empty_16x16") : ResourceManager.getIconPath(aDef.getIcon());      

      WebActionProxy proxy = new WebActionProxy(ctx, aDef, aDef.getDescription(), img);
      // The enabled state is taken from the definition rather than forced on.
      proxy.setEnabled(aDef.isEnabled());
      list.add(proxy);
      if(propagatedActions.contains(aDef.getName()))
      {
        proxy.setParameters(propagatedParams);
        proxy.setContext(parentContex);
      }
    }   
    return list;
  }
  
  /**
   * Base types are compared, not full types. A context with a null type is skipped, and a leading
   * null type lets the next typed context set the base. An empty collection passes.
   */
  public static boolean checkContextTypes(Collection<Context> contexts)
  {
    String baseType = null;

    for (Context ctx : contexts)
    {
      String type = ctx.getType();

      if (baseType == null)
      {
        baseType = type == null ? null : ContextUtils.getBaseType(type);
      }
      else if(type != null && !baseType.equals(ContextUtils.getBaseType(type)))
      {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Works like getActions, with three differences: hidden actions are counted, each proxy also
   * carries the action name, and a proxy is marked default when any included definition is
   * default. Results come back in first-seen key order in a LinkedHashSet, or as an immutable
   * empty set.
   */
  public static Set<WebActionProxy> getOperations(Collection<Context> contexts, javax.swing.KeyStroke keyStroke, boolean checkContextTypes, CallerController caller)
  {
    if (contexts == null || contexts.isEmpty())
    {
      return Collections.emptySet();
    }

    if(checkContextTypes && !checkContextTypes(contexts))
    {
      return Collections.emptySet();
    }

    // This map stores pairs action group hashcode -> set of contexts this group applies to
    LinkedHashMap<Integer, Set<String>> operationsUsage = new LinkedHashMap<>();

    for(Context context : contexts)
    {
      ServerContext lsc = (ServerContext)context;
      
      Collection<ActionDefinition> actions = lsc.getActionDefinitions(caller);

      for (ActionDefinition op : actions)
      {
        // Unlike getOperationUsage, this loop does not skip hidden actions, so they can appear
        // among the returned proxies.
        GroupIdentifier executionGroup = op.getExecutionGroup();

        int hashCode = executionGroup != null ? executionGroup.hashCode() : op.getName().hashCode();

        Set<String> usage = operationsUsage.get(hashCode);

        usage = usage == null ? new HashSet<>() : usage;

        usage.add(context.getPath());

        operationsUsage.put(hashCode, usage);
      }
    }

    Iterator<Map.Entry<Integer, Set<String>>> i = operationsUsage.entrySet().iterator();
    while (i.hasNext())
    {
      Map.Entry<Integer, Set<String>> entry = i.next();
      if(contexts.size() == 1 && entry.getValue().size() >= 1 || entry.getValue().size() >= 2)
      {
        // All good, nothing to do
      }
      else
      {
        i.remove();
      }
    }

    Set<WebActionProxy> result = new LinkedHashSet<WebActionProxy>();

    for (Integer actionHashCode : operationsUsage.keySet())
    {
      boolean actionActive = true;

      String actionName = null;
      String actionDescription = null;
      String actionIconId = null;

      LinkedHashSet<ContextActionHolder> contextActions = new LinkedHashSet<>();
      boolean isDefault = false;

      for (Context context : contexts)
      {
        ServerContext lsc = (ServerContext) context;

        Map<Integer, ActionDefinition> ops = TreeProducer.getOperationsMap(lsc, caller);

        ActionDefinition actionDef = ops.get(actionHashCode);

        if (actionDef == null)
        {
          continue;
        }

        if (actionName == null)
        {
          actionName = actionDef.getName();
        }
        else if(!actionName.equals(actionDef.getName()))
        {
          actionActive = false;
        }

        if (actionDescription == null)
        {
          actionDescription = actionDef.getDescription();
        }
        else if(!actionDescription.equals(actionDef.getDescription()))
        {
          actionActive = false;
        }

        if (actionIconId == null)
        {
          actionIconId = actionDef.getIcon();
        }
        else if(!actionIconId.equals(actionDef.getIcon()))
        {
          actionActive = false;
        }

        if(!actionActive)
        {
          break;
        }  

        DataTable parameters = null;

        contextActions.add(new ContextActionHolder(lsc, actionDef, parameters));
        // One default definition among the batched contexts is enough to mark the whole proxy as
        // default.
        if(actionDef.isDefault())
        {           
          isDefault = true;
        }
      }

      String img = actionIconId == null ? ResourceManager.getIconPath("empty_16x16") : ResourceManager.getIconPath(actionIconId);
      WebActionProxy envelope;
      if(contextActions.size() == 1)
      {
        ContextActionHolder next = contextActions.iterator().next();
        envelope = new WebActionProxy(next.getDefiningContext(), next.getActionDefinition(), actionDescription, img);
      }
      else
      {
        envelope = new WebActionProxy(contextActions, actionDescription, img);
      }

      envelope.setDefaultAction(isDefault);
      envelope.setActionName(actionName);

        envelope.setEnabled(true);

      result.add(envelope);
    }

    return result;
  }
}
