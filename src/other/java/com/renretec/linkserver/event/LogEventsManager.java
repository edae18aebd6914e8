/*
 * Background thread that turns queued log4j events into "log" events fired on the administration
 * context. postEvent only enqueues, so logging callers never wait on the context tree. run takes
 * events one at a time, builds a table of logger, level, message, cause chain, thread and
 * location, maps the level, and fires the event. The thread ends when it is interrupted or when
 * the context manager, the administration context or the log event definition is unavailable.
 */
package com.renretec.linkserver.event;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.Log4jLevelHelper;
import com.renretec.linkserver.LinkServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class LogEventsManager extends Thread {
	private final BlockingQueue<LoggingEvent> eventQueue = new LinkedBlockingQueue<LoggingEvent>();

	public LogEventsManager() {
		this.setName("LogEventsManager");
	}

	public void postEvent(LoggingEvent event) {
		// offer on an unbounded LinkedBlockingQueue does not block.
		eventQueue.offer(event);
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			LoggingEvent event = null;
			try {
				event = eventQueue.take();
			} catch (InterruptedException ex) {
				// Restores the interrupt flag so the loop condition sees it and the thread ends.
				Thread.currentThread().interrupt();
				continue;
			}

			try {
				ContextManager cm = LinkServer.getContextManager();

				if (cm == null) {
					return;
				}

				Context ac = cm.get("administration", LinkServer.getCallerController());

				if (ac == null) {
					return;
				}

				EventDefinition ed = ac.getEventDefinition("log");

				if (ed != null) {
					String cause = null;

					if (event.getThrowableInformation() != null) {
						Throwable t = event.getThrowableInformation().getThrowable();

						int i = 0;

						StringBuffer buf = new StringBuffer();

						// Joins the cause chain with ": ". For example, an IOException "x" caused
						// by an EOFException with no message gives "java.io.IOException: x:
						// java.io.EOFException".
						while (t != null) {
							if (i > 0) {
								buf.append(": ");
							}

							buf.append(t.toString());

							t = t.getCause();

							i++;
						}

						cause = buf.toString();
					}
					
					DataTable data = new DataTable(ed.getFormat(), new Object[] { event.getLoggerName(), event.getLevel().toString(), event.getMessage().toString(), cause, event.getThreadName(),
							event.getLocationInformation().fullInfo });

					Integer level = Log4jLevelHelper.getAggreGateLevelByLog4jLevel(event.getLevel().toInt());

					// Log4j levels with no mapping fall back to 5.
					if (level == null) {
						level = 5;
					}

					ac.fireEvent(ed.getName(), level, data);
				} else {
					return;
				}
			} catch (Exception ex) {
				// An error while handling one event is logged at debug level, and the loop goes on
				// to the next event.
				Logger.getLogger("ag.core").debug("Error in log event manager", ex);
			}
		}
	}
}
