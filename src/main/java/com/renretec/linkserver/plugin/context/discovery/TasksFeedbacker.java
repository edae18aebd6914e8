/*
 * Reports progress on a batch of tasks to a caller controller. Each report is a message followed
 * by a completion percentage. start sets the message and sends the first report, and
 * oneMoreCompleted bumps the completed count and reports again. setTaskCount must be called first
 * for the percentage to reflect a real total.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.linkserver.context.ServerCallerData;

public class TasksFeedbacker
{
  public void setMessage(String aString)
  {
    message = aString;
  }

  public void feedbackCurrentState()
  {
    // nothing to report to without a controller
    if (callerController == null)
    {
      return;
    }
    
    int percents;
    // With no task count set, any completed task reads as 100 and none as 0, which avoids dividing
    // by zero.
    if (0 == tasksCount)
    {
      if (completedTasksCount > 0)
      {
        percents = 100;
      } else
      {
        percents = 0;
      }
    } else
    {
      // Integer division truncates, so 1 of 3 completed gives 33.
      percents = 100 * completedTasksCount / tasksCount;
    }
    
    callerController.sendFeedback(message + " (" + percents + Lres.get().getString("percentsCompleted") + ")");
  }

  public void oneMoreCompleted()
  {
    completedTasksCount += 1;
    feedbackCurrentState();
  }

  public void setTaskCount(int anInteger)
  {
    tasksCount = anInteger;
  }

  public TasksFeedbacker(CallerController<ServerCallerData> aCallerController)
  {
    callerController = aCallerController;
  }

  public void start(String aString)
  {
    setMessage(aString);
    feedbackCurrentState();
  }

  private final CallerController<ServerCallerData> callerController;

  private String message = "";

  private int tasksCount = 0;

  private int completedTasksCount = 0;
}
