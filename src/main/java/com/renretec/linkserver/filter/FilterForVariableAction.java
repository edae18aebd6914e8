/*
 * Creates an update-history filter for one variable of a server context, then redirects to its
 * configure action. Its single rule takes "change" events on the server's path at level NONE and
 * keeps only those whose {variable} field equals the variable's name. History has no time-frame
 * limit. Every primary column set here is hidden, and value and data are shown instead.
 */
package com.renretec.linkserver.filter;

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

public class FilterForVariableAction extends VariableRelatedAction
{

  @Override
  protected void processVariable(ServerContext server, VariableDefinition vd, DataRecord row, String field, ServerActionInput settings) throws ContextException
  {
    EventFilterManager ham = EventFilterManager.get();

    String filterName = ham.getFiltersContext(getCallerController().getUsername()).generateChildName(
        StringUtils.makeName(vd.getName(), 48));

    String filterDescription = StringUtils.makeName(vd.toString() + " "
        + Lsres.get().getString("efUpdateHistory"), 100);

    EventFilter filter = new EventFilter(filterName, filterDescription);

    EventFilterContext con = ham.create(getCallerController().getUsername(), filter);

    EventFilterRule rule = new EventFilterRule(vd.toString(), server.getPath(), "change");
    rule.setLevel(EventLevel.NONE);
    // For a variable named status the expression reads {variable} == 'status'.
    rule.setExpression("{variable} == '" + vd.getName() + "'");

    ham.addRule(con, rule);

    HistorySettings histSet = new HistorySettings();
    histSet.setLimitTimeFrame(false);

    ham.setHistorySettings(con, histSet);

    PrimaryVisibleFields pvf = new PrimaryVisibleFields();
    pvf.setContext(false);
    pvf.setEvent(false);
    pvf.setLevel(false);
    // Unlike the default filters, this one hides the level column too.
    pvf.setData(false);
    pvf.setAck(false);

    ham.setPrimaryVisibleFields(con, pvf);

    // Commons HashedMap keeps no insertion order, so the order of these two entries is not fixed,
    // unlike the LinkedHashMap entries of the default filters.
    Map<String, Boolean> avf = new HashedMap();
    avf.put("value", true);
    avf.put("data", true);

    ham.setAdditionalVisibleFields(con, avf);

    redirect(con, "configure", settings);
  }

}
