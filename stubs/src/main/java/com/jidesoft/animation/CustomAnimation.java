// Stand-in for a commercial animation component: describes how a popup slides in or out; the
// popup of the served library shows it at once, so only the settings are kept.
package com.jidesoft.animation;

import java.awt.Rectangle;

public class CustomAnimation
{
  public static final int TYPE_ENTRANCE = 0;
  public static final int TYPE_EXIT = 1;

  public static final int FUNC_LINEAR = 0;

  private final int type;
  private final int effect;
  private final int smoothness;
  private final int speed;
  private Rectangle visibleBounds;
  private int functionX = FUNC_LINEAR;
  private int functionY = FUNC_LINEAR;
  private int direction;

  public CustomAnimation(int type, int effect, int smoothness, int speed)
  {
    this.type = type;
    this.effect = effect;
    this.smoothness = smoothness;
    this.speed = speed;
  }

  public int getType()
  {
    return type;
  }

  public int getEffect()
  {
    return effect;
  }

  public int getSmoothness()
  {
    return smoothness;
  }

  public int getSpeed()
  {
    return speed;
  }

  public Rectangle getVisibleBounds()
  {
    return visibleBounds;
  }

  public void setVisibleBounds(Rectangle visibleBounds)
  {
    this.visibleBounds = visibleBounds;
  }

  public int getFunctionX()
  {
    return functionX;
  }

  public void setFunctionX(int functionX)
  {
    this.functionX = functionX;
  }

  public int getFunctionY()
  {
    return functionY;
  }

  public void setFunctionY(int functionY)
  {
    this.functionY = functionY;
  }

  public int getDirection()
  {
    return direction;
  }

  public void setDirection(int direction)
  {
    this.direction = direction;
  }
}
