/*
 * Supplies map tiles to a JMapViewer by asking the Bing Maps imagery REST service for one static
 * image per tile. getTileUrl works out the geographic center of the tile and formats it with
 * locationString. It then adds the map type and the API key read from the owning
 * MapSwingRenderer's component. Each image is requested CROP pixels taller than a tile at both top
 * and bottom, so a viewer can trim that margin. Zoom runs from 0 to 21, with 256-pixel PNG tiles.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.maps;

import com.renretec.aggregate.common.data.Location;
import com.renretec.aggregate.common.util.GisUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;
import org.openstreetmap.gui.jmapviewer.tilesources.AbstractTileSource;

public class BingMapsTileSource extends AbstractTileSource {

    /**
     * Extra height in pixels requested above and below each tile. With 40, the service is asked
     * for an image 256 wide and 336 high.
     */
    public static int CROP = 40;
    public static final DecimalFormat LOCATION_FORMATTER = new DecimalFormat("####.######");

    static {
        // A fixed '.' separator keeps coordinates in URL form under any default locale, including
        // one that writes decimals with ','.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        LOCATION_FORMATTER.setDecimalFormatSymbols(dfs);        
    }
    
    private final MapSwingRenderer renderer;

    private final String mapType;
    
    public BingMapsTileSource(MapSwingRenderer renderer, String mapType) {
        this.renderer = renderer;
        this.mapType = mapType;
        
        setAttributionText("Bing Maps");
        setAttributionLinkURL("http://www.bing.com/maps/");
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
        return "Bing Maps";
    }

    @Override
    public String getTileUrl(int zoom, int tilex, int tiley) throws IOException {
        // Adding 0.5 to each index moves from the tile's corner to its center, and that point
        // becomes the center of the requested image.
        Double latitude = GisUtils.tileYToLat(tiley + 0.5, zoom, getTileSize());
        Double longitude = GisUtils.tileXToLon(tilex + 0.5, zoom, getTileSize());
        
        String baseUrl = "http://dev.virtualearth.net/REST/v1/Imagery/Map";
        String typeText = "/" + mapType;
        String locationText = "/" + locationString(new Location(latitude, longitude));
        String zoomText = "/" + zoom;
        String keyText = "/?key=" + renderer.getComponent().getBingApiKey();
        String sizeText = "&mapSize=" + getTileSize() + "," + (getTileSize() + CROP * 2);
        String formatText = "&fmt=png";
        return baseUrl + typeText + locationText + zoomText + keyText + sizeText + formatText;
    }

    @Override
    public double latToTileY(double lat, int zoom) {
        // This is the Mercator row formula. At zoom 2, latitude 0 gives pf = 0 and 2 * (π - 0) / π
        // = 2, the middle of four tile rows.
        double l = lat / 180 * Math.PI;
        double pf = Math.log(Math.tan(l) + 1/Math.cos(l));
        return Math.pow(2, zoom - 1) * (Math.PI - pf) / Math.PI;
    }

    @Override
    public double lonToTileX(double lon, int zoom) {
        // The result equals 2^zoom * (lon + 180) / 360. At zoom 2, longitude 0 gives 0.5 * 180 /
        // 45 = 2.
        return Math.pow(2, zoom - 3) * (lon + 180) / 45;
    }

    @Override
    public double tileYToLat(int y, int zoom) {
        return GisUtils.tileYToLat(y, zoom, getTileSize());
    }

    @Override
    public double tileXToLon(int x, int zoom) {
        return GisUtils.tileXToLon(x, zoom, getTileSize());
    }    
    
    /**
     * Synchronized because DecimalFormat instances are not synchronized and this one is shared.
     * Output has at most six decimals, so 12.3456789 becomes 12.345679. A null location gives
     * null.
     */
    public static synchronized String locationString(Location location) {
        if (location == null) {
            return null;
        }
        return LOCATION_FORMATTER.format(location.getLatitude()) + "," + LOCATION_FORMATTER.format(location.getLongitude());
    }
    
}
