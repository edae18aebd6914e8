/*
 * Provides a single shared facade that manages users' event filters through the server caller
 * controller. It locates a user's filters context by the name ContextUtils derives from the
 * username. Creating and deleting filters go through that context's "create" and "delete"
 * functions. The setters convert beans or maps into tables and write them into variables of an
 * EventFilterContext.
 */
package com.renretec.linkserver.filter;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.event.EventFilter;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.HistorySettings;
import com.renretec.aggregate.common.event.PrimaryVisibleFields;
import com.renretec.linkserver.Server;

import java.util.Map;

public class EventFilterManager
{
  /**
   * Created once when the class loads; the private constructor prevents any other instance.
   */
  private static EventFilterManager INSTANCE = new EventFilterManager();
  
  private EventFilterManager()
  {
  }
  
  public static EventFilterManager get()
  {
    return INSTANCE;
  }
  
  public boolean exists(String user, String filter)
  {
    // A filter exists exactly when a context is found under the name derived from the user and
    // filter names.
    Context con = Server.getContextManager().get(ContextUtils.eventFilterContextName(user, filter), Server.getCallerController());
    if (con != null)
      return true;
    return false;
  }
  
  public EventFilterContext create(String username, EventFilter filter) throws ContextException
  {
    EventFiltersContext filtersContext = getFiltersContext(username);
    // Fails with the name of the missing filters context when the user has none.
    if (filtersContext == null)
      throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.eventFiltersContextName(username));
    filtersContext.callFunction("create", Server.getCallerController(), DataTableConversion.beanToTable(filter, EventFilter.FORMAT, true));
    // After the "create" function runs, the new filter is looked up as a child under the filter's
    // name.
    return (EventFilterContext)filtersContext.getChild(filter.getName(), Server.getCallerController());
  }
  
  public void delete(String username, String filter) throws ContextException
  {
    EventFiltersContext con = getFiltersContext(username);
    // The filter name is passed as the argument of the "delete" function.
    con.callFunction("delete", Server.getCallerController(), filter);
  }
  
  public void addRule(EventFilterContext filterContext, EventFilterRule rule) throws DataTableException, ContextException
  {
    // Appends one rule record without replacing the existing rules.
    filterContext.addVariableRecord(EventFilterContext.V_RULES, Server.getCallerController(), DataTableConversion.beanToRecord(rule, EventFilterRule.FORMAT, true, false));
  }
  
  public void setPrimaryVisibleFields(EventFilterContext filterContext, PrimaryVisibleFields fields) throws DataTableException, ContextException
  {
    filterContext.setVariable("shownFields", Server.getCallerController(), DataTableConversion.beanToTable(fields, PrimaryVisibleFields.FORMAT, true));
  }
  
  public void setHistorySettings(EventFilterContext filterContext, HistorySettings settings) throws DataTableException, ContextException
  {
    filterContext.setVariable("historySettings", Server.getCallerController(), DataTableConversion.beanToTable(settings, HistorySettings.FORMAT, true));
  }
  
  public void setAdditionalVisibleFields(EventFilterContext filterContext, Map<String, Boolean> fields) throws DataTableException, ContextException
  {
    // Only the name and shown columns are set. The context's getter rebuilds the descriptions from
    // the rules and keeps only the shown flags from this value.
    DataTable val = new DataTable(EventFilterContext.VFT_ADDITIONAL_FIELDS);
    for (Map.Entry<String, Boolean> entry : fields.entrySet())
    {
      DataRecord rec = val.addRecord();
      rec.setValue("name", entry.getKey());
      rec.setValue("shown", entry.getValue());
    }
    filterContext.setVariable("additionalFields", Server.getCallerController(), val);
  }
  
  public EventFiltersContext getFiltersContext(String username)
  {
    return (EventFiltersContext)Server.getContextManager().get(ContextUtils.eventFiltersContextName(username), Server.getCallerController());
  }
  
}
