/*
 * Shows an event log widget as an EventLog inside a BorderLayout panel. buildEventLog picks filter
 * or event-list mode and which sections to show, applies the widget's filter parameters and
 * preferred action to each section that exists, and then starts the log. Any property change shuts
 * down the current log and puts a newly built one in its place.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.widget.component.WEventLog;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WEventLogContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.component.eventlog.EventLog;
import com.renretec.aggregate.component.eventlog.EventLogSection;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class EventLogSwingRenderer extends DefaultSwingComponentRenderer<WEventLog, WEventLogContext, JPanel, SwingRendererSupport>
{

  private EventLog log;

  public EventLogSwingRenderer(WEventLogContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super((WAbstractContext) componentContext, engine);
  }

  /**
   * Every property change, whatever the property, shuts down the previous log and builds a new one
   * from the current widget settings.
   */
  @Override
  public void componentPropertyChanged(String property)
  {
    if (log != null)
    {
      log.shutdown();
    }
    getRender().removeAll();
    log = buildEventLog(getEngine().getConnector(), getComponent());
    getRender().add(log, BorderLayout.CENTER);

    super.componentPropertyChanged(property);
  }

  @Override
  public JPanel createRender()
  {
    JPanel panel = new JPanel(new BorderLayout());

    log = buildEventLog(getEngine().getConnector(), getComponent());

    panel.add(log, BorderLayout.CENTER);

    return panel;
  }

  public static EventLog buildEventLog(RemoteConnector connector, WEventLog log)
  {
    // SECTIONS_BOTH turns on both the realtime and history sections, and each single value turns
    // on only its own.
    boolean showRealtime = log.getSections() == WEventLog.SECTIONS_REALTIME || log.getSections() == WEventLog.SECTIONS_BOTH;
    boolean showHistory = log.getSections() == WEventLog.SECTIONS_HISTORY || log.getSections() == WEventLog.SECTIONS_BOTH;

    EventLog el = null;

    // Filter mode uses an event filter, other modes use an explicit event list
    if (log.getMode() == WEventLog.MODE_FILTER)
    {
      el = new EventLog(connector, log.getFilter(), showRealtime, showHistory, log.isShowContexts(), log.isShowNames(), log.isShowLevels(), log.isShowData(), log.isShowAcknowledgements(), log.isShowEnrichments(), null);
    }
    else
    {
      el = new EventLog(connector, log.getEvents(), showRealtime, showHistory, log.isShowContexts(), log.isShowNames(), log.isShowLevels(), log.isShowData(), log.isShowAcknowledgements(), log.isShowEnrichments(), null);
    }

    // A section may be null when it is not shown, so only sections that are present get
    // configured.
    EventLogSection realtime = el.getRealtime();

    if (realtime != null)
    {
      configureSection(log, realtime);
    }

    EventLogSection history = el.getHistory();

    if (history != null)
    {
      configureSection(log, history);
    }

    // Starts the log only after its sections are configured, so the parameters and preferred
    // action are in place from the first load. The preload flag is passed through.
    el.start(log.isPreloadHistory());

    return el;
  }

  /**
   * Turns off the parameters dialog, so the section uses the parameters taken from the widget.
   */
  private static void configureSection(WEventLog log, EventLogSection section)
  {
    section.getModel().setAllowParametersDialog(false);
    section.getModel().setParameters(log.getFilterParameters());
    section.getModel().setPreferredAction(log.getPreferredAction());
  }
}
