/*
 * Supplies JMapViewer tiles from the Google static map API, one image per tile, centered on the
 * tile's geographic center. getTileUrl adds the API key from the renderer's component only when
 * one is set. It also adds the map type given at construction and a size CROP pixels taller than
 * the 256-pixel tile at both top and bottom. Zoom runs from 0 to 21, and the projection formulas
 * are the same as in the Bing source.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.maps;

import com.renretec.aggregate.common.data.Location;
import com.renretec.aggregate.common.util.GisUtils;
import com.renretec.aggregate.common.util.StringUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;
import org.openstreetmap.gui.jmapviewer.tilesources.AbstractTileSource;

public class GoogleMapsTileSource extends AbstractTileSource {

    /**
     * Extra height in pixels requested above and below each tile. With 40, every image is 256 by
     * 336.
     */
    public static int CROP = 40;
    public static final DecimalFormat LOCATION_FORMATTER = new DecimalFormat("####.######");

    static {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // The fixed '.' separator keeps the center value in URL form under any default locale.
        dfs.setDecimalSeparator('.');
        LOCATION_FORMATTER.setDecimalFormatSymbols(dfs);
    }
    
    private final MapSwingRenderer renderer;

    private final String mapType;

   
    public GoogleMapsTileSource(MapSwingRenderer renderer, String mapType) {
        this.renderer = renderer;
        this.mapType = mapType;

        setAttributionText("Google Maps");
        setAttributionLinkURL("http://maps.google.com");
    }
    
    
    
    @Override
    public int getMaxZoom() {
        return 21;
    }

    @Override
    public int getMinZoom() {
        return 0;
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
        return "Google Maps";
    }

    @Override
    public String getTileUrl(int zoom, int tilex, int tiley) throws IOException {
        
        String baseUrl = "http://maps.googleapis.com/maps/api/staticmap?sensor=false";
        String keyText = "";
        
        // When StringUtils.isEmpty reports the key as empty, the key parameter is left out of the
        // URL entirely.
        if (!StringUtils.isEmpty(renderer.getComponent().getGoogleApiKey())) {
            keyText = "&key=" + renderer.getComponent().getGoogleApiKey();
        }
        
        // Adding 0.5 to each index gives the tile's center, which becomes the center parameter.
        Double latitude = GisUtils.tileYToLat(tiley + 0.5, zoom, getTileSize());
        Double longitude = GisUtils.tileXToLon(tilex + 0.5, zoom, getTileSize());
        
        String centerText = "&center=" + locationString(new Location(latitude, longitude));
        // This service joins width and height with 'x', so CROP 40 gives 256x336.
        String sizeText = "&size=" + getTileSize() + "x" + (getTileSize() + CROP * 2);
        String mapTypeText = "&maptype=" + mapType;
        String zoomText = "&zoom=" + zoom;
        return baseUrl + keyText + centerText + sizeText + mapTypeText + zoomText;
    }

    @Override
    public double latToTileY(double lat, int zoom) {
        // This is the Mercator row formula. At zoom 1, latitude 0 gives pf = 0 and 1 * π / π = 1,
        // the boundary between the two rows.
        double l = lat / 180 * Math.PI;
        double pf = Math.log(Math.tan(l) + 1/Math.cos(l));
        return Math.pow(2, zoom - 1) * (Math.PI - pf) / Math.PI;
    }

    @Override
    public double lonToTileX(double lon, int zoom) {
        // At zoom 3, longitude 90 gives 1 * 270 / 45 = 6 out of 8 columns.
        return Math.pow(2, zoom - 3) * (lon + 180) / 45;
    }

    @Override
    public double tileYToLat(int y, int zoom) {
        // Delegates to GisUtils with the 256-pixel tile size, the same call getTileUrl makes with
        // half-tile offsets.
        return GisUtils.tileYToLat(y, zoom, getTileSize());
    }

    @Override
    public double tileXToLon(int x, int zoom) {
        return GisUtils.tileXToLon(x, zoom, getTileSize());
    }
    
    /**
     * Synchronized because the shared DecimalFormat is not synchronized. Latitude comes first,
     * with at most six decimals, and a null location gives null.
     */
    public static synchronized String locationString(Location location) {
        if (location == null) {
            return null;
        }
        return LOCATION_FORMATTER.format(location.getLatitude()) + "," + LOCATION_FORMATTER.format(location.getLongitude());
    }
    
}
