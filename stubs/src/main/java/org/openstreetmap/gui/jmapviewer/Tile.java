// Stand-in for a Swing map viewer component: one square image of the map at a zoom.
package org.openstreetmap.gui.jmapviewer;

import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;

import java.awt.image.BufferedImage;

public class Tile
{
  private final TileSource source;
  private final int xtile;
  private final int ytile;
  private final int zoom;
  private BufferedImage image;
  private boolean loaded;

  public Tile(TileSource source, int xtile, int ytile, int zoom)
  {
    this.source = source;
    this.xtile = xtile;
    this.ytile = ytile;
    this.zoom = zoom;
  }

  public TileSource getSource()
  {
    return source;
  }

  public int getXtile()
  {
    return xtile;
  }

  public int getYtile()
  {
    return ytile;
  }

  public int getZoom()
  {
    return zoom;
  }

  public BufferedImage getImage()
  {
    return image;
  }

  public void setImage(BufferedImage image)
  {
    this.image = image;
  }

  public boolean isLoaded()
  {
    return loaded;
  }

  public void setLoaded(boolean loaded)
  {
    this.loaded = loaded;
  }

  public String getKey()
  {
    return getTileKey(source, xtile, ytile, zoom);
  }

  public static String getTileKey(TileSource source, int xtile, int ytile, int zoom)
  {
    return zoom + "/" + xtile + "/" + ytile + "@" + (source != null ? source.getName() : "");
  }
}
