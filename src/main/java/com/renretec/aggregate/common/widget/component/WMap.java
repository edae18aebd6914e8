/*
 * Holds the settings of a map widget component, which extends the topology settings. It keeps the
 * map source as a string id from the MAP_SOURCE constants, the zoom and whether it is detected,
 * offline tile storage, track length, a device mask, the location mode with a geo-location string
 * or latitude and longitude, marker size settings, and provider credentials. Every setter stores
 * the value as given and fires a property change with the old and new values. clone() relies on
 * the superclass alone.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.widget.context.WMapContext;

/**
 * A geographic map showing the devices at their locations, with their tracks and links.
 */
public class WMap extends WTopologyComponent
{
  /**
   * String ids that mapSource may hold; setMapSource itself accepts any string.
   */
  public static final String MAP_SOURCE_OFFLINE = "offline";
  public static final String MAP_SOURCE_OSM_MAPNIC = "osmMapnik";
  public static final String MAP_SOURCE_OSM_MAP_QUEST = "osmMapQuest";
  public static final String MAP_SOURCE_BING_ROADMAP = "bingRoadmap";
  public static final String MAP_SOURCE_BING_AERIAL = "bingAerial";
  public static final String MAP_SOURCE_BING_HYBRID = "bingHybrid";
  public static final String MAP_SOURCE_GOOGLE_ROADMAP = "googleRoadmap";
  public static final String MAP_SOURCE_GOOGLE_SATELLITE = "googleSatellite";
  public static final String MAP_SOURCE_GOOGLE_TERRAIN = "googleTerrain";
  public static final String MAP_SOURCE_GOOGLE_HYBRID = "googleHybrid";
  public static final String MAP_SOURCE_YANDEX_MAP = "yandexMap";
  public static final String MAP_SOURCE_YANDEX_SATELLITE = "yandexSatellite";
  public static final String MAP_SOURCE_YANDEX_HYBRID = "yandexHybrid";
  public static final String MAP_SOURCE_2GIS = "2gis";
  /**
   * Values for markerSizeType.
   */
  public static final int MARKER_SIZE_TYPE_FIXED = 0;
  public static final int MARKER_SIZE_TYPE_VARIABLE = 1;
  /**
   * Values for locationType. LOCATION_TYPE_AUTO is the default, LOCATION_TYPE_GEO goes with
   * geoLocation, and LOCATION_TYPE_COORDINATES goes with latitude and longitude by their names.
   */
  public static final int LOCATION_TYPE_AUTO = 0;
  public static final int LOCATION_TYPE_GEO = 1;
  public static final int LOCATION_TYPE_COORDINATES = 2;
  
  /**
   * On by default; zoom keeps its value of 12 whether or not this flag is set.
   */
  private boolean detectZoom = true;
  private int zoom = 12;
  /**
   * Defaults to the MAP_SOURCE_OSM_MAPNIC id, whose value is "osmMapnik".
   */
  private String mapSource = MAP_SOURCE_OSM_MAPNIC;
  /**
   * Defaults to "tiles"; it is stored as plain text and used by nothing in this class.
   */
  private String offlineMapStorage = "tiles";
  /**
   * Starts at 0.
   */
  private int trackLength = 0;
  /**
   * Built by ContextUtils.deviceContextPath with "*" for both path parts.
   */
  private String deviceMask = ContextUtils.deviceContextPath("*", "*");
  private int locationType = LOCATION_TYPE_AUTO;
  private String geoLocation = "";
  /**
   * The Google and Bing credential fields start null and are stored and fired like any other
   * string property.
   */
  private String googleClientId;
  private String googleApiKey;
  private String bingApiKey;
  /**
   * Starts at 7.0 with MARKER_SIZE_TYPE_FIXED.
   */
  private float markerSize = 7.0f;
  private int markerSizeType = MARKER_SIZE_TYPE_FIXED;
  /**
   * The default coordinates are float values, so they keep about seven significant digits.
   */
  private float latitude = 51.477222f;
  private float longitude = 0.0f;
  
  public WMap(String name)
  {
    super(name, "map", WMapContext.class, Cres.get().getString("wMap"), "gb_component_map", "ls_widgets_map");
    // Every new map starts at 400 by 400.
    setWidth(400);
    setHeight(400);
  }
  
