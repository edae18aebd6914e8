// Stand-in for a Swing map viewer component: the OpenStreetMap tile servers.
package org.openstreetmap.gui.jmapviewer.tilesources;

public class OsmTileSource
{
  public static class Mapnik extends TMSTileSource
  {
    public Mapnik()
    {
      super("Mapnik", "https://tile.openstreetmap.org", 0, 19);
      setAttributionText("\u00a9 OpenStreetMap contributors");
      setAttributionLinkURL("https://www.openstreetmap.org/copyright");
    }
  }
}
