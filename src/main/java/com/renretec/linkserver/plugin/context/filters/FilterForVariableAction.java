/*
 * Creates a history filter for the change events of one variable and opens its configuration.
 * processVariable names the filter after the variable and adds a NONE-level rule for the context's
 * change event, with an expression that selects that variable. It then switches off the history
 * time limit and shows value and data as extra columns before redirecting to configure.
 */
package com.renretec.linkserver.plugin.context.filters;

import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.event.EventFilter;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.event.HistorySettings;
import com.renretec.aggregate.common.event.PrimaryVisibleFields;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.VariableRelatedAction;

import java.util.Map;

import org.apache.commons.collections.map.HashedMap;

public class FilterForVariableAction extends VariableRelatedAction {

  protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field, ServerActionInput parameters) throws ContextException {
    EventFilterManager eventFilterManager = EventFilterManager.get();
    // The variable name goes through makeName with limit 48, then through generateChildName of the
    // caller's filters container.
    String name = eventFilterManager.getFiltersContext(getCallerController().getUsername()).generateChildName(StringUtils.makeName(vd.getName(), 48));
    String description = StringUtils.makeName(vd.toString()+" "+Lsres.get().getString("efUpdateHistory"), 100);
    EventFilter filter = new EventFilter(name, description);
    
    EventFilterContext filterContext = eventFilterManager.create(getCallerController().getUsername(), filter);
    
    // The change event on the context's own path is narrowed to one variable by the expression set
    // next.
    EventFilterRule rule = new EventFilterRule(vd.toString(), con.getPath(), "change");
    rule.setLevel(EventLevel.NONE);
    
    // For a variable named status the expression reads {variable} == 'status'; the name is placed
    // between single quotes as is.
    rule.setExpression("{variable} == '"+vd.getName()+"'");

    eventFilterManager.addRule(filterContext, rule);
    
    HistorySettings historySettings = new HistorySettings();
    // The all-events filter sets a one-day time frame; this filter instead switches the time frame
    // limit off.
    historySettings.setLimitTimeFrame(false);
    
    eventFilterManager.setHistorySettings(filterContext, historySettings);
    
    // All five primary flags are switched off, so only the extra columns set below are listed for
    // this filter.
    PrimaryVisibleFields pvf = new PrimaryVisibleFields();
    pvf.setContext(false);
    pvf.setEvent(false);
    pvf.setLevel(false);
    pvf.setData(false);
    pvf.setAcknowledgements(false);
    eventFilterManager.setPrimaryVisibleFields(filterContext, pvf);
    
    Map<String, Boolean> avf = new HashedMap();
    avf.put("value", true);
    avf.put("data", true);
    eventFilterManager.setAdditionalVisibleFields(filterContext, avf);
    
    redirect(filterContext, "configure", parameters);
  }

}
