// Stand-in for a Swing map viewer component: where the map tiles come from and how tile numbers map
// to latitude and longitude.
package org.openstreetmap.gui.jmapviewer.interfaces;

import java.io.IOException;

public interface TileSource
{
  enum TileUpdate
  {
    IfNoneMatch, ETag, IfModifiedSince, LastModified, None
  }

  int getMaxZoom();

  int getMinZoom();

  String getName();

  String getTileUrl(int zoom, int tilex, int tiley) throws IOException;

  String getTileType();

  int getTileSize();

  TileUpdate getTileUpdate();

  /**
   * Tile row, with its fraction, that holds the latitude at the zoom.
   */
  double latToTileY(double lat, int zoom);

  double lonToTileX(double lon, int zoom);

  double tileYToLat(int y, int zoom);

  double tileXToLon(int x, int zoom);

  String getAttributionText(int zoom);

  String getAttributionLinkURL();
}
