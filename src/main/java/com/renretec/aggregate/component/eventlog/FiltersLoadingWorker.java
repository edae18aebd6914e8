/*
 * Gathers every event-filter context matching a wildcard mask and subscribes the given sections to
 * changes in those filters. This runs off the Swing thread. Each section is told that loading has
 * started before the scan. The scan builds one FilterListElement per filter context and attaches
 * listeners for additions, removals and updates. The collected list is then handed to all sections
 * on the event dispatch thread through invokeLater, where each section gets the stop signal
 * followed by the new list. FilterUpdateListener keeps an element's description in step with its
 * context and re-activates that filter when it is the one selected in its section.
 */
package com.renretec.aggregate.component.eventlog;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.linkserver.web.eventlog.FilterListElement;

import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

class FiltersLoadingWorker implements Runnable
{
  private final EventLog eventLog;
  private final EventLogSection[] sections;
  
  public FiltersLoadingWorker(EventLog eventLog, EventLogSection... sections)
  {
    this.eventLog = eventLog;
    this.sections = sections;
  }
  
  @Override
  public void run()
  {
    Logger.getLogger("ag.event_log").debug("Loading event filters");
    
    // Filled only on this worker's thread and read by done() only after invokeLater hands it over,
    // so the list is never touched by two threads at once.
    final List<FilterListElement> elements = new LinkedList<FilterListElement>();
    
    for (int i = 0; i < sections.length; i++)
    {
      EventLogSection section = sections[i];
      
      // Filters loading started
      section.fireGlobalStateEvent(EventLogSection.EVENT_START_WORKING);
    }
    
    List<Context> filtersContexts = ContextUtils.expandMaskToContexts(ContextUtils.eventFiltersContextName("*"), eventLog.getContextManager(), eventLog.getCallerController());
    
    // The users context can be absent; listeners on it are added only when it exists, so filter
    // containers added or removed under it reach the log's shared listener.
    Context usersContext = eventLog.getContextManager().get("users");
    
    if (usersContext != null)
    {
      usersContext.addEventListener("childAdded", eventLog.getFiltersChangeListener(), true);
      usersContext.addEventListener("childRemoved", eventLog.getFiltersChangeListener(), true);
    }
    
    for (Context filtersContext : filtersContexts)
    {
      for (Context filterContext : (java.util.List<Context>) filtersContext.getChildren())
      {
        // The label joins the filter context's own text and its parent's text with " - ", so
        // equally named filters under different parents stay distinguishable.
        FilterListElement fle = new FilterListElement(filterContext.getPath(), filterContext.toString() + " - " + filtersContext.getParent().toString());
        elements.add(fle);
        for (int i = 0; i < sections.length; i++)
        {
          // A separate listener is created per section, so an update re-activates the filter in
          // every section where it is selected.
          filterContext.addEventListener("updated", new FilterUpdateListener(fle, sections[i]), true);
        }
      }
      
      // Added once per filter container, not per filter, so each section learns of later additions
      // or removals in that container.
      for (int i = 0; i < sections.length; i++)
      {
        filtersContext.addEventListener("childAdded", sections[i].getFilterAddedListener(), true);
        filtersContext.addEventListener("childRemoved", sections[i].getFilterRemovedListener(), true);
      }
    }
    
    // done() touches Swing components, so it runs on the event dispatch thread after the whole
    // scan has finished.
    SwingUtilities.invokeLater(new Runnable()
    {
      
      @Override
      public void run()
      {
        FiltersLoadingWorker.this.done(elements);
      }
    });
  }
  
  private void done(List<FilterListElement> elements)
  {
    try
    { 
      for (int i = 0; i < sections.length; i++)
      {
        EventLogSection section = sections[i];
        
        // Filters loading finished
        section.fireGlobalStateEvent(EventLogSection.EVENT_STOP_WORKING);
        
        section.updateFiltersList(elements);
      }
    } catch (Exception ex)
    {
      throw new IllegalStateException(ex);
    }
  }
  
  private class FilterUpdateListener extends DefaultContextEventListener
  {
    private final EventLogSection section;
    private final FilterListElement fle;
    
    public FilterUpdateListener(FilterListElement fle, EventLogSection section)
    {
      this.fle = fle;
      this.section = section;
    }
    
    public void handle(Event ev)
    {
      // Only an update of the childInfo variable carries a new description; other updates skip the
      // rename but still reach the re-activation check below.
      if (ev.getData().rec().getString("variable").equals("childInfo"))
      {
        String newDescription = ev.getData().rec().getDataTable("value").rec().getString("description");
        fle.setDescription(newDescription);
      }
      
      // Re-activates the filter whenever it is the section's selected one, whatever variable
      // changed, so the view reflects the edited filter.
      if (section.getSelectedFilter().equals(fle))
      {
        section.activateFilter(fle.getContext(), true);
      }
    }
  }
  
}
