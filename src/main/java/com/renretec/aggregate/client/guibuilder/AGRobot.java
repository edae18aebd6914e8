/*
 * Overrides the three drag-and-drop steps of abbot's Robot to add stepped mouse moves with pauses.
 * Each step ends with waitForIdle, so queued events are handled before the next step.
 */
package com.renretec.aggregate.client.guibuilder;

import java.awt.Component;

/**
 * Test robot for drag and drop in the GUI builder: the mouse moves in small steps with pauses, so
 * that Swing recognizes the drag gesture and delivers drag-over events to the target.
 */
public class AGRobot extends abbot.tester.Robot
{
  /**
   * Five steps of 2 pixels each move the mouse 10 pixels diagonally, taking 5 times 50 ms.
   */
  private static final int STEPS = 5;
  private static final int STEP_DELAY = 50;
  
  @Override
  public void drag(Component src, int sx, int sy)
  {
    super.drag(src, sx, sy);
    // Moves past the drag threshold of the platform, so the drag starts.
    for (int i = 1; i <= STEPS; i++)
    {
      mouseMove(src, sx + i * 2, sy + i * 2);
      delay(STEP_DELAY);
    }
    waitForIdle();
  }
  
  @Override
  public void dragOver(Component dst, int x, int y)
  {
    for (int i = STEPS; i >= 1; i--)
    {
      // Approaches the target point from up to 10 pixels above and to the left, 2 pixels at a
      // time, clamped at 0 near the component's edge.
      mouseMove(dst, Math.max(0, x - i * 2), Math.max(0, y - i * 2));
      delay(STEP_DELAY);
    }
    super.dragOver(dst, x, y);
    waitForIdle();
  }
  
  @Override
  public void drop(Component dst, int x, int y)
  {
    mouseMove(dst, x, y);
    delay(STEP_DELAY);
    super.drop(dst, x, y);
    waitForIdle();
  }
}
