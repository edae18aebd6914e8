/*
 * Wraps a fixed event reference together with view data that callers fill in later: the
 * descriptions, the resolved context and the row color. Until the descriptions are set, the
 * getters fall back to the event's raw context path and name, so display and toString work before
 * any lookup. EventLogHelper.updateEventDescriptions sets the descriptions and the context, and
 * setHighlightingInfo sets the color.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.data.Event;

import java.awt.Color;

/**
 * An event as an event log shows it: with the descriptions of its context and definition, the
 * context itself when it could be found, and the highlighting color of the row.
 */
public class EventInfo
{
  private final Event event;
  private String contextDescription;
  private String description;
  /**
   * Stays null while the context is unresolved; the popup menu producer then skips the context
   * items.
   */
  private Context context;
  /**
   * Null until a highlighting rule sets it; a matching rule whose color value is not a Color sets
   * it back to null.
   */
  private Color color;
  
  public EventInfo(Event event)
  {
    this.event = event;
  }
  
  public Event getEvent()
  {
    return event;
  }
  
  /**
   * The description of the event's context, or its path while the context was not looked up.
   */
  public String getContextDescription()
  {
    return contextDescription != null ? contextDescription : event.getContext();
  }
  
  public void setContextDescription(String contextDescription)
  {
    this.contextDescription = contextDescription;
  }
  
  /**
   * The description of the event's definition, or its name while the definition was not looked up.
   */
  public String getDescription()
  {
    return description != null ? description : event.getName();
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  public Context getContext()
  {
    return context;
  }
  
  public void setContext(Context context)
  {
    this.context = context;
  }
  
  public Color getColor()
  {
    return color;
  }
  
  public void setColor(Color color)
  {
    this.color = color;
  }
  
  @Override
  public String toString()
  {
    // Goes through the fallback getters, so before any lookup this prints path: name.
    return getContextDescription() + ": " + getDescription();
  }
}
