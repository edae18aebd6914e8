/*
 * Tile source, named Offline, that reads prepared tiles from a fixed base URL.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.maps;

import org.openstreetmap.gui.jmapviewer.tilesources.TMSTileSource;

/**
 * OpenStreetMap tiles stored beforehand in a local folder (or any URL), laid out as
 * zoom/x/y.png, for maps shown without internet access.
 */
public class OfflineOsmTileSource extends TMSTileSource
{
  public static final String NAME = "Offline";
  
  public OfflineOsmTileSource(String baseUrl, int minZoom, int maxZoom)
  {
    // The zoom limits bound the levels the map requests from this source.
    super(NAME, baseUrl, minZoom, maxZoom);
  }
  
  @Override
  public TileUpdate getTileUpdate()
  {
    // Stored tiles never change
    return TileUpdate.None;
  }
}
