// Stand-in for a Swing map viewer component: a panel showing the map tiles of a tile source in Web
// Mercator projection, loaded by a pool of threads into a cache, with markers and polygons on top.
package org.openstreetmap.gui.jmapviewer;

import org.openstreetmap.gui.jmapviewer.interfaces.ICoordinate;
import org.openstreetmap.gui.jmapviewer.interfaces.MapMarker;
import org.openstreetmap.gui.jmapviewer.interfaces.TileCache;
import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;
import org.openstreetmap.gui.jmapviewer.tilesources.OsmTileSource;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Unlike JMapViewer, this panel shows no zoom slider or zoom buttons.
 */
public class JMapViewer extends JPanel
{
  private final TileController tileController;
  private final ExecutorService loader;
  private final Set<String> loading = new HashSet<String>();
  private final List<MapMarker> mapMarkers = new CopyOnWriteArrayList<MapMarker>();
  private final List<MapPolygonImpl> mapPolygons = new CopyOnWriteArrayList<MapPolygonImpl>();
  private int zoom = 1;
  /** Centre of the view in world pixels at the current zoom. */
  private double centerX;
  private double centerY;
  private boolean mapMarkersVisible = true;
  private boolean mapPolygonsVisible = true;

  public JMapViewer()
  {
    // Unlike the no-argument JMapViewer constructor, this attaches no DefaultMapController, so the
    // map takes no mouse input until a caller creates one for it.
    this(new MemoryTileCache(), 4);
  }

  public JMapViewer(TileCache tileCache, int downloadThreadCount)
  {
    tileController = new TileController(new OsmTileSource.Mapnik(), tileCache);
    loader = Executors.newFixedThreadPool(Math.max(1, downloadThreadCount), new ThreadFactory()
    {
      public Thread newThread(Runnable r)
      {
        Thread t = new Thread(r, "Map tile loader");
        t.setDaemon(true);
        return t;
      }
    });
    setBackground(new Color(220, 220, 220));
    setDisplayPositionByLatLon(0, 0, zoom);
  }

  public TileController getTileController()
  {
    return tileController;
  }

  public void setTileSource(TileSource source)
  {
    ICoordinate center = getPosition(new Point(getWidth() / 2, getHeight() / 2));
    tileController.setTileSource(source);
    tileController.getTileCache().clear();
    zoom = Math.max(source.getMinZoom(), Math.min(source.getMaxZoom(), zoom));
    setDisplayPositionByLatLon(center.getLat(), center.getLon(), zoom);
  }

  private TileSource source()
  {
    return tileController.getTileSource();
  }

  private double worldX(double lon, int z)
  {
    return source().lonToTileX(lon, z) * source().getTileSize();
  }

  private double worldY(double lat, int z)
  {
    return source().latToTileY(lat, z) * source().getTileSize();
  }

  private double lonAt(double wx, int z)
  {
    return wx / source().getTileSize() / (1 << z) * 360 - 180;
  }

  private double latAt(double wy, int z)
  {
    double n = Math.PI - 2 * Math.PI * wy / source().getTileSize() / (1 << z);
    return Math.toDegrees(Math.atan(Math.sinh(n)));
  }

  public void setDisplayPositionByLatLon(double lat, double lon, int zoom)
  {
    this.zoom = Math.max(source().getMinZoom(), Math.min(source().getMaxZoom(), zoom));
    centerX = worldX(lon, this.zoom);
    centerY = worldY(lat, this.zoom);
    repaint();
  }

  public int getZoom()
  {
    return zoom;
  }

  public void setZoom(int zoom)
  {
    setZoom(zoom, new Point(getWidth() / 2, getHeight() / 2));
  }

  /**
   * Changes the zoom keeping the map point under the given screen point in place.
   */
  public void setZoom(int newZoom, Point keep)
  {
    // Zooms out of the source's range are clamped here, while JMapViewer ignores them and keeps
    // the current zoom.
    newZoom = Math.max(source().getMinZoom(), Math.min(source().getMaxZoom(), newZoom));
    if (newZoom == zoom)
    {
      return;
    }
    ICoordinate c = getPosition(keep);
    zoom = newZoom;
    double wx = worldX(c.getLon(), zoom);
    double wy = worldY(c.getLat(), zoom);
    centerX = wx - (keep.x - getWidth() / 2.0);
    centerY = wy - (keep.y - getHeight() / 2.0);
    repaint();
  }

  public void zoomIn(Point keep)
  {
    setZoom(zoom + 1, keep);
  }

  public void zoomOut(Point keep)
  {
    setZoom(zoom - 1, keep);
  }

  public void moveMap(int dx, int dy)
  {
    centerX += dx;
    centerY += dy;
    repaint();
  }

  /**
   * Screen point of a coordinate, or null when it lies outside the panel.
   */
  public Point getMapPosition(ICoordinate coord)
  {
    return coord != null ? getMapPosition(coord.getLat(), coord.getLon(), true) : null;
  }

