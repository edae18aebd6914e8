/*
 * Gathers operations of system tree device contexts and turns them into Swing menu items and
 * actions. For a multi-device selection, operations are keyed by execution group. Only groups
 * shared by at least two devices, or offered by a lone selected device, are kept. Each kept group
 * becomes either that device's own operation or one batch InvokeActionsOperation that runs the
 * action on every device. Grouped menus are built by nesting operations into JMenus through
 * EntityGroupHelper's group tree. All members are static and share no state.
 */
package com.renretec.aggregate.component.systemtree;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.operation.InvokeActionOperation;
import com.renretec.aggregate.client.operation.InvokeActionsOperation;
import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityGroupHelper;
import com.renretec.aggregate.common.context.EntityGroupInfo;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.protocol.ProxyContext;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.component.systemtree.context.SystemTreeDeviceContext;
import com.renretec.aggregate.component.systemtree.context.SystemTreeDeviceRootContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public abstract class ContextActionMenuHelper
{
  
  public static Collection<Operation> getOperations(SystemTreeDeviceContext context)
  {
    return getOperationsMap(context).values();
  }
  
  /**
   * Keys each operation by its execution group in the context's order; when two operations share a
   * group, the later one replaces the earlier value but keeps the key's first position, as
   * LinkedHashMap does.
   */
  public static Map<Integer, Operation> getOperationsMap(SystemTreeDeviceContext context)
  {
    Collection<Operation> ops = context.getOperations();
    LinkedHashMap<Integer, Operation> iops = new LinkedHashMap<Integer, Operation>();
    
    for (Operation op : ops)
    {
      iops.put(op.getExecutionGroup(), op);
    }
    
    return iops;
  }
  
  /**
   * Returns an empty set for a null or empty selection, for mixed base types when checking is
   * requested, or when the contexts belong to different link server root contexts (compared by
   * reference).
   */
  public static Set<Operation> getOperations(Collection<SystemTreeDeviceContext> contexts, KeyStroke keyStroke, boolean checkContextTypes)
  {
    if (contexts == null || contexts.isEmpty() || (checkContextTypes == true && !checkContextTypes(contexts)))
      return Collections.emptySet();
    
    LinkedHashMap<Integer, Set<String>> operationsUsage = new LinkedHashMap<Integer, Set<String>>();
    
    SystemTreeDeviceRootContext rootContext = null;
    for (SystemTreeDeviceContext context : contexts)
    {
      // The first non-null link server root becomes the reference; a context whose root is null
      // leaves the reference unset for the next one.
      if (rootContext == null)
        rootContext = context.getLinkServerContext();
      else if (rootContext != context.getLinkServerContext())
        return Collections.emptySet();
      
      // This is a view over a map freshly built by getOperationsMap, so the key stroke filter
      // removes entries only from that local map, not from the context.
      Collection<Operation> ops = getOperations(context);
      if (keyStroke != null)
        filterByKeyStroke(keyStroke, context, ops);
      
      for (Operation op : ops)
      {
        // Devices without a remote context add no usage, so they never count towards the
        // two-device threshold.
        if (context.getRemoteContext() == null)
          continue;
        
        Set<String> usage = operationsUsage.get(op.getExecutionGroup());
        usage = usage == null ? new HashSet<String>() : usage;
        // Usage records distinct remote paths, so two tree nodes pointing at the same remote
        // context count as one device.
        usage.add(context.getRemoteContext().getPath());
        operationsUsage.put(op.getExecutionGroup(), usage);
      }
    }
    
    // Leave only operations used by at least two devices, or by the only selected one
    Iterator<Entry<Integer, Set<String>>> i = operationsUsage.entrySet().iterator();
    while (i.hasNext())
    {
      Entry<Integer, Set<String>> entry = i.next();
      
      // Example: with three contexts selected, a group used by paths {A} has size 1 < 2 and is
      // removed; with one context selected, the same {A} is kept.
      if (!(contexts.size() == 1 && entry.getValue().size() >= 1) && entry.getValue().size() < 2)
      {
        i.remove();
      }
    }
    
    LinkedHashSet<Operation> result = new LinkedHashSet<Operation>();
    
    // Keys here are execution groups, not hash codes.
    for (Integer actionHashCode : operationsUsage.keySet())
    {
      boolean actionActive = true;
      String actionName = null;
      String actionDescription = null;
      String actionIconId = null;
      Context remoteContext = null;
      Context invokerContext = null;
      LinkedHashSet<ActionContextInputHolder> actionContexts = new LinkedHashSet<ActionContextInputHolder>();
      
      // Each device's unfiltered operation map is read again. A device whose name, description or
      // icon differ from the first seen, or whose operation has no context, makes the action
      // inactive. The loop then stops, keeping the holders gathered so far.
      for (SystemTreeDeviceContext context : contexts)
      {
        Map<Integer, Operation> ops = getOperationsMap(context);
        Operation iop = ops.get(actionHashCode);
        
        if (iop == null)
          continue;
        
        if (actionName == null)
          actionName = iop.getName();
        else if (!actionName.equals(iop.getName()))
          actionActive = false;
        
        if (actionDescription == null)
          actionDescription = iop.getDescription();
        else if (!actionDescription.equals(iop.getDescription()))
          actionActive = false;
        
        if (actionIconId == null)
          actionIconId = iop.getIconId();
        else if (!actionIconId.equals(iop.getIconId()))
          actionActive = false;
        
        remoteContext = iop.getContext();
        if (remoteContext == null)
          actionActive = false;
        
        if (!actionActive)
          break;
        
        actionContexts.add(new ActionContextInputHolder(remoteContext, iop));
      }
      
      // A single participating device gets its own operation. Otherwise one batch operation runs
      // the action on every collected context through the "utilities" context and controller of the
      // first device that has a remote context.
      if (actionContexts.size() == 1)
      {
        ActionContextInputHolder actionContext = actionContexts.iterator().next();
        result.add(actionContext.operation);
      }
      else
      {
        // Falls back to the first selected context when no device has a remote context.
        SystemTreeDeviceContext baseDevice = contexts.iterator().next();
        for (SystemTreeDeviceContext device : contexts)
        {
          if (device.getRemoteContext() != null)
          {
            baseDevice = device;
            break;
          }
        }
        Context remoteBase = baseDevice.getRemoteContext();
        AggreGateDeviceController deviceController = baseDevice.getDeviceController();
        // The batch runs through the base device's "utilities" child context, using that device's
        // controller and its settings.
        Context utils = remoteBase.get("utilities");
        InvokeActionsOperation envelope = new InvokeActionsOperation("batch: " + actionName, actionDescription, actionIconId, null, utils, deviceController.getSettings(), deviceController);
        for (ActionContextInputHolder actionContext : actionContexts)
          envelope.addAction(actionContext.remoteContext.getRemotePath(), actionName, actionContext.operation.getDefaultParameters());
        result.add(envelope);
      }
    }
    
    return result;
  }
  
  /**
   * Compares the base types of all initialized remote contexts. Contexts that are missing or
   * uninitialized are skipped, and a failed type lookup counts as an unknown type that is ignored.
   * With no known types it returns true.
   */
  private static boolean checkContextTypes(Collection<SystemTreeDeviceContext> contexts)
  {
    String baseType = null;
    for (SystemTreeDeviceContext ctx : contexts)
    {
      ProxyContext remoteContext = ctx.getRemoteContext();
      if (remoteContext == null || !remoteContext.isInitializedInfo())
        continue;
      
      String type = null;
      try
      {
        type = remoteContext.getType();
      }
      catch (Exception e)
      {
        // Ignore
      }
      
      if (baseType == null)
      {
        // If the first initialized context has no known type, baseType stays null and the next
        // initialized context sets it.
        baseType = type == null ? null : ContextUtils.getBaseType(type);
        continue;
      }
      
      if (type != null && !baseType.equals(ContextUtils.getBaseType(type)))
        return false;
    }
    return true;
  }
  
  @SuppressWarnings("unchecked")
  private static void filterByKeyStroke(KeyStroke keyStroke, SystemTreeDeviceContext context, Collection<Operation> ops)
  {
    Map<KeyStroke, Set<Operation>> keyBindings = context.getKeyBindings();
    Iterator<Operation> i = ops.iterator();
    while (i.hasNext())
    {
      boolean leave = false;
      Operation op = i.next();
      for (Entry<KeyStroke, Set<Operation>> entry : keyBindings.entrySet())
      {
        KeyStroke ks = entry.getKey();
        if (ks.equals(keyStroke))
        {
          Set<Operation> ksOps = entry.getValue();
          for (Operation ksOp : ksOps)
          {
            if (op.getExecutionGroup() == ksOp.getExecutionGroup())
            {
              leave = true;
              break;
            }
          }
          
          if (leave)
            break;
        }
      }
      
      if (!leave)
      {
        i.remove();
      }
    }
    
  }
  
  /**
   * Wraps every action definition of the context in an InvokeActionOperation bound to the given
   * controller, copying its enabled state; hidden actions are dropped after construction.
   */
  public static List<JMenuItem> getGroupedMenuItems(Context context, final AggreGateDeviceController controller, UserSettings userSettings)
  {
    List<ActionDefinition> actions = context.getActionDefinitions();
    List<Operation> ops = new LinkedList<Operation>();
    
    for (ActionDefinition def : actions)
    {
      final InvokeActionOperation op = new InvokeActionOperation(def.getName(), def.getDescription(), def.getIcon(), def.getGroup(), context, userSettings);
      
      op.setDeviceController(controller);
      op.setEnabled(def.isEnabled());
      
      if (def.isHidden())
        continue;
      
      ops.add(op);
    }
    
    return getGroupedMenuItems(ops);
  }
  
  public static List<JMenuItem> getGroupedMenuItems(Collection<Operation> ops)
  {
    EntityGroupInfo<Operation> root = EntityGroupHelper.buildGroupTree(ops, false, false);
    return createItems(root);
  }
  
  /**
   * Recursive: a group's direct operations come first as plain items, followed by one JMenu per
   * subgroup, so ungrouped entries appear above submenus.
   */
  private static List<JMenuItem> createItems(EntityGroupInfo<Operation> root)
  {
    List<JMenuItem> items = new LinkedList<JMenuItem>();
    
    for (Operation op : root.getEntities())
    {
      items.add(createMenuItem(op));
    }
    
    for (EntityGroupInfo<Operation> subgroup : root.getSubgroups())
    {
      JMenu group = new JMenu(subgroup.getName());
      
      for (JMenuItem item : createItems(subgroup))
        group.add(item);
      
      items.add(group);
    }
    
    return items;
  }
  
  private static JMenuItem createMenuItem(final Operation op)
  {
    // The description, not the name, is the visible label.
    JMenuItem item = new JMenuItem(op.getDescription(), ResourceManager.getImageIcon(op.getIconId()));
    item.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        op.execute();
      }
    });
    
    // The enabled state is read once here; later changes to the operation do not update the item.
    item.setEnabled(op.isEnabled());
    
    return item;
  }
  
  public static Set<JMenuItem> getMenuItems(Set<Operation> ops)
  {
    Set<JMenuItem> menuItems = new LinkedHashSet<JMenuItem>();
    for (Operation op : ops)
    {
      menuItems.add(new JMenuItem(getSwingAction(op)));
    }
    return menuItems;
  }
  
  /**
   * The tooltip is the localized "stActionName" prefix followed by the operation name; unlike
   * createMenuItem, this action runs the operation through execute(null).
   */
  public static Action getSwingAction(final Operation op)
  {
    Action action = new AbstractAction()
    {
      {
        putValue(Action.NAME, op.getDescription());
        putValue(Action.SHORT_DESCRIPTION, Pres.get().getString("stActionName") + op.getName());
        putValue(Action.SMALL_ICON, ResourceManager.getImageIcon(op.getIconId()));
      }
      
      @Override
      public void actionPerformed(ActionEvent e)
      {
        op.execute(null);
      }
    };
    
    // The enabled state is read once, as in createMenuItem.
    action.setEnabled(op.isEnabled());
    
    return action;
  }
  
  /**
   * Pairs a device's remote context with its operation so that the batch step can read both the
   * remote path and the default parameters.
   */
  static class ActionContextInputHolder
  {
    
    Context remoteContext;
    Operation operation;
    
    public ActionContextInputHolder(Context remoteContext, Operation operation)
    {
      super();
      this.remoteContext = remoteContext;
      this.operation = operation;
    }
    
  }
  
}
