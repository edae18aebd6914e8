// Stand-in for a Swing map viewer component: the tile source and cache of a viewer.
package org.openstreetmap.gui.jmapviewer;

import org.openstreetmap.gui.jmapviewer.interfaces.TileCache;
import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;

public class TileController
{
  private TileSource tileSource;
  private final TileCache tileCache;

  public TileController(TileSource tileSource, TileCache tileCache)
  {
    this.tileSource = tileSource;
    this.tileCache = tileCache;
  }

  public TileSource getTileSource()
  {
    return tileSource;
  }

  public void setTileSource(TileSource tileSource)
  {
    this.tileSource = tileSource;
  }

  public TileCache getTileCache()
  {
    return tileCache;
  }
}
