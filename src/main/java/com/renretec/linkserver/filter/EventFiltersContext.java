/*
 * Registers four default event filters with the repository manager and acts as the container of
 * editable event filter children. Each default is a builder keyed by a filter name and the pattern
 * from eventFiltersContextName("%"). Its build method passes its argument to
 * EventFilterManager.create, the same slot the actions fill with the caller's username, then sets
 * the filter's rules and visible columns. The container makes an EventFilterContext for every
 * child. On setup it adds a create action and two hidden actions that turn a chosen variable or
 * event into a new filter.
 */
package com.renretec.linkserver.filter;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventFilter;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.event.PrimaryVisibleFields;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventFiltersContext extends EditableChildrenContext {

  /**
   * Action names that setupMyself binds to FilterForVariableAction and FilterForEventAction.
   */
  public static final String A_FILTER_FOR_VARIABLE = "filterForVariable";
  public static final String A_FILTER_FOR_EVENT = "filterForEvent";
  
  /**
   * Names of the four default filters, each paired with one builder in the static block below.
   */
  public static final String FILTER_ALL_EVENTS  = "allevents";
  public static final String FILTER_DEVICE_EVENTS = "deviceevents";
  public static final String FILTER_ALERTS = "alerts";
  public static final String FILTER_LOG_EVENTS = "logevents";

  /**
   * Runs once, when the class is loaded, so the defaults are registered before any instance
   * exists. The pattern is recomputed before each builder with the same argument, so all four
   * builders share one value.
   */
  static
  {
	
  	// Default filters
  	
    String pattern = ContextUtils.eventFiltersContextName("%");
    
    // Unlike the other defaults, this builder adds no single rule. It sets the whole "rules"
    // variable to the category table under the server's caller controller, so the filter starts
    // with one rule per category.
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, FILTER_ALL_EVENTS, Cres.get().getString("efEventFilter"), Lsres.get().getString("efAllEvents"))
    {
      @Override
      public void build(String object) throws ContextException
      {
      	EventFilterManager ham = EventFilterManager.get();
      		
      	EventFilter filter = new EventFilter(getName(), getDescription());
        EventFilterContext con = ham.create(object, filter);
        
        con.setVariable("rules", Server.getCallerController(), EventFiltersContext.getDefaultEventCategories());
      }
    });
    
    pattern = ContextUtils.eventFiltersContextName("%");
    
    // Device events use one rule whose mask covers every device of every user and whose event name
    // "*" is a wildcard, so any event from those contexts passes.
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, FILTER_DEVICE_EVENTS, Cres.get().getString("efEventFilter"), Lsres.get().getString("efDataTerminalEvents"))
    {
      @Override
      public void build(String object) throws ContextException
      {
      	EventFilterManager ham = EventFilterManager.get();
      		
      	EventFilter filter = new EventFilter(getName(), getDescription());
        EventFilterContext con = ham.create(object, filter);
        
        String path = ContextUtils.createName(new String[]
          { "users", "*", "devices", "*" });
        
        EventFilterRule rule = new EventFilterRule(getDescription(), path, "*");
        
        ham.addRule(con, rule);
      }
    });
    
    pattern = ContextUtils.eventFiltersContextName("%");
    
    // Alerts keep only events named "alert" from any user's alert contexts, at INFO level.
    // Acknowledgement is the only primary column left on. The extra columns are description,
    // message and trigger in that order, because LinkedHashMap keeps insertion order.
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, FILTER_ALERTS, Cres.get().getString("efEventFilter"), Cres.get().getString("alerts"))
    {
      @SuppressWarnings("unchecked")
      @Override
      public void build(String object) throws ContextException
      {
      	EventFilterManager ham = EventFilterManager.get();
      		
      	EventFilter filter = new EventFilter(getName(), getDescription());
        EventFilterContext con = ham.create(object, filter);
        
        String path = ContextUtils.createName(new String[]
          { "users", "*", "alerts", "*" });
        
        EventFilterRule rule = new EventFilterRule(getDescription(), path, "alert");
        rule.setLevel(EventLevel.INFO);
        
        ham.addRule(con, rule);
        
        PrimaryVisibleFields pf = new PrimaryVisibleFields();
        pf.setContext(false);
        pf.setEvent(false);
        pf.setData(false);
        pf.setAck(true);
        
        ham.setPrimaryVisibleFields(con, pf);
        
        Map<String, Boolean> map = new LinkedHashMap<String, Boolean>();
        map.put("description", true);
        map.put("message", true);
        map.put("trigger", true);
        
        ham.setAdditionalVisibleFields(con, map);
      }
    });
    
    pattern = ContextUtils.eventFiltersContextName("%");
    
    // Server log keeps "log" events from the administration context at INFO level. Every primary
    // flag set here is false, acknowledgement included, and the extra columns are category,
    // message and thread.
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, FILTER_LOG_EVENTS, Cres.get().getString("efEventFilter"), Lsres.get().getString("efServerLog"))
    {
      @SuppressWarnings("unchecked")
      @Override
      public void build(String object) throws ContextException
      {
      	EventFilterManager ham = EventFilterManager.get();
      		
      	EventFilter filter = new EventFilter(getName(), getDescription());
        EventFilterContext con = ham.create(object, filter);
        
        EventFilterRule rule = new EventFilterRule(getDescription(), "administration", "log");
        rule.setLevel(EventLevel.INFO);
        
        ham.addRule(con, rule);
        
        PrimaryVisibleFields pf = new PrimaryVisibleFields();
        pf.setContext(false);
        pf.setEvent(false);
        pf.setData(false);
        pf.setAck(false);
        
        ham.setPrimaryVisibleFields(con, pf);
        
        Map<String, Boolean> map = new LinkedHashMap<String, Boolean>();
        map.put("category", true);
        map.put("message", true);
        map.put("thread", true);
        
        ham.setAdditionalVisibleFields(con, map);
      }
    });
  }
  
  public EventFiltersContext()
  {
    super("filters", Cres.get().getString("efEventFilter"), EventFilterContext.class, EventFilter.FORMAT);
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();

    setDescription(Lsres.get().getString("efEventFilters"));
    
    this.addCreateAction(true, Lsres.get().getString("efCreateFilter"), "ls_event_filters_properties");
    
    // Both filter-building actions are hidden and limited to manager permissions. Each one creates
    // a new filter for the caller from a selected variable or event, then redirects to that
    // filter's configuration.
    ServerActionDefinition ffv = new ServerActionDefinition(A_FILTER_FOR_VARIABLE, FilterForVariableAction.class);
    ffv.setHidden(true);
    ffv.setPermissions(ServerPermissionChecker.getManagerPermissions());
    this.addActionDefinition(ffv);
    
    ServerActionDefinition ffe = new ServerActionDefinition(A_FILTER_FOR_EVENT, FilterForEventAction.class);
    ffe.setHidden(true);
    ffe.setPermissions(ServerPermissionChecker.getManagerPermissions());
    this.addActionDefinition(ffe);
    
    this.setIconId("st_eventfilters");
    addHelpAction("ls_conref_event_filters");
  }
  
  /**
   * Every child is a new EventFilterContext with the given name, whatever standard and parent are.
   */
  @Override
  protected EditableChildContext buildChild(String name, boolean standard, String parent)
  {
    return new EventFilterContext(name);
  }
  
  /**
   * Builds the category table that becomes the initial rules of the all-events filter. It has
   * seven records in EventFilterRule.FORMAT, each holding three strings in order: a localized
   * label, a context mask and the wildcard event "*". The masks cover the administration context,
   * the users context, each user, and then every device, alert, tracker and job of every user.
   */
  private static DataTable getDefaultEventCategories() throws ContextException
  {
    DataTable cats = new DataTable(EventFilterRule.FORMAT);
    
    // The first two masks are plain context names; the rest are built from path segments with
    // ContextUtils.createName, where "*" stands for any name at that level.
    cats.addRecord().addString(Lsres.get().getString("efAdministrationEvents")).addString("administration").addString("*");
    cats.addRecord().addString(Lsres.get().getString("efUsersEvents")).addString("users").addString("*");
    
    String mask = ContextUtils.createName(new String[]
      { "users", "*" });
    cats.addRecord().addString(Lsres.get().getString("efUserEvents")).addString(mask).addString("*");
    
    mask = ContextUtils.createName(new String[]
      { "users", "*", "devices", "*" });
    cats.addRecord().addString(Lsres.get().getString("efDataTerminalEvents")).addString(mask).addString("*");

    mask = ContextUtils.createName(new String[]
      { "users", "*", "alerts", "*" });
    cats.addRecord().addString(Lsres.get().getString("efAlertEvents")).addString(mask).addString("*");

    mask = ContextUtils.createName(new String[]
      { "users", "*", "trackers", "*" });
    cats.addRecord().addString(Lsres.get().getString("efTrackerEvents")).addString(mask).addString("*");

    mask = ContextUtils.createName(new String[]
      { "users", "*", "jobs", "*" });
    cats.addRecord().addString(Lsres.get().getString("efSchedulerEvents")).addString(mask).addString("*");
    
    return cats;
  }
  
}
