// Stand-in for a Swing map viewer component: base of the tile sources, with the attribution and the
// Web Mercator tile numbering.
package org.openstreetmap.gui.jmapviewer.tilesources;

import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;

public abstract class AbstractTileSource implements TileSource
{
  private String attributionText;
  private String attributionLinkURL;

  public String getAttributionText(int zoom)
  {
    return attributionText;
  }

  public void setAttributionText(String attributionText)
  {
    this.attributionText = attributionText;
  }

  public String getAttributionLinkURL()
  {
    return attributionLinkURL;
  }

  public void setAttributionLinkURL(String attributionLinkURL)
  {
    this.attributionLinkURL = attributionLinkURL;
  }

  public int getTileSize()
  {
    return 256;
  }

  public String getTileType()
  {
    return "png";
  }

  public TileUpdate getTileUpdate()
  {
    return TileUpdate.IfNoneMatch;
  }

  public double latToTileY(double lat, int zoom)
  {
    double l = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat)));
    return (1 - Math.log(Math.tan(l) + 1 / Math.cos(l)) / Math.PI) / 2 * (1 << zoom);
  }

  public double lonToTileX(double lon, int zoom)
  {
    return (lon + 180) / 360 * (1 << zoom);
  }

  public double tileYToLat(int y, int zoom)
  {
    double n = Math.PI - 2 * Math.PI * y / (1 << zoom);
    return Math.toDegrees(Math.atan(Math.sinh(n)));
  }

  public double tileXToLon(int x, int zoom)
  {
    return (double) x / (1 << zoom) * 360 - 180;
  }

  @Override
  public String toString()
  {
    return getName();
  }
}
