/*
 * Shows an AggreGate event log in a BorderLayout panel. On every property change the log is
 * replaced by a newly built and started one. buildEventLog turns the widget's section and mode
 * codes into EventLog constructor arguments.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.widget.WEventLog;
import com.renretec.aggregate.common.widget.context.WEventLogContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.component.eventlog.EventLog;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class EventLogSwingRenderer extends DefaultSwingComponentRenderer<WEventLog, WEventLogContext, JPanel, SwingRendererSupport> {

  public EventLogSwingRenderer(final WEventLogContext componentContext, final AbstractSwingWidgetEngine engine) {

    super(componentContext, engine);
  }

  @Override
  public void componentPropertyChanged(final String property) {

    // Any property change discards the current log and adds a newly built one, started with the
    // same preload-history setting.
    getRender().removeAll();
    EventLog log = buildEventLog(getEngine().getDeviceController(), getComponent());
    log.start(getComponent().isPreloadHistory());
    getRender().add(log, BorderLayout.CENTER);
    super.componentPropertyChanged(property);
  }

  @Override
  public JPanel createRender() {

    JPanel panel = new JPanel(new BorderLayout());

    EventLog log = buildEventLog(getEngine().getDeviceController(), getComponent());
    // The first log is started here; the one built on a property change is started in componentPropertyChanged.
    log.start(getComponent().isPreloadHistory());

    panel.add(log, BorderLayout.CENTER);

    return panel;
  }

  public static EventLog buildEventLog(AggreGateDeviceController deviceController, WEventLog log) {

    // Section codes: 0 shows realtime only, 1 shows history only, 2 shows both, and any other
    // value shows neither.
    boolean showRealtime = (log.getSections() == 0 || log.getSections() == 2);
    boolean showHistory = (log.getSections() == 1 || log.getSections() == 2);

    // Mode 1 builds the log from the widget's filter; any other mode builds it from its event
    // list.
    if (log.getMode() == 1) {
      return new EventLog(deviceController, log.getFilter(), showRealtime, showHistory, log.isShowContextField(), log.isShowEventField(), log.isShowLevelField(), log.isShowDataField(), log.isShowAckField(), null);
    }

    return new EventLog(deviceController, log.getEvents(), showRealtime, showHistory, log.isShowContextField(), log.isShowEventField(), log.isShowLevelField(), log.isShowDataField(), log.isShowAckField(), null);

  }

}
