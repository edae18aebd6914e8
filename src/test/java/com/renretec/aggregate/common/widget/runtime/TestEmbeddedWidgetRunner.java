package com.renretec.aggregate.common.widget.runtime;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.JLabel;

import org.junit.Test;

/**
 * The embedded widget runner shows its widget with the sub-widget's own template (needs a display,
 * e.g. Xvfb).
 */
public class TestEmbeddedWidgetRunner
{
  @Test
  public void testSubWidgetShows() throws Exception
  {
    // Without a display the test is skipped rather than failed.
    assumeFalse(GraphicsEnvironment.isHeadless());
    
    EmbeddedWidgetRunner.main(new String[0]);
    
    boolean shown = false;
    // Every frame is disposed, even after a match, so no window outlives the test.
    for (Frame frame : Frame.getFrames())
    {
      shown |= hasLabel(frame, "Sub widget here!");
      frame.dispose();
    }
    assertTrue(shown);
  }
  
  /**
   * Depth-first search of the component tree for a JLabel whose text is exactly this string.
   */
  private static boolean hasLabel(Component c, String text)
  {
    if (c instanceof JLabel && text.equals(((JLabel) c).getText()))
    {
      return true;
    }
    if (c instanceof Container)
    {
      for (Component child : ((Container) c).getComponents())
      {
        if (hasLabel(child, text))
        {
          return true;
        }
      }
    }
    return false;
  }
}
