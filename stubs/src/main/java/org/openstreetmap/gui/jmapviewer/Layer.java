// Stand-in for a Swing map viewer component: a named group of map objects.
package org.openstreetmap.gui.jmapviewer;

public class Layer
{
  private final String name;
  private boolean visible = true;

  public Layer(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public boolean isVisible()
  {
    return visible;
  }

  public void setVisible(boolean visible)
  {
    this.visible = visible;
  }
}
