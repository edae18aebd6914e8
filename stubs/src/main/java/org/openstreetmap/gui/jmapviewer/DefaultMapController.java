// Stand-in for a Swing map viewer component: mouse control of a viewer (drag to move, wheel and
// double click to zoom).
package org.openstreetmap.gui.jmapviewer;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

public class DefaultMapController extends MouseAdapter
{
  protected final JMapViewer map;
  private boolean doubleClickZoomEnabled = true;
  private boolean wheelZoomEnabled = true;
  private int movementMouseButton = MouseEvent.BUTTON3;
  private Point lastDragPoint;

  public DefaultMapController(JMapViewer map)
  {
    this.map = map;
    map.addMouseListener(this);
    map.addMouseMotionListener(this);
    map.addMouseWheelListener(this);
  }

  @Override
  public void mouseClicked(MouseEvent e)
  {
    if (doubleClickZoomEnabled && e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1)
    {
      map.zoomIn(e.getPoint());
    }
  }

  @Override
  public void mousePressed(MouseEvent e)
  {
    if (e.getButton() == movementMouseButton)
    {
      lastDragPoint = e.getPoint();
    }
  }

  @Override
  public void mouseReleased(MouseEvent e)
  {
    if (e.getButton() == movementMouseButton)
    {
      lastDragPoint = null;
    }
  }

  @Override
  public void mouseDragged(MouseEvent e)
  {
    if (lastDragPoint != null)
    {
      Point p = e.getPoint();
      map.moveMap(lastDragPoint.x - p.x, lastDragPoint.y - p.y);
      lastDragPoint = p;
    }
  }

  @Override
  public void mouseWheelMoved(MouseWheelEvent e)
  {
    if (wheelZoomEnabled)
    {
      map.setZoom(map.getZoom() - e.getWheelRotation(), e.getPoint());
    }
  }

  public boolean isDoubleClickZoomEnabled()
  {
    return doubleClickZoomEnabled;
  }

  public void setDoubleClickZoomEnabled(boolean doubleClickZoomEnabled)
  {
    this.doubleClickZoomEnabled = doubleClickZoomEnabled;
  }

  public boolean isWheelZoomEnabled()
  {
    return wheelZoomEnabled;
  }

  public void setWheelZoomEnabled(boolean wheelZoomEnabled)
  {
    this.wheelZoomEnabled = wheelZoomEnabled;
  }

  public int getMovementMouseButton()
  {
    return movementMouseButton;
  }

  public void setMovementMouseButton(int movementMouseButton)
  {
    this.movementMouseButton = movementMouseButton;
  }
}
