// Stand-in for a Swing map viewer component: tiles fetched as base URL/zoom/x/y.png.
package org.openstreetmap.gui.jmapviewer.tilesources;

import java.io.IOException;

public class TMSTileSource extends AbstractTileSource
{
  private final String name;
  private final String baseUrl;
  private final int minZoom;
  private final int maxZoom;

  public TMSTileSource(String name, String baseUrl, int minZoom, int maxZoom)
  {
    this.name = name;
    this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    this.minZoom = minZoom;
    this.maxZoom = maxZoom;
  }

  public String getName()
  {
    return name;
  }

  public String getBaseUrl()
  {
    return baseUrl;
  }

  public int getMinZoom()
  {
    return minZoom;
  }

  public int getMaxZoom()
  {
    return maxZoom;
  }

  public String getTileUrl(int zoom, int tilex, int tiley) throws IOException
  {
    return baseUrl + "/" + zoom + "/" + tilex + "/" + tiley + "." + getTileType();
  }
}