  public boolean isDetectZoom()
  {
    return detectZoom;
  }
  
  public void setDetectZoom(boolean detectZoom)
  {
    boolean old = this.detectZoom;
    this.detectZoom = detectZoom;
    firePropertyChange("detectZoom", old, detectZoom);
  }
  
  public int getZoom()
  {
    return zoom;
  }
  
  public void setZoom(int zoom)
  {
    int old = this.zoom;
    this.zoom = zoom;
    firePropertyChange("zoom", old, zoom);
  }
  
  public String getMapSource()
  {
    return mapSource;
  }
  
  public void setMapSource(String mapSource)
  {
    String old = this.mapSource;
    this.mapSource = mapSource;
    firePropertyChange("mapSource", old, mapSource);
  }
  
  public String getOfflineMapStorage()
  {
    return offlineMapStorage;
  }
  
  public void setOfflineMapStorage(String offlineMapStorage)
  {
    String old = this.offlineMapStorage;
    this.offlineMapStorage = offlineMapStorage;
    firePropertyChange("offlineMapStorage", old, offlineMapStorage);
  }
  
  public int getTrackLength()
  {
    return trackLength;
  }
  
  public void setTrackLength(int trackLength)
  {
    int old = this.trackLength;
    this.trackLength = trackLength;
    firePropertyChange("trackLength", old, trackLength);
  }
  
  public String getDeviceMask()
  {
    return deviceMask;
  }
  
  public void setDeviceMask(String deviceMask)
  {
    String old = this.deviceMask;
    this.deviceMask = deviceMask;
    firePropertyChange("deviceMask", old, deviceMask);
  }
  
  public int getLocationType()
  {
    return locationType;
  }
  
  public void setLocationType(int locationType)
  {
    int old = this.locationType;
    this.locationType = locationType;
    firePropertyChange("locationType", old, locationType);
  }
  
  public String getGeoLocation()
  {
    return geoLocation;
  }
  
  public void setGeoLocation(String geoLocation)
  {
    String old = this.geoLocation;
    this.geoLocation = geoLocation;
    firePropertyChange("geoLocation", old, geoLocation);
  }
  
  public String getGoogleClientId()
  {
    return googleClientId;
  }
  
  public void setGoogleClientId(String googleClientId)
  {
    String old = this.googleClientId;
    this.googleClientId = googleClientId;
    firePropertyChange("googleClientId", old, googleClientId);
  }
  
  public String getGoogleApiKey()
  {
    return googleApiKey;
  }
  
  public void setGoogleApiKey(String googleApiKey)
  {
    String old = this.googleApiKey;
    this.googleApiKey = googleApiKey;
    firePropertyChange("googleApiKey", old, googleApiKey);
  }
  
  public String getBingApiKey()
  {
    return bingApiKey;
  }
  
  public void setBingApiKey(String bingApiKey)
  {
    String old = this.bingApiKey;
    this.bingApiKey = bingApiKey;
    firePropertyChange("bingApiKey", old, bingApiKey);
  }
  
  public float getMarkerSize()
  {
    return markerSize;
  }
  
  public void setMarkerSize(float markerSize)
  {
    float old = this.markerSize;
    this.markerSize = markerSize;
    firePropertyChange("markerSize", old, markerSize);
  }
  
  public int getMarkerSizeType()
  {
    return markerSizeType;
  }
  
  public void setMarkerSizeType(int markerSizeType)
  {
    int old = this.markerSizeType;
    this.markerSizeType = markerSizeType;
    firePropertyChange("markerSizeType", old, markerSizeType);
  }
  
  public float getLatitude()
  {
    return latitude;
  }
  
  public void setLatitude(float latitude)
  {
    float old = this.latitude;
    this.latitude = latitude;
    firePropertyChange("latitude", old, latitude);
  }
  
  public float getLongitude()
  {
    return longitude;
  }
  
  public void setLongitude(float longitude)
  {
    float old = this.longitude;
    this.longitude = longitude;
    firePropertyChange("longitude", old, longitude);
  }
  
  @Override
  public WMap clone()
  {
    return (WMap) super.clone();
  }
}
