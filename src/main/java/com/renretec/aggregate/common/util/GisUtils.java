/*
 * Converts between Web Mercator tile or pixel positions and latitude or longitude, and reads a
 * context's location from its "location" variable. The tile math works in tile units at any zoom,
 * while the pixel offsets assume 256-pixel tiles. getLocation() first checks through
 * isLocationProvider() that the variable is defined, then reads latitude and longitude from its
 * first record.
 */
package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Location;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Maps on the Web Mercator projection (tile numbers, pixels of 256-pixel tiles) and the location
 * of contexts that have one.
 */
public class GisUtils
{
  public static final String V_LOCATION = "location";
  public static final String VF_LATITUDE = "latitude";
  public static final String VF_LONGITUDE = "longitude";
  
  /**
   * Format of the location variable; its two fields get localised descriptions below.
   */
  public static final TableFormat VFT_LOCATION = new TableFormat(1, 1);
  
  static
  {
    VFT_LOCATION.addField("<" + VF_LATITUDE + "><F><F=N><D=" + Cres.get().getString("latitude") + ">");
    VFT_LOCATION.addField("<" + VF_LONGITUDE + "><F><F=N><D=" + Cres.get().getString("longitude") + ">");
  }
  
  private static final int GOOGLE_TILE_SIZE = 256;
  
  /**
   * Longitude of the west edge of tile column x (fractions allowed) at the zoom. The tile size does
   * not change the result, as tile numbers are the same for every tile size.
   */
  public static double tileXToLon(double x, int zoom, int tileSize)
  {
    // At a given zoom, 1 << zoom tile columns span 360 degrees. At zoom 1, x = 0 gives -180, x = 1
    // gives 0 and x = 2 gives 180.
    return x / (1 << zoom) * 360.0 - 180.0;
  }
  
  /**
   * Latitude of the north edge of tile row y (fractions allowed) at the zoom.
   */
  public static double tileYToLat(double y, int zoom, int tileSize)
  {
    // Inverse Mercator. At zoom 0, y = 0.5 gives n = 0 and latitude 0, while y = 0 gives n = pi
    // and about 85.05 degrees, the map's north edge.
    double n = Math.PI * (1 - 2 * y / (1 << zoom));
    return Math.toDegrees(Math.atan(Math.sinh(n)));
  }
  
  /**
   * The latitude that lies the given number of pixels below (negative: above) the latitude, at the
   * zoom of a 256-pixel tiled map.
   */
  public static double googleLatPixDiff(double latitude, int zoom, int pixels)
  {
    // Map width in pixels: 256 at zoom 0, 512 at zoom 1.
    double worldSize = GOOGLE_TILE_SIZE * (double) (1 << zoom);
    double sin = Math.sin(Math.toRadians(latitude));
    // Pixel row of the latitude, counted down from the north edge; latitude 0 gives worldSize / 2.
    double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    // Moves the row by the offset and converts back the same way as tileYToLat(). At zoom 0,
    // latitude 0 moved 128 pixels gives row 256, n = -pi and about -85.05, the south edge.
    double n = Math.PI * (1 - 2 * (y + pixels) / worldSize);
    return Math.toDegrees(Math.atan(Math.sinh(n)));
  }
  
  /**
   * The longitude that lies the given number of pixels right (negative: left) of the longitude.
   */
  public static double googleLonPixDiff(double longitude, int zoom, int pixels)
  {
    double worldSize = GOOGLE_TILE_SIZE * (double) (1 << zoom);
    // Longitude is linear in pixels: at zoom 0 one pixel is 360 / 256 = 1.40625 degrees. The
    // result is not wrapped into -180..180.
    return longitude + pixels * 360.0 / worldSize;
  }
  
  /**
   * Whether the context has a location variable.
   */
  public static boolean isLocationProvider(Context context, CallerController caller)
  {
    if (context == null)
    {
      return false;
    }
    // With a caller, the definition is looked up on the caller's behalf; without one, the plain
    // lookup is used.
    VariableDefinition vd = caller != null ? context.getVariableDefinition(V_LOCATION, caller) : context.getVariableDefinition(V_LOCATION);
    return vd != null;
  }
  
  /**
   * The location of the context, or null if it has none or does not know it now.
   */
  public static Location getLocation(Context context, CallerController caller) throws ContextException
  {
    if (!isLocationProvider(context, caller))
    {
      return null;
    }
    
    // The caller may be null here and is passed on as given.
    DataTable value = context.getVariable(V_LOCATION, caller);
    if (value == null || value.getRecordCount() == 0)
    {
      return null;
    }
    
    // Only the first record is read.
    DataRecord rec = value.rec();
    if (!rec.hasField(VF_LATITUDE) || !rec.hasField(VF_LONGITUDE))
    {
      return null;
    }
    
    // These fields are expected to hold numbers; any other value type fails the cast.
    Number latitude = (Number) rec.getValue(VF_LATITUDE);
    Number longitude = (Number) rec.getValue(VF_LONGITUDE);
    
    // A missing latitude or longitude gives null rather than a half-filled location.
    return latitude != null && longitude != null ? new Location(latitude.doubleValue(), longitude.doubleValue()) : null;
  }
}