  public Point getMapPosition(double lat, double lon, boolean checkOutside)
  {
    int x = (int) Math.round(worldX(lon, zoom) - centerX + getWidth() / 2.0);
    int y = (int) Math.round(worldY(lat, zoom) - centerY + getHeight() / 2.0);
    if (checkOutside && (x < 0 || y < 0 || x > getWidth() || y > getHeight()))
    {
      return null;
    }
    return new Point(x, y);
  }

  public ICoordinate getPosition(Point p)
  {
    double wx = centerX + p.x - getWidth() / 2.0;
    double wy = centerY + p.y - getHeight() / 2.0;
    return new Coordinate(latAt(wy, zoom), lonAt(wx, zoom));
  }

  public void addMapMarker(MapMarker marker)
  {
    mapMarkers.add(marker);
    repaint();
  }

  public void removeMapMarker(MapMarker marker)
  {
    mapMarkers.remove(marker);
    repaint();
  }

  public void removeAllMapMarkers()
  {
    mapMarkers.clear();
    repaint();
  }

  public List<MapMarker> getMapMarkerList()
  {
    return mapMarkers;
  }

  public void addMapPolygon(MapPolygonImpl polygon)
  {
    mapPolygons.add(polygon);
    repaint();
  }

  public void removeAllMapPolygons()
  {
    mapPolygons.clear();
    repaint();
  }

  public List<MapPolygonImpl> getMapPolygonList()
  {
    return mapPolygons;
  }

  public void setMapMarkerVisible(boolean visible)
  {
    this.mapMarkersVisible = visible;
    repaint();
  }

  public void setMapPolygonsVisible(boolean visible)
  {
    this.mapPolygonsVisible = visible;
    repaint();
  }

  /**
   * Called on the event thread when a tile has been loaded; subclasses may change its image first.
   */
  public void tileLoadingFinished(Tile tile, boolean success)
  {
    tile.setLoaded(success);
    repaint();
  }

  private void loadTile(final Tile tile)
  {
    synchronized (loading)
    {
      if (!loading.add(tile.getKey()))
      {
        return;
      }
    }
    loader.submit(new Runnable()
    {
      public void run()
      {
        BufferedImage image = null;
        try
        {
          String url = tile.getSource().getTileUrl(tile.getZoom(), tile.getXtile(), tile.getYtile());
          InputStream in = new URL(url).openStream();
          try
          {
            image = ImageIO.read(in);
          }
          finally
          {
            in.close();
          }
        }
        catch (Exception ex)
        {
          image = null;
        }
        final BufferedImage loaded = image;
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            synchronized (loading)
            {
              loading.remove(tile.getKey());
            }
            if (loaded != null)
            {
              tile.setImage(loaded);
              tileController.getTileCache().addTile(tile);
              tileLoadingFinished(tile, true);
            }
          }
        });
      }
    });
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    TileSource src = source();
    int size = src.getTileSize();
    int max = 1 << zoom;
    double left = centerX - getWidth() / 2.0;
    double top = centerY - getHeight() / 2.0;
    int firstX = (int) Math.floor(left / size);
    int firstY = (int) Math.floor(top / size);
    int lastX = (int) Math.floor((left + getWidth()) / size);
    int lastY = (int) Math.floor((top + getHeight()) / size);
    for (int tx = firstX; tx <= lastX; tx++)
    {
      for (int ty = firstY; ty <= lastY; ty++)
      {
        if (ty < 0 || ty >= max)
        {
          continue;
        }
        int wrapped = ((tx % max) + max) % max;
        int px = (int) Math.round(tx * size - left);
        int py = (int) Math.round(ty * size - top);
        Tile tile = tileController.getTileCache().getTile(src, wrapped, ty, zoom);
        if (tile != null && tile.getImage() != null)
        {
          g.drawImage(tile.getImage(), px, py, size, size, null);
        }
        else
        {
          g.setColor(getBackground().darker());
          g.drawRect(px, py, size, size);
          loadTile(new Tile(src, wrapped, ty, zoom));
        }
      }
    }
    if (mapPolygonsVisible)
    {
      for (MapPolygonImpl polygon : mapPolygons)
      {
        if (!polygon.isVisible())
        {
          continue;
        }
        List<Point> points = new ArrayList<Point>();
        for (ICoordinate c : new ArrayList<ICoordinate>(polygon.getPoints()))
        {
          points.add(getMapPosition(c.getLat(), c.getLon(), false));
        }
        polygon.paint(g, points);
      }
    }
    if (mapMarkersVisible)
    {
      for (MapMarker marker : mapMarkers)
      {
        Point p = getMapPosition(marker.getLat(), marker.getLon(), false);
        int radius;
        if (marker.getMarkerStyle() == MapMarker.STYLE.FIXED)
        {
          radius = (int) marker.getRadius();
        }
        else
        {
          Point edge = getMapPosition(marker.getLat() + marker.getRadius(), marker.getLon(), false);
          radius = Math.abs(p.y - edge.y);
        }
        marker.paint(g, p, Math.max(1, radius));
      }
    }
    String attribution = src.getAttributionText(zoom);
    if (attribution != null && g instanceof Graphics2D)
    {
      g.setColor(Color.DARK_GRAY);
      g.drawString(attribution, 4, getHeight() - 4);
    }
  }
}
