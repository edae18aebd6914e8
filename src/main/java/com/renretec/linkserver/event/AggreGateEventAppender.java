/*
 * Log4j appender that does not write log events itself but passes each accepted one to the
 * server's log events manager. The no-argument constructor sets up an INFO threshold filter and a
 * default pattern layout, and then starts the appender.
 */
package com.renretec.linkserver.event;

import com.renretec.linkserver.Server;

import java.io.Serializable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.filter.ThresholdFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class AggreGateEventAppender extends AbstractAppender {


  private static final String NAME = "AggreGateEventAppender";

  public AggreGateEventAppender() {
    this(NAME, ThresholdFilter.createFilter(Level.INFO, null, null),
        PatternLayout.createDefaultLayout());
    start();
  }

  protected AggreGateEventAppender(String name, Filter filter, Layout<? extends Serializable> layout) {
    super(name, filter, layout);
  }

  @Override
  public void append(LogEvent event) {
    LogEventsManager lem = Server.getLogEventsManager();
    if (lem != null) {
      // Events are dropped while no manager exists. toImmutable gives a snapshot that the manager
      // can read later on its own thread.
      lem.postEvent(event.toImmutable());
    }
  }
  
}
