// Stand-in for a Swing LED display component: what the display shows, as tokens read on each refresh.
package com.swingleddisplay.elements;

public interface DisplayElement
{
  Token[] getTokens();
}
