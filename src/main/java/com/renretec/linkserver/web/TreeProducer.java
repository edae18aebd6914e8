/*
 * Builds the node model of a context tree for one web session. createChildren turns a node's path
 * into child objects: context paths, mask paths ending in "*", or reference images for variables,
 * functions, events and variable fields. setupNode then gives each node its text, tooltip, icons,
 * leaf state, selectability, event listeners and action menu. Every context lookup goes through
 * the server's context manager using the session's caller controller. Tree parameters, once set,
 * add entity and field nodes and can switch masks on or replace the default context.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.GroupIdentifier;
import com.renretec.aggregate.common.context.AbstractEntityDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.component.entityselector.EntityNode;
import com.renretec.aggregate.component.entityselector.EntitySelectorHelper;
import com.renretec.aggregate.component.entityselector.Parameters;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.web.executor.ActionHelper;
import com.renretec.web.SessionContext;
import com.renretec.web.lang.Res;
import com.renretec.web.model.AbstractTreeModelProvider;
import com.renretec.web.model.ActionMenu;
import com.renretec.web.model.TreeNode;
import com.renretec.web.resource.ResourceManager;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TreeProducer extends AbstractTreeModelProvider
{
  private static final String TOOLTIP_BREAK = "; ";
  
  private final SessionContext sessionContext;
  private final boolean setupListeners;
  private final boolean setupActions;
  private final boolean setupSelection;
  /**
   * Not final because setTreeParameters may switch it on; once true it is never switched back off
   * here.
   */
  private boolean allowMasks;
  private final Set<String> selectableContextTypes;
  
  /**
   * Created on first use in setupContextListener and then shared by every node this producer
   * registers.
   */
  private TreeNodeListener treeListener;
  /**
   * Comes from the constructor, and may later be replaced by tree parameters or by
   * setDefaultContext.
   */
  private Context defaultContext;
  
  private final boolean skipNullGroup = true;
  /**
   * Passed to EntitySelectorHelper.createChildNodes when child nodes are built.
   */
  private boolean allowDuplicateNames;
  /**
   * While null, the tree shows contexts only: no entity nodes and no field nodes.
   */
  private Parameters treeParameters;
  
  public TreeProducer(SessionContext sessionContext)
  {
    // Defaults: listeners and actions on, selection and masks off, no selectable types and no
    // default context.
    this(sessionContext, true, true, false, false, null, null);
  }
  
  public TreeProducer(SessionContext sessionContext, boolean setupListeners, boolean setupActions, boolean setupSelection, boolean allowMasks, Set<String> selectableContextTypes, Context defaultContext)
  {
    // Fails at construction, because every lookup later needs the session's caller controller.
    if (sessionContext == null)
      throw new NullPointerException();
    
    this.defaultContext = defaultContext;
    this.sessionContext = sessionContext;
    this.setupListeners = setupListeners;
    this.setupActions = setupActions;
    this.setupSelection = setupSelection;
    this.selectableContextTypes = selectableContextTypes;
    this.allowMasks = allowMasks;
  }
  
  /**
   * For a plain path, the context is looked up directly, and if none is found the path is expanded
   * as a mask and the first match is used. For a path ending in "*", it returns null;
   * getEntityPath expands such masks instead.
   */
  private Context getParentContextForMask(String mask)
  {
    Context parentContext = (!isMaskPath(mask) ? getContextByNodeName(mask, getCallerController()) : null);
    if ((parentContext == null) && (!isMaskPath(mask)))
    {
      List<Context> found = ContextUtils.expandMaskToContexts(mask, Server.getContextManager(), getCallerController(), true);
      if (found.size() > 0)
        parentContext = found.get(0);
    }
    return parentContext;
  }
  
  @Override
  public void createChildren(List path, final EntitySelectorHelper.NodeCreator nodeCreator)
  {
    // A null or empty path yields no children.
    if ((path == null) || (path.size() == 0))
      return;
    
    // The last path element is the node's own name, such as a context path, a mask or a reference
    // image.
    final String name = (String) path.get(path.size() - 1);
    // An entity node's only children are its fields; it never gets child contexts.
    if (isEntityPath(name))
    {
      createFieldNodes(name, nodeCreator);
      return;
    }
    // Direct children are found by the mask name + ".*", e.g. "users" gives "users.*".
    List<Context> children = ContextUtils.expandMaskToContexts(name + "." + "*", Server.getContextManager(), getCallerController(), true);
    // A mask node gets no extra group child of its own, so the tree never nests "*" under "*".
    boolean addGroupNode = (allowMasks) && (!name.endsWith("*"));
    // Converts each object from createChildNodes into a path string before handing it to the
    // caller's creator.
    EntitySelectorHelper.NodeCreator nc = new EntitySelectorHelper.NodeCreator()
    {
      @Override
      public void createNode(Object userObject)
      {
        String entityPath = null;
        if ((userObject instanceof Context))
        {
          // The parent is resolved again for every child that is created.
          Context parentContext = TreeProducer.this.getParentContextForMask(name);
          Context child = (Context) userObject;
          entityPath = EntityNode.getChildPath(name, parentContext, child, child.getName(), TreeProducer.this.getCallerController());
        }
        else if ((userObject instanceof String))
        {
          // String objects are group entries. A bare "*" is qualified with the current name, so
          // under "users" it becomes "users.*"; under an empty name it stays "*".
          entityPath = (String) userObject;
          if ((entityPath.equals("*")) && (name.length() > 0))
            entityPath = name + "." + "*";
        }
        if (entityPath != null)
          nodeCreator.createNode(entityPath);
      }
    };
    // Child contexts are created first, so entity nodes always follow them in the same parent.
    EntitySelectorHelper.createChildNodes(children, nc, addGroupNode, true, this.allowDuplicateNames);
    createEntityNodes(name, nodeCreator);
  }
  
  /**
   * What the tree shows besides contexts: with variables, functions, events or fields allowed, a
   * context node gets a child per entity and a variable node a child per field. Entity nodes hold
   * reference images (e.g. "users.admin:childInfo$name"), which a context path never looks like.
   * Masks and the default context are taken from the parameters too.
   */
  public void setTreeParameters(Parameters treeParameters)
  {
    this.treeParameters = treeParameters;
    if (treeParameters != null)
    {
      allowMasks = allowMasks || treeParameters.isAllowMasks();
      if (treeParameters.getDefaultContext() != null)
        defaultContext = treeParameters.getDefaultContext();
    }
  }
  
  public Parameters getTreeParameters()
  {
    return treeParameters;
  }
  
  /**
   * A name is treated as an entity or field reference when it contains Reference.CONTEXT_END. A
   * null name is not a reference.
   */
  public static boolean isEntityPath(String name)
  {
    return name != null && name.indexOf(Reference.CONTEXT_END) != -1;
  }
  
  private void createEntityNodes(String contextPath, EntitySelectorHelper.NodeCreator nodeCreator)
  {
    // A mask has no single context, so it gets no entity nodes.
    if (treeParameters == null || isMaskPath(contextPath))
      return;
    Context ctx = getContextByNodeName(contextPath, getCallerController());
    if (ctx == null)
      return;
    CallerController caller = getCallerController();
    // Order is variables, then functions, then events. Hidden definitions are skipped unless
    // isShowHidden is set.
    if (treeParameters.isShowVars())
    {
      for (VariableDefinition vd : (List<VariableDefinition>) ctx.getVariableDefinitions(caller))
        if (treeParameters.isShowHidden() || !vd.isHidden())
          nodeCreator.createNode(new Reference(contextPath, vd.getName(), Reference.ET_VARIABLE).getImage());
    }
    if (treeParameters.isShowFuncs())
    {
      for (FunctionDefinition fd : (List<FunctionDefinition>) ctx.getFunctionDefinitions(caller))
        if (treeParameters.isShowHidden() || !fd.isHidden())
          nodeCreator.createNode(new Reference(contextPath, fd.getName(), Reference.ET_FUNCTION).getImage());
    }
    if (treeParameters.isShowEvents())
    {
      for (EventDefinition ed : (List<EventDefinition>) ctx.getEventDefinitions(caller))
        if (treeParameters.isShowHidden() || !ed.isHidden())
          nodeCreator.createNode(new Reference(contextPath, ed.getName(), Reference.ET_EVENT).getImage());
    }
  }
  
  /**
   * Reports whether createEntityNodes would create any child. It builds every reference even after
   * the first hit, and setupInfo uses the result to decide leaf state.
   */
  private boolean hasEntityNodes(String contextPath)
  {
    // A one-element array lets the anonymous creator set the flag.
    final boolean[] found = new boolean[1];
    createEntityNodes(contextPath, new EntitySelectorHelper.NodeCreator()
    {
      @Override
      public void createNode(Object userObject)
      {
        found[0] = true;
      }
    });
    return found[0];
  }
  
  private void createFieldNodes(String entityPath, EntitySelectorHelper.NodeCreator nodeCreator)
  {
    Reference ref = new Reference(entityPath);
    // Only a variable reference without a field expands into fields. Function, event and field
    // references, or shown fields being off, give no children.
    if (treeParameters == null || !treeParameters.isShowFields() || ref.getEntityType() != Reference.ET_VARIABLE || ref.getField() != null)
      return;
    VariableDefinition vd = getVariableDefinition(ref);
    // An unknown variable, or one without a format, gives no field nodes.
    if (vd == null || vd.getFormat() == null)
      return;
    for (FieldFormat ff : vd.getFormat())
      nodeCreator.createNode(new Reference(ref.getContext(), ref.getEntity(), Reference.ET_VARIABLE, ff.getName()).getImage());
  }
  
  private VariableDefinition getVariableDefinition(Reference ref)
  {
    Context ctx = getContextByNodeName(ref.getContext(), getCallerController());
    // Null when the reference's context cannot be found.
    return ctx != null ? ctx.getVariableDefinition(ref.getEntity(), getCallerController()) : null;
  }
  
  public void setAllowDuplicateNames(boolean allowDuplicateNames)
  {
    this.allowDuplicateNames = allowDuplicateNames;
  }
  
  /**
   * Static form of the child-path lookup for callers without a producer. If the parent is not
   * found directly, including when the parent is a mask, the mask is expanded and the first match
   * is used.
   */
  public static String getEntityPath(String parentMask, Context child, CallerController caller)
  {
    Context parentContext = !isMaskPath(parentMask) ? getContextByNodeName(parentMask, caller) : null;
    if (parentContext == null)
    {
      List<Context> found = ContextUtils.expandMaskToContexts(parentMask, Server.getContextManager(), caller, true);
      if (found.size() > 0)
        parentContext = found.get(0);
    }
    String entityPath = EntityNode.getChildPath(parentMask, parentContext, child, child.getName(), caller);
    return entityPath;
  }
  
  @Override
  public Context getDefaultContext()
  {
    return this.defaultContext;
  }
  
  public void setDefaultContext(Context defaultContext)
  {
    this.defaultContext = defaultContext;
  }
  
  @Override
  public void setupNode(TreeNode node)
  {
    Object obj = node.getUserObject();
    ServerContext ctx;
    if ((obj instanceof ServerContext))
    {
      ctx = (ServerContext) obj;
      
    }
    else if (obj instanceof String && isEntityPath((String) obj))
    {
      // Entity strings are parsed into References, which setupInfo passes to setupEntityInfo.
      setupInfo(node, new Reference((String) obj), getCallerController());
    }
    else if ((obj instanceof String))
    {
      // ctx is null for masks and for paths that do not resolve, and setupInfo handles both cases.
      ctx = getContextByNodeName((String) obj, getCallerController());
      setupInfo(node, ctx, getCallerController());
      // A listener is attached only when listeners are enabled and the context exists.
      if ((this.setupListeners) && (ctx != null))
        setupContextListener(ctx, node);
    }
  }
  
  /**
   * The user object must be a String or null, or the cast throws a ClassCastException.
   */
  public static boolean isMaskNode(TreeNode node)
  {
    String name = (String) node.getUserObject();
    
    if (isMaskPath(name))
      return true;
    return false;
  }
  
  /**
   * Only a trailing "*" counts: "users.*" is a mask, "users" and null are not.
   */
  public static boolean isMaskPath(String name)
  {
    if ((name != null) && (name.endsWith("*")))
      return true;
    return false;
  }
  
  /**
   * The object is the node's context (null for a mask or an unknown path), or the reference of an
   * entity node.
   */
  public void setupInfo(TreeNode node, Object object, CallerController callerController)
  {
    if (object instanceof Reference)
    {
      setupEntityInfo(node, (Reference) object, callerController);
      return;
    }
    ServerContext ctx = (ServerContext) object;
    // The root node starts expanded.
    boolean isRoot = ctx instanceof RootContext;
    if (isRoot)
    {
      node.setExpanded(true);
    }
    String contextType = null;
    // The text is a localized "* (all children)" label, and the tooltip is the mask path without a
    // leading dot.
    if (isMaskNode(node))
    {
      String grouppedDescr = "* (" + Cres.get().getString("esAllChildren") + ")";
      Object[] path = node.getUserObjectPath();
      String tooltip = (String) path[(path.length - 1)];
      if (tooltip.startsWith("."))
        tooltip = tooltip.substring(1);
      node.setText(grouppedDescr);
      node.setTooltip(tooltip);
    }
    else if (ctx == null)
    {
      Object[] path = node.getUserObjectPath();
      String mask = (String) path[(path.length - 1)];
      if (mask.startsWith("."))
        mask = mask.substring(1);
      node.setText(mask);
      node.setTooltip(mask);
      List<Context> contexts = ContextUtils.expandMaskToContexts(mask, Server.getContextManager(), getCallerController(), true);
      if (contexts.size() > 0)
      {
        Context example = contexts.get(0);
        
        String icon = ResourceManager.getIconPath(example.getIconId());
        node.setBranchContractedIcon(icon);
        node.setBranchExpandedIcon(icon);
        node.setLeafIcon(icon);
        
        node.setText(example.getDescription());
      }
    }
    else
    {
      // A resolved context shows its description. Its tooltip adds the path, the type and any
      // status comment.
      boolean hasStatus = false;
      node.setText(ctx.getDescription());
      hasStatus = ctx.getVariableDefinition("contextStatus", callerController) != null;
      
      node.setTooltip(createContextToolTip(ctx, hasStatus));
      
      String iconId = ctx.getIconId();
      if (iconId != null)
      {
        // If the context defines contextStatus, the icon id gets a status suffix, e.g. "device"
        // with status 1 gives "device_1".
        if (hasStatus)
          iconId = iconId + "_" + ctx.getStatus().getStatus();
        String icon = ResourceManager.getIconPath(iconId);
        
        node.setBranchContractedIcon(icon);
        node.setBranchExpandedIcon(icon);
        node.setLeafIcon(icon);
      }
      
      // contextType stays null for mask and unresolved nodes before it reaches matchesToType.
      contextType = ctx.getType();
    }
    
    // A node is selectable only with selection enabled and a type that matches
    // selectableContextTypes.
    if ((this.setupSelection) && (ContextUtils.matchesToType(contextType, this.selectableContextTypes)))
      node.setSelectable(true);
    
    String name = (String) node.getUserObject();
    
    // Builds the child mask from the node name and "*" to test whether the node has child
    // contexts.
    String mask = ContextUtils.createName(new String[]
    { name, "*" });
    
    List<String> children = ContextUtils.expandMaskToPaths(mask, Server.getContextManager(), getCallerController(), true);
    // With masks allowed, every non-mask node can expand, because it gets at least a "*" group
    // child. Otherwise a node is a leaf only when it has no child contexts and no entity nodes.
    if ((this.allowMasks) && (!name.endsWith("*")))
      node.setLeaf(false);
    else
      node.setLeaf(children.isEmpty() && !hasEntityNodes(name));
    ActionDefinition defaultAction = null;
    // Actions exist only for resolved contexts when setupActions is on.
    if ((this.setupActions) && (ctx != null))
    {
      List<ActionDefinition> actions = ctx.getActionDefinitions(getCallerController());
      // If several actions are marked default, the last one in the list wins.
      for (ActionDefinition ad : actions)
      {
        if (ad.isDefault())
          defaultAction = ad;
      }
      if (defaultAction != null)
      {
        WebActionProxy defaultProxy = new WebActionProxy(ctx, defaultAction, defaultAction.getDescription(), ResourceManager.getIconPath("empty_16x16"));
        
        defaultProxy.setEnabled(defaultAction.isEnabled());
        node.setDefaultAction(defaultProxy);
      }
      ServerContext parentContext = null;
      TreeNode[] path = node.getPath();
      // The parent context comes from the node above in the path, so the root node passes null.
      if (path.length > 1)
      {
        TreeNode parentNode = path[(path.length - 2)];
        parentContext = getContextByNode(parentNode, getCallerController());
      }
      ActionMenu contexMenu = new ActionMenu();
      if (defaultAction != null)
      {
        contexMenu.setDefaultAction(defaultAction.getName());
      }
      node.setContextMenu(contexMenu);
      
      // Fills the menu with the context's actions, using the parent context where one was found.
      ActionHelper.createContextActionsMenu(ctx, callerController, parentContext, contexMenu);
    }
  }
  
  private void setupEntityInfo(TreeNode node, Reference ref, CallerController callerController)
  {
    // The definition is chosen by entity type. Anything other than a function or an event is
    // looked up as a variable.
    Context ctx = getContextByNodeName(ref.getContext(), callerController);
    AbstractEntityDefinition def = null;
    if (ctx != null)
    {
      if (ref.getEntityType() == Reference.ET_FUNCTION)
        def = ctx.getFunctionDefinition(ref.getEntity(), callerController);
      else if (ref.getEntityType() == Reference.ET_EVENT)
        def = ctx.getEventDefinition(ref.getEntity(), callerController);
      else
        def = ctx.getVariableDefinition(ref.getEntity(), callerController);
    }
    
    // These are the fallback texts when the definition is unknown: the field name, or else the
    // entity name.
    String text = ref.getField() != null ? ref.getField() : ref.getEntity();
    String iconId = null;
    if (def != null)
    {
      // An entity node uses its definition's description, or else its name, plus its icon. A field
      // node uses the field description and gets no icon.
      if (ref.getField() == null)
      {
        text = def.getDescription() != null ? def.getDescription() : def.getName();
        iconId = def.getIconId();
      }
      else if (def instanceof VariableDefinition && ((VariableDefinition) def).getFormat() != null)
      {
        FieldFormat ff = ((VariableDefinition) def).getFormat().getField(ref.getField());
        if (ff != null && ff.getDescription() != null)
          text = ff.getDescription();
      }
    }
    node.setText(text);
    node.setTooltip(ref.getImage());
    if (iconId != null)
    {
      String icon = ResourceManager.getIconPath(iconId);
      node.setBranchContractedIcon(icon);
      node.setBranchExpandedIcon(icon);
      node.setLeafIcon(icon);
    }
    // Matches createFieldNodes: only a variable reference without a field can expand, and only
    // when fields are shown.
    boolean hasFields = treeParameters != null && treeParameters.isShowFields() && ref.getEntityType() == Reference.ET_VARIABLE && ref.getField() == null;
    node.setLeaf(!hasFields);
    // Entity nodes become selectable without any check against selectableContextTypes.
    if (setupSelection)
      node.setSelectable(true);
  }
  
  public static ServerContext getContextByNode(TreeNode node, CallerController caller)
  {
    String name = (String) node.getUserObject();
    return getContextByNodeName(name, caller);
  }
  
  /**
   * A bare "*" gives null without asking the context manager. Every other name, masks such as
   * "users.*" included, is passed to get.
   */
  public static ServerContext getContextByNodeName(String name, CallerController caller)
  {
    if (!"*".equals(name))
      return Server.getContextManager().get(name, caller);
    return null;
  }
  
  /**
   * Produces "description - path (type)", then "; status: comment" when a status comment exists,
   * e.g. "Users - users (users)".
   */
  private String createContextToolTip(ServerContext ctx, boolean hasStatus)
  {
    String tooltip = ctx.getDescription();
    tooltip = tooltip + " - " + ctx.getPath() + " (" + ctx.getType() + ")";
    if ((hasStatus) && (ctx.getStatus() != null) && (ctx.getStatus().getComment() != null))
    {
      tooltip = tooltip + "; " + Cres.get().getString("status") + ": " + ctx.getStatus().getComment();
    }
    
    return tooltip;
  }
  
  private void addEventListener(Context ctx, String eventName)
  {
    // Nothing is registered for events the context does not define. Removing before adding stops
    // repeated setup of the same context from registering the listener twice.
    if (ctx.getEventDefinition(eventName) != null)
    {
      this.sessionContext.removeMaskListener(ctx.getPath(), eventName, this.treeListener);
      this.sessionContext.addMaskListener(ctx.getPath(), eventName, this.treeListener);
    }
  }
  
  private void setupContextListener(Context ctx, TreeNode node)
  {
    if (this.treeListener == null)
      this.treeListener = new TreeNodeListener(this, this.sessionContext);
    this.treeListener.addNode(ctx, node);
    addEventListener(ctx, "visibleChildAdded");
    addEventListener(ctx, "visibleChildRemoved");
    addEventListener(ctx, "visibleInfoChanged");
    addEventListener(ctx, "infoChanged");
    
    // The status event is watched only when the context has the contextStatus variable, the same
    // test setupInfo uses for status icons.
    boolean hasStatus = ctx.getVariableDefinition("contextStatus") != null;
    if (hasStatus)
      addEventListener(ctx, "contextStatusChanged");
  }
  
  @Override
  public String getTitle()
  {
    return Res.get().getString("wdSystemTree");
  }
  
  @Override
  public String getIcon()
  {
    return ResourceManager.getIconPath("fr_system_tree");
  }
  
  public CallerController getCallerController()
  {
    // Read from the session on each call, not cached.
    return this.sessionContext.getCallerController();
  }
  
  /**
   * Keys each action by its execution group's hash, or by its name's hash when it has no group.
   * Actions sharing a group collapse into one entry: the later action replaces the value, while
   * the LinkedHashMap keeps the key's first position.
   */
  public static Map<Integer, ActionDefinition> getOperationsMap(ServerContext context, CallerController caller)
  {
    Collection<ActionDefinition> ops = context.getActionDefinitions(caller);
    LinkedHashMap<Integer, ActionDefinition> iops = new LinkedHashMap<Integer, ActionDefinition>();
    for (ActionDefinition op : ops)
    {
      int hashCode;
      GroupIdentifier executionGroup = op.getExecutionGroup();
      if (executionGroup != null)
        hashCode = executionGroup.hashCode();
      else
        hashCode = op.getName().hashCode();
      iops.put(Integer.valueOf(hashCode), op);
    }
    return iops;
  }
}
