// Stand-in for a Swing LED display component: the refresher that repaints the display from its own
// thread, so changed tokens show without a call from the owner.
package com.swingleddisplay;

import javax.swing.JComponent;

public class B implements Runnable
{
  private static final long PERIOD = 250;

  private final JComponent component;
  private final Thread b;

  B(JComponent component)
  {
    this.component = component;
    this.b = new Thread(this, "LED display refresher");
    this.b.setDaemon(true);
  }

  void start()
  {
    b.start();
  }

  public void run()
  {
    try
    {
      while (!Thread.currentThread().isInterrupted())
      {
        Thread.sleep(PERIOD);
        component.repaint();
      }
    }
    catch (InterruptedException ex)
    {
      // stopping is done by interrupting this thread
    }
  }
}
