/*
 * Static helpers for server contexts: reading a variable's change history from stored events,
 * attaching aggregation containers to a context, and syncing a context's variable, function and
 * event definitions with a supplied map. The three update methods follow one scheme. They report a
 * base-group mismatch as an error info event. Unless the update is partial, they remove
 * definitions in that base group whose names are absent from the map. They then add each map entry
 * that is new or unequal, and return those entries. Functions may also get a generated call
 * action. The last helper lets a caller reach data block ids found in a table.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.EventDao;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.data.PersistentEvent;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.util.Pair;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.dao.EqualsSelector;
import com.renretec.linkserver.dao.Selector;
import com.renretec.linkserver.event.EventHelper;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ServerContextUtils
{
  /**
   * Reads the context's stored "change" events, narrowed to one variable by an equality selector
   * on the persistent "variable" field and ordered by creation time. It returns them through
   * HistoryIterator as date and table pairs, together with the variable's current format.
   */
  public static Iterator<Pair<Date, DataTable>> getVariableHistory(ServerContextManager cm, CallerController caller, String context, String variable, Date fromDate, Date toDate, Integer maxResults, boolean sortAscending) throws DaoException
  {
    EntityList entities = new EntityList(context, "change");    
    Selector variableSelector = new EqualsSelector(PersistentEvent.createPersistentFieldName("variable"), variable);
    EventDao eventDao = cm.getDaoFactory().getEventDao();
    
    // The selector array is the only filter beyond entity, dates and maxResults; sortAscending
    // flips the order of the creationtime column.
    Iterator<Event> rawEventIterator = eventDao.getEvents(cm, caller, entities, null, fromDate, toDate, maxResults, "creationtime", sortAscending, new Object[] {variableSelector});
    
    Context con = cm.get(context, caller);    
    // If the context or the variable cannot be found for this caller, the iterator gets a null
    // current format; the event query above has already run either way.
    VariableDefinition vd = con != null ? con.getVariableDefinition(variable, caller) : null;
    TableFormat currentFormat = vd != null ? vd.getFormat() : null;
    
    return new HistoryIterator(rawEventIterator, currentFormat, context, variable);
  }

  /**
   * This method creates "special" AggregationContexts for some containers that should have aggregation mechanism.
   */
  public static void createAggregationContexts(Context context, String containerName, String containerDescription, String iconId, String helpId, String groupContainerDescription, boolean addGroups, String ... additionalChildren)
  {
    // Passes a null index, so setIndex is never called for the aggregation context.
    createAggregationContexts(context, containerName, containerDescription, null, iconId, helpId, groupContainerDescription, addGroups, additionalChildren);
  }
  
  /**
   * As above; the index (if not null) places the aggregation context among its siblings.
   */
  public static void createAggregationContexts(Context context, String containerName, String containerDescription, Integer index, String iconId, String helpId, String groupContainerDescription, boolean addGroups, String ... additionalChildren)
  {
    String containerPattern = ContextUtils.createName("users", "%", containerName);
    StandardAggregationContext aggregationContext = new StandardAggregationContext<>(containerName, containerDescription, containerPattern, iconId, helpId, additionalChildren);
    if (index != null)
    {
      aggregationContext.setIndex(index);
    }
    context.addChild(aggregationContext);

    String groupContainerPattern = ContextUtils.groupsContextPath("%", containerName);
    // The group aggregation context is always built, but it is attached only when addGroups is
    // set.
    AggregationContext groupAggregationContext = new AggregationContext<>(ContextUtils.groupsContextName(containerName), groupContainerDescription, groupContainerPattern, "st_groups", "ls_groups");
    if (addGroups)
    {
      context.addChild(groupAggregationContext);
      // Registering its path as an additional child makes StandardAggregationContext list it with
      // its other extra children, ahead of the children its base class shows.
      aggregationContext.addAdditionalChild(groupAggregationContext.getPath());
    }
  }

  /**
   * Returns only the definitions added or replaced, in map iteration order. A base-group mismatch
   * is only reported; that definition is still replaced in the last loop.
   */
  public static List<VariableDefinition> updateVariableDefinitions(Context<? extends Context, ? extends ContextManager> target, Map<String, VariableDefinition> definitions, String baseGroup, boolean partial)
  {
    List<VariableDefinition> added = new LinkedList<>();

    // Checking redefined and removing old

    for (VariableDefinition vd : definitions.values())
    {
      VariableDefinition existing = target.getVariableDefinition(vd.getName());

      // The base group of the existing definition is compared here, not that of the incoming one.
      if (existing != null && !Util.equals(ContextUtils.getBaseGroup(existing.getGroup()), ContextUtils.getBaseGroup(baseGroup)))
      {
        EventHelper.fireInfoEvent(target, EventLevel.ERROR, Lsres.get().getString("devIllegalDefinition") + vd.getName());
      }
    }

    // In a full update, definitions of baseGroup missing from the map are dropped. For example, if
    // the target holds a and b and the map holds a and c, then b is removed, a is kept or
    // replaced, and c is added.
    if (!partial)
    {
      for (VariableDefinition vd : target.getVariableDefinitions(target.getContextManager().getCallerController(), baseGroup))
      {
        if (!definitions.containsKey(vd.getName()))
          target.removeVariableDefinition(vd.getName());
      }
    }

    // Replacing or adding new

    for (VariableDefinition vd : definitions.values())
    {
      // Definitions equal to the stored one are skipped and do not appear in the returned list.
      if (target.getVariableDefinition(vd.getName()) == null || !target.getVariableDefinition(vd.getName()).equals(vd))
      {
        target.addVariableDefinition(vd);
        added.add(vd);
      }
    }

    return added;
  }

  /**
   * Each map value pairs a definition with a flag that says whether a call action should be
   * generated for it.
   */
  public static List<FunctionDefinition> updateFunctionDefinitions(Context<? extends Context, ? extends ContextManager> target, Map<String, Pair<FunctionDefinition, Boolean>> definitions, String baseGroup, boolean partial)
  {
    List<FunctionDefinition> added = new LinkedList<>();

    for (FunctionDefinition existing : target.getFunctionDefinitions(target.getContextManager().getCallerController(), baseGroup))
    {
      boolean found = false;

      Pair<FunctionDefinition, Boolean> pair = definitions.get(existing.getName());

      if (pair != null)
      {
        FunctionDefinition def = pair.getFirst();

        // Here the incoming definition's group is checked. On mismatch, continue skips the removal
        // step, so the existing function stays.
        if (!Util.equals(ContextUtils.getBaseGroup(def.getGroup()), ContextUtils.getBaseGroup(baseGroup)))
        {
          EventHelper.fireInfoEvent(target, EventLevel.ERROR, Lsres.get().getString("devIllegalDefinition") + def.getName());
          continue;
        }
        else
          found = true;
      }

      // The action with the same name goes too, because actions made by createAction are named
      // after their function.
      if (!found && !partial)
      {
        target.removeFunctionDefinition(existing.getName());

        ActionDefinition ad = target.getActionDefinition(existing.getName());

        if (ad != null)
          target.removeActionDefinition(existing.getName());
      }
    }

    // Every map entry is passed on, including those reported as mismatched above.
    for (Pair<FunctionDefinition, Boolean> entry : definitions.values())
    {
      if (updateFunctionAndAction(target, entry.getFirst(), entry.getSecond()))
        added.add(entry.getFirst());
    }

    return added;
  }

  /**
   * Returns true when the function was added or replaced. An action is built only when
   * processAction is set and the function has a description, which becomes the action's
   * description. An unchanged function leaves its action as it is.
   */
  private static boolean updateFunctionAndAction(Context target, FunctionDefinition fd, boolean processAction)
  {
    FunctionDefinition existing = target.getFunctionDefinition(fd.getName());

    if (existing == null || !Util.equals(fd, existing))
    {
      target.addFunctionDefinition(fd);

      if (processAction && fd.getDescription() != null)
      {
        ServerActionDefinition ad = createAction(target, fd);

        if (ad != null)
        {
          // The action takes the function's permissions, so invoking it is governed like calling
          // the function.
          ad.setPermissions(fd.getPermissions());
          target.addActionDefinition(ad);
        }
      }

      return true;
    }

    return false;
  }

  private static ServerActionDefinition createAction(Context context, FunctionDefinition fd)
  {
    // The function name serves both as the action name and as the function it calls on this
    // context.
    CallFunctionAction ad = new CallFunctionAction(fd.getName(), fd.getDescription(), context, fd.getName());
    ad.setNeedConfirmation(true);
    ad.setShowParamsDialog(true);
    ad.setShowResult(true);
    ad.setIconId(fd.getIconId());
    // Only the visual part of the function's group becomes the action group.
    ad.setGroup(ContextUtils.getVisualGroup(fd.getGroup()));
    ad.setHelp(fd.getHelp());

    return ad;
  }

  /**
   * Works like updateFunctionDefinitions, but it checks the existing event's base group and
   * touches no actions on removal.
   */
  public static List<EventDefinition> updateEventDefinitions(Context<? extends Context, ? extends ContextManager> target, Map<String, EventDefinition> definitions, String baseGroup, boolean partial)
  {
    List<EventDefinition> added = new LinkedList<>();

    for (EventDefinition existing : target.getEventDefinitions(target.getContextManager().getCallerController(), baseGroup))
    {
      boolean found = false;

      EventDefinition def = definitions.get(existing.getName());

      if (def != null)
      {
        if (!Util.equals(ContextUtils.getBaseGroup(existing.getGroup()), ContextUtils.getBaseGroup(baseGroup)))
        {
          EventHelper.fireInfoEvent(target, EventLevel.ERROR, Lsres.get().getString("devIllegalDefinition") + def.getName());
          continue;
        }
        else
          found = true;
      }

      if (!found && !partial)
        target.removeEventDefinition(existing.getName());
    }

    for (EventDefinition ed : definitions.values())
    {
      if (updateContextEvent(target, ed))
        added.add(ed);
    }

    return added;
  }

  /**
   * Returns true when the event was added or replaced; an equal stored definition is left
   * unchanged.
   */
  private static boolean updateContextEvent(Context target, EventDefinition ed)
  {
    EventDefinition existing = target.getEventDefinition(ed.getName());

    if (existing == null || !Util.equals(ed, existing))
    {
      target.addEventDefinition(ed);
      return true;
    }

    return false;
  }

  /**
   * Nothing is done for a null caller, for the server's own caller controller, or for a caller
   * without caller data.
   */
  public static void makeDataBlockIdsAvailableForController(DataTable table, CallerController<ServerCallerData> caller)
  {
    if (caller != null && caller != Server.getCallerController() && caller.getCallerData() != null)
    {
      // Each record's own format is scanned, so every record's block fields are found.
      for (DataRecord rec : table)
      {
        for (FieldFormat ff : rec.getFormat())
        {
          // 'A' is the data block field type
          if (ff.getType() == 'A')
          {
            Data db = rec.getData(ff.getName());

            // Null blocks and blocks without an id are skipped.
            if (db != null && db.getId() != null)
            {
              caller.getCallerData().makeDataIdAvailable(db.getId());
            }
          }
        }
      }
    }
  }
}
