// Stand-in for a Swing LED display component: makes displays.
package com.swingleddisplay;

public class LedDisplayFactory
{
  public static LedDisplay createLedDisplay()
  {
    return new LedDisplay();
  }
}
