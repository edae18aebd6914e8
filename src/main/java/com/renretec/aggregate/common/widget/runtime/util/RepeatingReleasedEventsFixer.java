/*
 * Sits on the toolkit's key events ahead of every component. Each release is consumed and stored
 * under its key code as a ReleasedAction with a one-shot Swing timer. A press of the same key
 * cancels that action, while the timer firing posts a copy of the release, marked as
 * RepostedKeyEvent so that this listener lets it pass.
 */
package com.renretec.aggregate.common.widget.runtime.util;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Timer;

/**
 * On X11 a held key repeats as pairs of released and pressed events, so a key seems to be let go
 * and pressed again many times. This listener holds each key release back for a moment: if the
 * same key is pressed again meanwhile, the release was a repeat and is dropped; otherwise it is
 * posted again.
 */
public class RepeatingReleasedEventsFixer implements AWTEventListener
{
  /**
   * Milliseconds a release is held back; a repeated press must come within this time to cancel it.
   */
  private static final int RELEASE_DELAY = 5;
  
  /**
   * Maps a key code to the release still waiting for it, at most one per key.
   */
  private final Map<Integer, ReleasedAction> pending = new HashMap<Integer, ReleasedAction>();
  
  /**
   * Starts listening, where the toolkit repeats releases (not on Windows or Mac OS).
   */
  public void install()
  {
    String os = System.getProperty("os.name", "").toLowerCase();
    if (os.startsWith("windows") || os.startsWith("mac"))
    {
      return;
    }
    Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.KEY_EVENT_MASK);
  }
  
  public void remove()
  {
    Toolkit.getDefaultToolkit().removeAWTEventListener(this);
  }
  
  public void eventDispatched(AWTEvent event)
  {
    // Reposted releases must pass, or they would be held back again forever.
    if (!(event instanceof KeyEvent) || event instanceof RepostedKeyEvent)
    {
      return;
    }
    
    KeyEvent e = (KeyEvent) event;
    if (e.isConsumed())
    {
      return;
    }
    
    if (e.getID() == KeyEvent.KEY_RELEASED)
    {
      e.consume();
      ReleasedAction action = new ReleasedAction(e);
      // A second release of the same key arrived before the first one fired: the earlier release
      // is sent now so it is not lost.
      ReleasedAction old = pending.put(e.getKeyCode(), action);
      if (old != null)
      {
        old.fire();
      }
      action.start();
    }
    else if (e.getID() == KeyEvent.KEY_PRESSED)
    {
      // Example: holding A gives press, release, press; the second press finds the pending release
      // and cancels it, so components see two presses and no release.
      ReleasedAction action = pending.remove(e.getKeyCode());
      if (action != null)
      {
        action.cancel();
      }
    }
  }
  
  private class ReleasedAction implements ActionListener
  {
    private final KeyEvent event;
    private final Timer timer;
    
    ReleasedAction(KeyEvent event)
    {
      this.event = event;
      this.timer = new Timer(RELEASE_DELAY, this);
      this.timer.setRepeats(false);
    }
    
    void start()
    {
      timer.start();
    }
    
    void cancel()
    {
      timer.stop();
    }
    
    public void actionPerformed(ActionEvent e)
    {
      // Removes the entry only if it still belongs to this action, so a newer release of the same
      // key stays pending.
      if (pending.get(event.getKeyCode()) == this)
      {
        pending.remove(event.getKeyCode());
      }
      fire();
    }
    
    void fire()
    {
      timer.stop();
      KeyEvent copy = new RepostedKeyEvent((Component) event.getSource(), event.getID(), event.getWhen(), event.getModifiersEx(), event.getKeyCode(), event.getKeyChar(), event
          .getKeyLocation());
      Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(copy);
    }
  }
  
  /**
   * A release posted again after the delay, let through untouched.
   */
  private static class RepostedKeyEvent extends KeyEvent
  {
    RepostedKeyEvent(Component source, int id, long when, int modifiers, int keyCode, char keyChar, int keyLocation)
    {
      super(source, id, when, modifiers, keyCode, keyChar, keyLocation);
    }
  }
}
