/*
 * Watches executor tasks on its own thread and cancels any that outlive a shared time limit. Tasks
 * are queued in start order with the same limit each, so the head always has the nearest deadline.
 * The thread sleeps until that deadline, or until it is notified of an add, a remove or a stop.
 * The queue is guarded by its own lock, while waiting and notifying use the manager's monitor.
 */
package com.renretec.linkserver.plugin.context.discovery;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Future;

/**
 * Used to untie Futures of jobs from executing processes if they take more time
 * than allowed.
 */
final class TaskTimeManager implements Runnable {
  
  private boolean      stop;
  private Thread       thread;
  private Queue<RealTaskToExecute> tasks;
  private long         taskMillisecondsLimit;
  
  TaskTimeManager(long taskMillisecondsLimitLong) {
    taskMillisecondsLimit = taskMillisecondsLimitLong;
    thread = new Thread(this, "Task Time Manager");
    tasks = new LinkedList<RealTaskToExecute>();
  }
  
  public void run() {
    stop = false;
    while (stop == false) {
      stopOldTasks();
      sleep();
    }
  }
  
  private void stopOldTasks() {
    synchronized (tasks) {
      List<TaskToExecute> toRemove = new LinkedList<TaskToExecute>();
      for (TaskToExecute each : tasks) {
        if (each.isTooOld()) {
          each.stop();
          toRemove.add(each);
        }
      }
      for (TaskToExecute each : toRemove) {
        tasks.remove(each);
      }
    }
  }
  
  private void sleep() {
    try {
      synchronized (this) {
        // Peeking and waiting both happen under the monitor that addTask and removeTask notify on,
        // so a notify cannot slip in between them and be lost; with an empty queue the thread
        // waits until notified.
        getNextTask().putToSleep(this);
      }
    }
    catch (InterruptedException ex) {
      DiscoveryPerformer.getLogger().debug(ex);
    }
  }
  
  private TaskToExecute getNextTask() {
    TaskToExecute task = null;
    synchronized (tasks) {
      task = tasks.peek();
    }
    if (task == null) {
      task = new NullTaskToExecute();
    }
    return task;
  }
  
  public void addTask(Future<?> aFuture) {
    synchronized (tasks) {
      tasks.add(new RealTaskToExecute(aFuture, taskMillisecondsLimit));
    }
    synchronized (this) {
      // Wakes the sleeping thread so the sleep length is worked out again with the new head.
      notify();
    }
  }
  
  public void removeTask(Future<?> aFuture) {
    synchronized (tasks) {
      // queued entries wrap the future, so match them through RealTaskToExecute.equals(Future)
      Iterator<RealTaskToExecute> iterator = tasks.iterator();
      while (iterator.hasNext()) {
        if (iterator.next().equals(aFuture)) {
          iterator.remove();
          break;
        }
      }
    }
    synchronized (this) {
      notify();
    }
  }
  
  public void start() {
    thread.start();
  }
  
  public void stop() {
    // run() reads this flag after it wakes from the notify below.
    stop = true;
    synchronized (this) {
      notify();
    }
  }
  
}
