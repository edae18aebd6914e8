/*
 * Background thread that turns queued Log4j events into 'log' events on the administration
 * context. Producers call postEvent, which only enqueues. run takes events one at a time, builds a
 * data table of logger, level, message, cause chain, thread and source, and fires it with a mapped
 * level. The loop ends on interrupt, or once the context manager, the administration context or
 * the log event definition is missing.
 */
package com.renretec.linkserver.event;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.util.Log4jLevelHelper;
import com.renretec.linkserver.Server;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.core.LogEvent;

public class LogEventsManager extends Thread
{
  private final BlockingQueue<LogEvent> eventQueue = new LinkedBlockingQueue<LogEvent>();

  public LogEventsManager()
  {
    this.setName("LogEventsManager");
  }

  public void postEvent(LogEvent event)
  {
    // The queue has no capacity given, so the logging caller is never blocked here.
    eventQueue.offer(event);
  }


  @Override
  public void run()
  {

    while (!isInterrupted())
    {
      LogEvent event = null;

      try
      {
        event = eventQueue.take();
      } catch (InterruptedException ex)
      {
        // Restoring the interrupt flag lets the loop condition see it and end the thread.
        Thread.currentThread().interrupt();
        continue;
      }

      try
      {
        ContextManager cm = (ContextManager) Server.getContextManager();

        if (cm == null)
        {
          // Returning ends the thread for good, and events posted afterwards stay in the queue.
          return;
        }

        Context ac = cm.get("administration", Server.getCallerController());

        if (ac == null)
        {
          return;
        }

        EventDefinition ed = ac.getEventDefinition("log");
        if (ed != null)
        {
          String cause = null;
          if (event.getThrown() != null)
          {
            // Join the whole cause chain into one string
            Throwable t = event.getThrown();
            int i = 0;
            StringBuffer buf = new StringBuffer();
            // For example, an exception caused by another gives the outer exception's text, then
            // ': ', then the inner one's text.
            while (t != null)
            {
              if (i > 0)
              {
                buf.append(": ");
              }
              buf.append(t.toString());
              t = t.getCause();
              i++;
            }
            cause = buf.toString();
          }
          DataTable data = new SimpleDataTable(ed.getFormat(), event.getLoggerName(), event.getLevel().toString(), event.getMessage().getFormattedMessage(), cause, event.getThreadName(), event.getSource() != null ? event.getSource().toString() : null);
          Integer level = Log4jLevelHelper.getAggreGateLevelByLog4jLevel(event.getLevel().intLevel());
          if (level == null)
          {
            // Log4j levels with no mapping are reported as fatal.
            level = EventLevel.FATAL;
          }
          ac.fireEvent(ed.getName(), level, data);
        } else
        {
          return;
        }
      } catch (Exception ex)
      {
        // Failures are logged at debug level, and the loop goes on with the next event.
        Log.CORE.debug("Error in log event manager", ex);
      }
    }
  }  
}
