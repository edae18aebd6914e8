/*
 * Throttles a session's page renders to one per SEQUENCE_DELAY milliseconds. render flags a
 * pending render and, unless the last render was within the delay, renders at once. Otherwise it
 * only counts the call. A timer checking every SEQUENCE_DELAY ms serves the pending flag once the
 * delay has passed.
 */
package com.renretec.web.controller;

import com.renretec.web.SessionContext;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class RenderingLoadFilter {

  public static int SEQUENCE_DELAY = 500;

  SessionContext sessionContext;
  private Timer timer;
  private RenderTask renderTask = new RenderTask();
  
  boolean needsRender;
  private long lastTime = System.currentTimeMillis();
  
  private int renderCallCounter = 0;
  private int counterMaxValue = 0;

  public RenderingLoadFilter(SessionContext sessionContext) {
    if (sessionContext == null) {
      throw new NullPointerException();
    }

    this.sessionContext = sessionContext;
    this.timer = new Timer("RenderingLoadFilter");

    timer.schedule(renderTask, SEQUENCE_DELAY, SEQUENCE_DELAY);
  }

  public void render() {
    synchronized (this) {
      long diff = System.currentTimeMillis() - lastTime;
      
      this.needsRender = true;
      
      // With a 500 ms delay, a call 200 ms after the last render returns here and leaves the flag
      // for a timer tick; a call 600 ms after falls through to run the task now.
      if (diff <= SEQUENCE_DELAY) {
        renderCallCounter++;
        
        if(counterMaxValue < renderCallCounter) {
          counterMaxValue = renderCallCounter;
          Logger.getLogger("ag.web").debug("Render max calls: " + counterMaxValue);
        }
        return;
      }
    }
    // Outside this lock, as from the timer: the render waits for the session's view lock, which
    // a thread calling render may hold
    renderTask.run();
  }

  public void stop() {
    timer.cancel();
  }

  
  class RenderTask extends TimerTask {

    @Override
    public void run() {
      synchronized (RenderingLoadFilter.this) {
        // The delay is checked again because a direct call and a timer tick can both reach this
        // point.
        if (!needsRender || System.currentTimeMillis() - lastTime < SEQUENCE_DELAY) {
          return;
        }

        // Without a session initializer bean the flag stays set, so a later tick tries again.
        if (sessionContext.getSessionInitializerBean() == null) {
          return;
        }

        needsRender = false;
        lastTime = System.currentTimeMillis();
      }

      sessionContext.getSessionInitializerBean().render();
      
      renderCallCounter = 0;
    }

  }
}
