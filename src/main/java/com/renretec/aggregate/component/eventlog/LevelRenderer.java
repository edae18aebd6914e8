/*
 * Chooses the icon for an event's level cell by appending the event's level to a fixed image name
 * and loading that icon through ResourceManager.
 */
package com.renretec.aggregate.component.eventlog;

import com.renretec.aggregate.common.event.EventInfo;
import com.renretec.aggregate.common.resource.ResourceManager;

import javax.swing.Icon;

public class LevelRenderer extends TextAndIconRenderer
{
  
  @Override
  public Icon getIcon(EventInfo ei)
  {
    return ResourceManager.getImageIcon("el_level_" + ei.getEvent().getLevel());
  }
  
}
