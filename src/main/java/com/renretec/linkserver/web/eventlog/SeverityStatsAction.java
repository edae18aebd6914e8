/*
 * Toolbar action that shows severity statistics for the model's current event list in a modal
 * table dialog. Each click computes the statistics DataTable from the events, builds its editor
 * through DataTableUIProducer, and shows it with a toolbar holding only an OK button that closes
 * the window.
 */
package com.renretec.linkserver.web.eventlog;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.web.DataTableUIProducer;
import com.renretec.web.SessionContext;
import com.renretec.web.action.OkWindowClose;
import com.renretec.web.action.Utilities;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.model.Toolbar;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.model.WebDataTableEditor;
import com.renretec.web.resource.ResourceManager;

class SeverityStatsAction extends GenericToolbarAction
{
  private final EventLogModel eventLogModel;

  public SeverityStatsAction(EventLogModel eventLogModel)
  {
    this.eventLogModel = eventLogModel;
    String title = Cres.get().getString("elViewSeverityStatistics");
    setTitle(title);
    setDescription(title);
    setIcon(ResourceManager.getIconPath("el_severity_stats"));
  }

  @Override
  public void actionPerformed(WebActionEvent e)
  {
    SessionContext sessionContext = e.getSessionContext();

    // Statistics are computed from the event list as it stands at the click, so a later change
    // needs another click.
    DataTable sStats = eventLogModel.getSeverityStatistics(eventLogModel.getEventList());
    DataTableUIProducer datatableUI = new DataTableUIProducer(sStats, Cres.get().getString("elEventSeverityStatistics"), true, sessionContext, null, null);
    datatableUI.setShowReportButton(false);
    // Rows take their colour from the table's "color" field; the report button is hidden.
    datatableUI.setColoringField("color");
    WebDataTableEditor datatableEditor = datatableUI.execute();

    Toolbar dialogButtons = new Toolbar(sessionContext);
    dialogButtons.addAction(new OkWindowClose());
    // The final true is passed through to showDTEDialog along with the editor and the OK toolbar.
    Utilities.showDTEDialog(sessionContext, datatableEditor, dialogButtons, true);
  }

  @Override
  public boolean isImmediate()
  {
    return true;
  }
}
