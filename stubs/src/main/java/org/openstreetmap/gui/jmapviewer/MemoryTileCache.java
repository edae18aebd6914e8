// Stand-in for a Swing map viewer component: keeps the most recently used tiles in memory.
package org.openstreetmap.gui.jmapviewer;

import org.openstreetmap.gui.jmapviewer.interfaces.TileCache;
import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;

import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryTileCache implements TileCache
{
  private static final int CAPACITY = 200;

  private final Map<String, Tile> tiles = new LinkedHashMap<String, Tile>(16, 0.75f, true)
  {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Tile> eldest)
    {
      return size() > CAPACITY;
    }
  };

  public synchronized Tile getTile(TileSource source, int x, int y, int zoom)
  {
    return tiles.get(Tile.getTileKey(source, x, y, zoom));
  }

  public synchronized void addTile(Tile tile)
  {
    tiles.put(tile.getKey(), tile);
  }

  public synchronized void clear()
  {
    tiles.clear();
  }
}
