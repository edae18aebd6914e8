/*
 * Toolbar action that reloads the event history by asking the model to run its load-and-rebuild
 * task. Title, description and icon are set once in the constructor.
 */
package com.renretec.linkserver.web.eventlog;

import com.renretec.aggregate.common.Cres;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.resource.ResourceManager;

class ReloadEventHistoryAction extends GenericToolbarAction
{
  private final EventLogModel eventLogModel;

  public ReloadEventHistoryAction(EventLogModel eventLogModel)
  {
    if (eventLogModel == null)
    {
      throw new NullPointerException();
    }
    this.eventLogModel = eventLogModel;
    // One resource string serves as both title and description.
    String title = Cres.get().getString("elReloadHistory");
    setTitle(title);
    setDescription(title);
    setIcon(ResourceManager.getIconPath("el_refresh"));
  }

  @Override
  public void actionPerformed(WebActionEvent e)
  {
    eventLogModel.runLoadRebuildTask(true);
  }

  @Override
  public boolean isImmediate()
  {
    return true;
  }
}
