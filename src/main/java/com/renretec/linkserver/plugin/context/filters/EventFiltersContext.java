/*
 * Defines each user's container of event filters and seeds it with predefined filters. The static
 * initializer registers six resource builders with the RepositoryManager, all keyed to the event
 * filters path pattern. When a builder runs for a user, it first asks EventFilterManager to create
 * a filter context, then fills in that context's rules, history settings and visible columns. The
 * container creates EventFilterContext children and offers a create action. It also defines the
 * hidden filterForVariable and filterForEvent actions, which EventFiltersContextPlugin links to
 * variables and events. getDefaultEventCategories supplies the rules table of the all-events
 * filter.
 */
package com.renretec.linkserver.plugin.context.filters;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventFilter;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.HistorySettings;
import com.renretec.aggregate.common.event.PrimaryVisibleFields;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.EventFiltersContextConstants;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventFiltersContext extends EditableChildrenContext implements EventFiltersContextConstants {

  static {
    // The "%" argument stands where EventFiltersContextPlugin's buildImpl passes a concrete user
    // name. The pattern is recomputed before each registration below with the same argument.
    String pattern = ContextUtils.eventFiltersContextPath("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "allevents", Cres.get().getString("efEventFilter"), Cres.get().getString("rcCore"), Lsres.get().getString("efAllEvents"), true) {

      // Builds the all-events filter. create must run first, because every later step works on the
      // EventFilterContext it returns. The rules variable is written with the server's caller
      // controller rather than one derived from the user name, and it receives the seven category
      // rows.
      public void build(String username) throws ContextException {
        EventFilterManager eventFilterManager = EventFilterManager.get();
        EventFilter filter = new EventFilter(getName(), getDescription());
        // Of the six builders here, only this one marks its filter as the default filter.
        filter.setDefaultFilter(true);
        EventFilterContext filterContext = eventFilterManager.create(username, filter);

        // Add default categories
        filterContext.setVariable("rules", Server.getCallerController(), getDefaultEventCategories());

        HistorySettings historySettings = new HistorySettings();
        // Every factor is an int, so the product is int arithmetic: 1000*60*60*24 = 86,400,000 ms.
        // A day factor above 24 would pass Integer.MAX_VALUE (25 days give 2,160,000,000) and wrap
        // negative.
        historySettings.setTimeFrame(1000 * 60 * 60 * 24 * 1); // Default filter stores 1 day history

        eventFilterManager.setHistorySettings(filterContext, historySettings);
      }

    });

    pattern = ContextUtils.eventFiltersContextPath("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "deviceevents", Cres.get().getString("efEventFilter"), Cres.get().getString("rcCore"), Lsres.get().getString("efDataTerminalEvents"), true) {

      // Builds a filter with a single rule for event "*". Its mask is assembled by createName from
      // the segments users, "*", devices, "*".
      public void build(String username) throws ContextException {
        EventFilterManager eventFilterManager = EventFilterManager.get();
        EventFilter filter = new EventFilter(getName(), getDescription());
        EventFilterContext fc = eventFilterManager.create(username, filter);

        String mask = ContextUtils.createName(new String[] { "users", "*", "devices", "*" });
        EventFilterRule rule = new EventFilterRule(getDescription(), mask, "*");
        eventFilterManager.addRule(fc, rule);
      }

    });
    
    pattern = ContextUtils.eventFiltersContextPath("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "alerts", Cres.get().getString("efEventFilter"), Cres.get().getString("rcCore"), Cres.get().getString("alerts"), true) {

      @Override
      public void build(String username) throws ContextException {
        // Builds the alerts filter. It has two INFO-level rules on one alerts mask, for the alert
        // and deactivation events. Acknowledgements is the only primary column switched on, and
        // four extra columns are added.
        EventFilterManager eventFilterManager = EventFilterManager.get();
        EventFilter filter = new EventFilter(getName(), getDescription());
        EventFilterContext fc = eventFilterManager.create(username, filter);

        String mask = ContextUtils.createName(new String[] { "users", "*", "alerts", "*" });
        EventFilterRule rule = new EventFilterRule(getDescription(), mask, "alert");
        rule.setLevel(EventLevel.INFO);
        eventFilterManager.addRule(fc, rule);
        
        // The mask is reused; only the description, taken from a different resource key, and the
        // event name differ from the first rule.
        rule = new EventFilterRule(Cres.get().getString("deactivation"), mask, "deactivation");
        rule.setLevel(EventLevel.INFO);
        eventFilterManager.addRule(fc, rule);
        
        PrimaryVisibleFields pf = new PrimaryVisibleFields();
        pf.setContext(false);
        pf.setEvent(false);
        pf.setData(false);
        pf.setAcknowledgements(true);     
        eventFilterManager.setPrimaryVisibleFields(fc, pf);
        
        // LinkedHashMap keeps the extra columns in insertion order: description, context, message,
        // trigger.
        Map<String, Boolean> fields = new LinkedHashMap<>();
        fields.put("description", true);
        fields.put("context", true);
        fields.put("message", true);
        fields.put("trigger", true);
        eventFilterManager.setAdditionalVisibleFields(fc, fields);
      }

    });
    
    pattern = ContextUtils.eventFiltersContextPath("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "actions", Cres.get().getString("efEventFilter"), Cres.get().getString("rcCore"), Cres.get().getString("actions"), true) {

      @Override
      public void build(String username) throws ContextException {
        // Builds the actions filter from one INFO rule on the action event of the administration
        // context. It switches off the five primary flags it sets, including level, and lists
        // user, mode, context and description as extra columns.
        EventFilterManager eventFilterManager = EventFilterManager.get();
        EventFilter filter = new EventFilter(getName(), getDescription());
        EventFilterContext fc = eventFilterManager.create(username, filter);

        EventFilterRule rule = new EventFilterRule(getDescription(), "administration", "action");
        rule.setLevel(EventLevel.INFO);
        eventFilterManager.addRule(fc, rule);
        
        PrimaryVisibleFields pf = new PrimaryVisibleFields();
        pf.setContext(false);
        pf.setEvent(false);
        pf.setLevel(false);
        pf.setData(false);
        pf.setAcknowledgements(false);
        eventFilterManager.setPrimaryVisibleFields(fc, pf);
        
        Map<String, Boolean> fields = new LinkedHashMap<>();
        fields.put("user", true);
        fields.put("mode", true);
        fields.put("context", true);
        fields.put("description", true);
        eventFilterManager.setAdditionalVisibleFields(fc, fields);
       
      }

    });
    
    pattern = ContextUtils.eventFiltersContextPath("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "logevents", Cres.get().getString("efEventFilter"), Cres.get().getString("rcCore"), Lsres.get().getString("efServerLog"), true) {

      @Override
      public void build(String username) throws ContextException {
        // Same shape as the actions filter, but for the log event. setLevel is not called here, so
        // the level flag keeps whatever PrimaryVisibleFields starts with.
        EventFilterManager eventFilterManager = EventFilterManager.get();
        EventFilter filter = new EventFilter(getName(), getDescription());
        EventFilterContext fc = eventFilterManager.create(username, filter);

        EventFilterRule rule = new EventFilterRule(getDescription(), "administration", "log");
        rule.setLevel(EventLevel.INFO);
        eventFilterManager.addRule(fc, rule);
       
        PrimaryVisibleFields pf = new PrimaryVisibleFields();
        pf.setContext(false);
        pf.setEvent(false);
        pf.setData(false);
        pf.setAcknowledgements(false);
        eventFilterManager.setPrimaryVisibleFields(fc, pf);
        
        Map<String, Boolean> fields = new LinkedHashMap<>();
        fields.put("category", true);
        fields.put("message", true);
        fields.put("thread", true);
        eventFilterManager.setAdditionalVisibleFields(fc, fields);
      }

    });

    pattern = ContextUtils.eventFiltersContextPath("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "expressionTracing", Cres.get().getString("efEventFilter"), Cres.get().getString("rcCore"), Lsres.get().getString("efExpressionTracing"), true) {

      @Override
      public void build(String username) throws ContextException {
        // Builds the expression tracing filter for the trace event of the administration context.
        // Its rule level is NONE rather than INFO, and its extra columns are value and message.
        EventFilterManager eventFilterManager = EventFilterManager.get();
        EventFilter filter = new EventFilter(getName(), getDescription());
        EventFilterContext fc = eventFilterManager.create(username, filter);

        EventFilterRule rule = new EventFilterRule(getDescription(), "administration", "trace");
        rule.setLevel(EventLevel.NONE);
        eventFilterManager.addRule(fc, rule);
       
        PrimaryVisibleFields pf = new PrimaryVisibleFields();
        pf.setContext(false);
        pf.setEvent(false);
        pf.setLevel(false);
        pf.setData(false);
        pf.setAcknowledgements(false);
        eventFilterManager.setPrimaryVisibleFields(fc, pf);
        
        Map<String, Boolean> fields = new LinkedHashMap<>();
        fields.put("value", true);
        fields.put("message", true);
        eventFilterManager.setAdditionalVisibleFields(fc, fields);
       
      }

    });
 
  }

  /**
   * "filters" must match the literal that EventFiltersContextPlugin uses when it removes this
   * container from a user. EventFilterContext is the child class handed to the superclass together
   * with EventFilter.FORMAT.
   */
  public EventFiltersContext() {
    super("filters", Cres.get().getString("efEventFilter"), EventFilterContext.class, EventFilter.FORMAT);
  }

  @Override
  public void setupMyself() throws ContextException {
    super.setupMyself();

    setDescription(Lsres.get().getString("efEventFilters"));
    addCreateAction(true, Lsres.get().getString("efCreateFilter"), "ls_event_filters_properties");

    // Both definitions are hidden and limited to manager permissions. Their names are the ones
    // EventFiltersContextPlugin registers as variable and event actions, and they bind to
    // FilterForVariableAction and FilterForEventAction.
    ServerActionDefinition ffv = new ServerActionDefinition("filterForVariable", FilterForVariableAction.class);
    ffv.setHidden(true);
    ffv.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(ffv);

    ServerActionDefinition ffe = new ServerActionDefinition("filterForEvent", FilterForEventAction.class);
    ffe.setHidden(true);
    ffe.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(ffe);
    
    allowGrouping(Lsres.get().getString("efEventFilterGroups"));
    setIconId("st_eventfilters");
    
    addHelpAction("ls_event_filters");
  }

  /**
   * readOnly and type are ignored; every child is an EventFilterContext built from the name alone.
   */
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) {
    return new EventFilterContext(cname);
  }
  
  /**
   * Returns seven rows in EventFilterRule.FORMAT for the all-events filter. Each row appends three
   * strings, in the argument order used with the EventFilterRule constructor above: a localized
   * title, a context mask and the event name "*".
   */
  private static DataTable getDefaultEventCategories() throws ContextException {
    DataTable cats = new DataTable(EventFilterRule.FORMAT);

    cats.addRecord().addString(Lsres.get().getString("efAdministrationEvents")).addString("administration").addString("*");

    cats.addRecord().addString(Lsres.get().getString("efUsersEvents")).addString("users").addString("*");

    // From here the masks go deeper. First comes users plus one wildcard level, then users, any
    // user, and a devices, alerts, trackers or jobs segment with its own wildcard.
    String mask = ContextUtils.createName(new String[] { "users", "*" });
    cats.addRecord().addString(Lsres.get().getString("efUserEvents")).addString(mask).addString("*");

    mask = ContextUtils.createName(new String[] { "users", "*", "devices", "*" });
    cats.addRecord().addString(Lsres.get().getString("efDataTerminalEvents")).addString(mask).addString("*");

    mask = ContextUtils.createName(new String[] { "users", "*", "alerts", "*" });
    cats.addRecord().addString(Lsres.get().getString("efAlertEvents")).addString(mask).addString("*");

    mask = ContextUtils.createName(new String[] { "users", "*", "trackers", "*" });
    cats.addRecord().addString(Lsres.get().getString("efTrackerEvents")).addString(mask).addString("*");

    mask = ContextUtils.createName(new String[] { "users", "*", "jobs", "*" });
    cats.addRecord().addString(Lsres.get().getString("efSchedulerEvents")).addString(mask).addString("*");
    
    return cats;
  }

}
