/*
 * Singleton helper through which server code manages a user's event filters with the server caller
 * controller. It can check whether a filter exists by path, create one through the user's filters
 * context and return the new child, and delete one by name. It also writes a filter's rules,
 * primary fields, history settings and additional visible fields from beans or a map. Each setter
 * replaces the whole variable; addRule instead appends one record.
 */
package com.renretec.linkserver.plugin.context.filters;

import com.renretec.aggregate.common.Cres;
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
     * Created eagerly when the class loads; get always returns this one instance.
     */
    private static EventFilterManager INSTANCE = new EventFilterManager();
    
    private EventFilterManager()
    {
    }
    
    public static EventFilterManager get()
    {
        return INSTANCE;
    }
    
    /**
     * True when a context resolves at the user's filter path for the server caller.
     */
    public boolean exists(String user, String filter)
    {
        return Server.getContextManager().get(ContextUtils.eventFilterContextPath(user, filter), Server.getCallerController()) != null;
    }
    
    /**
     * Calls the filters context's create function with the filter converted to a one-record table,
     * then returns the child looked up by the filter's name. Throws when the user has no filters
     * context.
     */
    public EventFilterContext create(String username, EventFilter filter) throws ContextException
    {
        EventFiltersContext filtersContext = getFiltersContext(username);
        if (filtersContext == null)
        {
            throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.eventFiltersContextPath(username));
        }
        filtersContext.callFunction("create", Server.getCallerController(),
            DataTableConversion.beanToTable(filter, EventFilter.FORMAT, true));
        return (EventFilterContext) filtersContext.getChild(filter.getName(), Server.getCallerController());
    }
    
    /**
     * Unlike create, this does not check for a missing filters context before calling delete.
     */
    public void delete(String username, String filter) throws ContextException
    {
        EventFiltersContext con = getFiltersContext(username);
        con.callFunction("delete", Server.getCallerController(), filter);
    }
    
    public void addRule(EventFilterContext filterContext, EventFilterRule rule) throws DataTableException, ContextException
    {
        filterContext.addVariableRecord("rules", Server.getCallerController(),
            DataTableConversion.beanToRecord(rule, EventFilterRule.FORMAT, true, false));
    }
    
    public void setPrimaryVisibleFields(EventFilterContext filterContext, PrimaryVisibleFields fields)
        throws DataTableException, ContextException
    {
        filterContext.setVariable("shownFields", Server.getCallerController(),
            DataTableConversion.beanToTable(fields, PrimaryVisibleFields.FORMAT, true));
    }
    
    public void setHistorySettings(EventFilterContext filterContext, HistorySettings settings)
        throws DataTableException, ContextException
    {
        filterContext.setVariable("historySettings", Server.getCallerController(),
            DataTableConversion.beanToTable(settings, HistorySettings.FORMAT, true));
    }
    
    /**
     * Sets only name and shown, in map iteration order; description and edescs stay empty.
     * getVadditionalFields later reads just the shown flag per name, so map entries for fields the
     * rules do not match have no effect there.
     */
    public void setAdditionalVisibleFields(EventFilterContext filterContext, Map<String, Boolean> fields)
        throws DataTableException, ContextException
    {
        DataTable val = new DataTable(EventFilterContext.VFT_ADDITIONAL_FIELDS);
        for (Map.Entry<String, Boolean> entry : fields.entrySet())
        {
            DataRecord rec = val.addRecord();
            rec.setValue("name", entry.getKey());
            rec.setValue("shown", entry.getValue());
        }
        filterContext.setVariable("additionalFields", Server.getCallerController(), val);
    }
    
    /**
     * Returns null when nothing exists at the user's filters path.
     */
    public EventFiltersContext getFiltersContext(String username)
    {
        return (EventFiltersContext) Server.getContextManager().get(ContextUtils.eventFiltersContextPath(username),
            Server.getCallerController());
    }
}
