/*
 * Log4j appender that forwards logging events at INFO or above to the server's log events manager.
 */
package com.renretec.linkserver.event;

import com.renretec.linkserver.LinkServer;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

public class AggreGateEventAppender extends AppenderSkeleton {

  public AggreGateEventAppender() {
    super();

    setThreshold(Level.INFO);
  }

  protected void append(LoggingEvent loggingEvent) {
    LogEventsManager lem = LinkServer.getLogEventsManager();
    // Until the manager exists, events are dropped rather than queued.
    if (lem != null) {
      lem.postEvent(loggingEvent);
    }
  }

  public void close() {
    if (closed) {
      return;
    }

    // Holds no resources, so closing only sets the flag.
    closed = true;
  }

  public boolean requiresLayout() {
    return false;
  }

}
