/*
 * Toolbar action that switches the history table back to the filter currently chosen in a filter
 * combo box. The model, combo and table are fixed when the action is built. Each click looks up
 * the filter element by the combo's text, then hands the element, table and model to
 * EventLogUIProducer inside an operation bound to the clicking session.
 */
package com.renretec.linkserver.web.eventlog;

import com.renretec.aggregate.common.Cres;
import com.renretec.web.SessionContext;
import com.renretec.web.ViewLockedRunnable;
import com.renretec.web.action.Utilities;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.model.Editor;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.model.WebDataTableEditor;
import com.renretec.web.resource.ResourceManager;

class ReactivateFilterAction extends GenericToolbarAction
{
  private final EventLogModel eventLogModel;
  private final Editor filterSelectionCombo;
  private final WebDataTableEditor table;

  /**
   * The session context is only checked for null and is not kept; each click takes its session
   * from the event instead.
   */
  public ReactivateFilterAction(EventLogModel eventLogModel, Editor filterSelectionCombo, SessionContext sessionContext, WebDataTableEditor historyTable)
  {
    table = historyTable;
    if (eventLogModel == null)
    {
      throw new NullPointerException();
    }
    if (filterSelectionCombo == null)
    {
      throw new NullPointerException();
    }
    if (sessionContext == null)
    {
      throw new NullPointerException();
    }
    this.eventLogModel = eventLogModel;
    this.filterSelectionCombo = filterSelectionCombo;
  }

  @Override
  public void actionPerformed(WebActionEvent e)
  {
    // The lookup and switch are wrapped in a ViewLockedRunnable for the event's session and run
    // through Utilities.executeOperation, not called directly.
    ViewLockedRunnable operation = new ViewLockedRunnable(e.getSessionContext())
    {
      @Override
      public void execute()
      {
        // The combo's cell editor data is cast to String and used as the filter's description to
        // find the matching FilterListElement in the model.
        FilterListElement fle = eventLogModel.getFilterByStringDescription((String) filterSelectionCombo.getCellEditor().getData());
        EventLogUIProducer.switchEventLogFilter(fle, table, eventLogModel);
      }
    };
    Utilities.executeOperation(e.getSessionContext(), operation);
  }

  @Override
  public String getDescription()
  {
    // Title and description read the same resource key, so tooltip and label match.
    return Cres.get().getString("elReactivateFilter");
  }

  @Override
  public String getIcon()
  {
    return ResourceManager.getIconPath("el_reactivate");
  }

  @Override
  public String getTitle()
  {
    return Cres.get().getString("elReactivateFilter");
  }

  @Override
  public boolean isEnabled()
  {
    return true;
  }

  @Override
  public boolean isImmediate()
  {
    return true;
  }
}
