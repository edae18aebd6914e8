// Stand-in for a Swing map viewer component: OpenStreetMap tiles as served by MapQuest.
package org.openstreetmap.gui.jmapviewer.tilesources;

public class MapQuestOsmTileSource extends TMSTileSource
{
  public MapQuestOsmTileSource()
  {
    super("MapQuest-OSM", "http://otile1.mqcdn.com/tiles/1.0.0/osm", 0, 18);
    setAttributionText("\u00a9 OpenStreetMap contributors, tiles by MapQuest");
  }
}
