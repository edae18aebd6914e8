// Stand-in for a Swing map viewer component: keeps loaded tiles.
package org.openstreetmap.gui.jmapviewer.interfaces;

import org.openstreetmap.gui.jmapviewer.Tile;

public interface TileCache
{
  Tile getTile(TileSource source, int x, int y, int zoom);

  void addTile(Tile tile);

  void clear();
}
