// Stand-in for a Swing map viewer component: Bing aerial imagery, tiles addressed by quadkey.
package org.openstreetmap.gui.jmapviewer.tilesources;

import java.io.IOException;

public class BingAerialTileSource extends AbstractTileSource
{
  public BingAerialTileSource()
  {
    setAttributionText("\u00a9 Microsoft");
  }

  public String getName()
  {
    return "Bing Aerial Maps";
  }

  public int getMinZoom()
  {
    return 1;
  }

  public int getMaxZoom()
  {
    return 19;
  }

  @Override
  public String getTileType()
  {
    return "jpeg";
  }

  public String getTileUrl(int zoom, int tilex, int tiley) throws IOException
  {
    // The URL pattern is fixed here; JMapViewer's class reads it from downloaded Bing imagery
    // metadata.
    return "http://ecn.t0.tiles.virtualearth.net/tiles/a" + quadKey(zoom, tilex, tiley) + ".jpeg?g=587";
  }

  static String quadKey(int zoom, int x, int y)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = zoom; i > 0; i--)
    {
      int digit = 0;
      int mask = 1 << (i - 1);
      if ((x & mask) != 0)
      {
        digit += 1;
      }
      if ((y & mask) != 0)
      {
        digit += 2;
      }
      sb.append(digit);
    }
    return sb.toString();
  }
}
