/*
 * Supplies map tiles to the JMapViewer tile framework by building one static-map request per tile
 * instead of fetching ready-cut tiles. For a tile it finds the latitude and longitude of the
 * tile's center and formats them longitude first with a dot separator. It then asks for an image
 * as wide as a tile and taller by twice CROP. Zoom range, tile size and the conversions between
 * coordinates and tile indices are fixed here.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.maps;

import com.renretec.aggregate.common.data.Location;
import com.renretec.aggregate.common.util.GisUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;
import org.openstreetmap.gui.jmapviewer.tilesources.AbstractTileSource;

public class YandexMapsTileSource extends AbstractTileSource 
{
    /**
     * Extra height requested on each side of a tile: with the default 40, each image is asked for
     * at 256 by 256 + 2·40 = 336. The field is public and mutable, so a change affects every URL
     * built afterwards.
     */
    public static int CROP = 40;

    /**
     * Shared by all instances; DecimalFormat is not thread-safe, and locationString, its only user
     * here, is synchronized on the class.
     */
    private static final DecimalFormat LOCATION_FORMATTER = new DecimalFormat("####.######");
    
    static 
    {
     // Preparing decimal formatter
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        
        // Forces a dot whatever the default locale is, so a comma-decimal locale cannot mix its
        // separator into the comma-separated ll pair.
        dfs.setDecimalSeparator('.');
        
        LOCATION_FORMATTER.setDecimalFormatSymbols(dfs);
    }

    private final String mapType;

    public YandexMapsTileSource(String mapType) 
    {
        this.mapType = mapType;
        
        setAttributionText("Яндекс.Карты");
        setAttributionLinkURL("http://maps.yandex.ru");
    }

    @Override
    public int getMaxZoom() 
    {
        return 17;
    }

    @Override
    public int getMinZoom() 
    {
        return 0;
    }

    public String getTileType() 
    {
        return "png";
    }

    public int getTileSize() 
    {
        return 256;
    }

    public TileSource.TileUpdate getTileUpdate() 
    {
        return TileSource.TileUpdate.IfModifiedSince;
    }

    public String getName() 
    {
        return "Yandex Maps";
    }

    public String getTileUrl(int zoom, int tilex, int tiley) throws IOException 
    {
        String baseUrl = "http://static-maps.yandex.ru/1.x/?";
        String mapTypeText = "l=" + mapType;
        // Half a tile is added so that the tile's center, not its corner, becomes the requested
        // map center.
        Double latitude = GisUtils.tileYToLat(tiley + 0.5, zoom, getTileSize());
        Double longitude = GisUtils.tileXToLon(tilex + 0.5, zoom, getTileSize());
        String centerText = "&ll=" + locationString(new Location(latitude, longitude));
        String sizeText = "&size=" + getTileSize() + "," + (getTileSize() + CROP * 2);
        String zoomText = "&z=" + zoom;
        
        return baseUrl + mapTypeText + centerText + sizeText + zoomText;
    }

    /**
     * Web Mercator row: (1 − ln(tan φ + sec φ)/π)/2 · 2^zoom; at latitude 0 the log term is ln 1 =
     * 0, giving 2^(zoom−1), the middle row.
     */
    public double latToTileY(double lat, int zoom) 
    {
        // A fractional tile index, as the other sources give.
        return (1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1 << zoom);
    }

    /**
     * At zoom 2, longitude 0 gives (180/360)·4 = 2.0, the left edge of the third column.
     */
    public double lonToTileX(double lon, int zoom) 
    {
        return (lon + 180) / 360 * (1 << zoom);
    }

    public double tileYToLat(int y, int zoom) 
    {
        return GisUtils.tileYToLat(y, zoom, getTileSize());
    }

    public double tileXToLon(int x, int zoom) 
    {
        return GisUtils.tileXToLon(x, zoom, getTileSize());
    }
    
    /**
     * Returns null for a null location; otherwise longitude then latitude with at most six
     * decimals and no trailing zeros, e.g. 37.6,55.75.
     */
    public synchronized static String locationString(Location location)
    {
        if (location == null)
        {
            return null;
        }

        return LOCATION_FORMATTER.format(location.getLongitude()) + "," + LOCATION_FORMATTER.format(location.getLatitude());
    }
}
