/*
 * Supplies JMapViewer tiles from the 2GIS static map service, one image per tile, centered on the
 * tile's geographic center. Unlike the Bing and Google sources, it needs no renderer or API key,
 * supports zoom 1 to 17, and writes the center with longitude first. Images are requested CROP
 * pixels taller than the 256-pixel tile at both top and bottom.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.maps;

import com.renretec.aggregate.common.data.Location;
import com.renretec.aggregate.common.util.GisUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;
import org.openstreetmap.gui.jmapviewer.tilesources.AbstractTileSource;

public class DoubleGisTileSource extends AbstractTileSource {

    /**
     * With 40, each request asks for an image 256 wide and 336 high.
     */
    public static int CROP = 40;
    private static final DecimalFormat LOCATION_FORMATTER = new DecimalFormat("####.######");

    static {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // The '.' separator stops a locale that writes decimals with ',' from breaking the
        // comma-separated center value.
        dfs.setDecimalSeparator('.');
        LOCATION_FORMATTER.setDecimalFormatSymbols(dfs);
    }


    public DoubleGisTileSource() {
        setAttributionText("2GIS");
        setAttributionLinkURL("http://2gis.ru");
    }

    @Override
    public int getMaxZoom() {
        return 17;
    }

    @Override
    public int getMinZoom() {
        return 1;
    }

    @Override
    public String getTileType() {
        return "png";
    }

    @Override
    public int getTileSize() {
        return 256;
    }

    @Override
    public TileSource.TileUpdate getTileUpdate() {
        return TileSource.TileUpdate.IfModifiedSince;
    }

    @Override
    public String getName() {
        return "2GIS";
    }

    @Override
    public String getTileUrl(int zoom, int tilex, int tiley) throws IOException {
        String baseUrl = "http://static.maps.api.2gis.ru/1.0?";
        // Adding 0.5 to each index takes the tile's center rather than its corner as the image
        // center.
        Double latitude = GisUtils.tileYToLat(tiley + 0.5, zoom, getTileSize());
        Double longitude = GisUtils.tileXToLon(tilex + 0.5, zoom, getTileSize());
        String centerText = "center=" + locationString(new Location(latitude, longitude));
        String sizeText = "&size=" + getTileSize() + "," + (getTileSize() + CROP * 2);
        String zoomText = "&zoom=" + zoom;
        return baseUrl + centerText + sizeText + zoomText;
    }

    @Override
    public double latToTileY(double lat, int zoom) {
        // This gives a fractional tile index, as the other sources do. Latitude 0 at zoom 2 gives
        // (1 - 0) / 2 * 4 = 2.
        return (1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1 << zoom);
    }

    @Override
    public double lonToTileX(double lon, int zoom) {
        // This is fractional as well. Longitude 0 at zoom 2 gives 2, and longitude 10 gives
        // about 2.11.
        return (lon + 180) / 360 * (1 << zoom);
    }

    @Override
    public double tileYToLat(int y, int zoom) {
        // The inverse conversions delegate to GisUtils with the 256-pixel tile size, the same call
        // getTileUrl makes with half-tile offsets.
        return GisUtils.tileYToLat(y, zoom, getTileSize());
    }

    @Override
    public double tileXToLon(int x, int zoom) {
        return GisUtils.tileXToLon(x, zoom, getTileSize());
    }

    /**
     * Longitude comes first, so latitude 55.75 and longitude 37.62 give "37.62,55.75". The method
     * is synchronized because it uses the shared formatter.
     */
    public static synchronized String locationString(Location location) {
        if (location == null) {
            return null;
        }
        return LOCATION_FORMATTER.format(location.getLongitude()) + "," + LOCATION_FORMATTER.format(location.getLatitude());
    }

}
