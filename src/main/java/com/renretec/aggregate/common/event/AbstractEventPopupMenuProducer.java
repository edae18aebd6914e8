/*
 * Collects an EventInfo for each selected row through getEventInfo, skipping rows that yield null,
 * and fills the menu by calling the abstract item creators in a fixed order. For exactly one event
 * it adds the show-data item, the acknowledgements item when the event has any, its related items
 * and, when its context was resolved, the context items. For any non-empty selection it then adds
 * the acknowledge and delete items over all the events.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.context.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the context menu of an event log for the selected rows: items for one event (its data,
 * acknowledgements, related items and those of its context) and items for all of them
 * (acknowledge, delete). The menu kind is the type parameter.
 */
public abstract class AbstractEventPopupMenuProducer<T>
{
  public abstract EventInfo getEventInfo(int row);
  
  protected abstract void createAcknowledgeItem(List<EventInfo> events, T menu);
  
  protected abstract void createDeleteItem(List<EventInfo> events, T menu);
  
  protected abstract void createShowEventDataItem(EventInfo eventInfo, T menu);
  
  protected abstract void createViewAcknowledgementsDataItem(EventInfo eventInfo, T menu);
  
  protected abstract void createEventRelatedItems(EventInfo eventInfo, T menu);
  
  protected abstract void createContextRelatedItems(Context remoteContext, T menu);
  
  public void generateMenuItems(AbstractEventLogModel model, int[] rows, T menu)
  {
    List<EventInfo> events = new ArrayList<EventInfo>();
    
    for (int row : rows)
    {
      EventInfo ei = getEventInfo(row);
      if (ei != null)
      {
        events.add(ei);
      }
    }
    
    // With no event the menu is left untouched; for example, rows {3, 7} that both yield null add
    // nothing.
    if (events.isEmpty())
    {
      return;
    }
    
    if (events.size() == 1)
    {
      EventInfo ei = events.get(0);
      
      createShowEventDataItem(ei, menu);
      
      if (!ei.getEvent().getAcknowledgements().isEmpty())
      {
        createViewAcknowledgementsDataItem(ei, menu);
      }
      
      createEventRelatedItems(ei, menu);
      
      if (ei.getContext() != null)
      {
        createContextRelatedItems(ei.getContext(), menu);
      }
    }
    
    // The bulk items come last, so with a single event they follow that event's own items.
    createAcknowledgeItem(events, menu);
    createDeleteItem(events, menu);
  }
}
