/*
 * Base for map rendering back ends that tracks the viewport, zoom and location trails, while
 * subclasses do the drawing, property handling, stopping and zoom range. detectCenter fills in a
 * missing center from the map's location mode. getAndUpdateTrack loads a context's location
 * history once, caches it by context path and widens the viewport bounds with each point.
 * detectZoom then fixes the zoom, but only after a center exists, and once set it is never
 * recomputed. Track lists are capped at the component's track length by dropping their first
 * element.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.maps;

import com.google.code.geocoder.Geocoder;
import com.google.code.geocoder.GeocoderRequestBuilder;
import com.google.code.geocoder.model.GeocodeResponse;
import com.google.code.geocoder.model.GeocoderRequest;
import com.google.code.geocoder.model.GeocoderResult;
import com.google.code.geocoder.model.GeocoderStatus;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.data.Location;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.GisUtils;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetException;
import com.renretec.aggregate.common.widget.component.WMap;
import com.renretec.aggregate.common.widget.engine.WidgetEngine;

import java.security.InvalidKeyException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

public abstract class MapRendererDelegate
{
  private final MapSwingRenderer       renderer;
  /**
   * Keyed by context path; a Hashtable rejects null keys and values and synchronizes each call.
   */
  private final Map<String, List<Location>> tracks      = new Hashtable<String, List<Location>>();
  /**
   * Null until detectZoom sets it, so getZoom returns null before that.
   */
  private Integer zoom;

  public MapRendererDelegate(MapSwingRenderer renderer)
  {
    this.renderer = renderer;
  }
  
  abstract void render(final JPanel render);

  abstract void componentPropertyChanged(final String property);
  
  abstract void stop();
  
  abstract int getMaxZoom();
  
  abstract int getMinZoom();

  protected void detectZoom(final WMap map, final Viewport viewport)
  {
    // Does nothing once a zoom is set or while the center is unknown, so detectCenter must fill
    // the center first.
    if(zoom == null && viewport.getLatitute() != null && viewport.getLongitude() != null)
    {
      if (renderer.getComponent().isDetectZoom())
      {
        // Tries levels from three below the maximum down to one above the minimum and keeps the
        // first at which the whole bounding box fits; with a range of 1 to 18 it tests 15 down to
        // 2.
        for(int cur = getMaxZoom() - 3; cur > getMinZoom(); --cur)
        {
          // Derives the latitude and longitude limits half the panel height and width away from
          // the center at this level; the test below treats the first of each pair as the lower
          // limit.
          final double minla = GisUtils.googleLatPixDiff(viewport.getLatitute(), cur, map.getHeight() / 2);
          final double maxla = GisUtils.googleLatPixDiff(viewport.getLatitute(), cur, -map.getHeight() / 2);
          final double minlo = GisUtils.googleLonPixDiff(viewport.getLongitude(), cur, -map.getWidth() / 2);
          final double maxlo = GisUtils.googleLonPixDiff(viewport.getLongitude(), cur, map.getWidth() / 2);
          if(viewport.getMinLatitute() > minla && viewport.getMaxLatitute() < maxla && viewport.getMinLongitude() > minlo && viewport.getMaxLongitude() < maxlo)
          {
            zoom = cur;
            return;
          }
        }
        // No tested level fit the bounds, so the widest (minimum) zoom is used.
        zoom = getMinZoom();
      }
      else
      {
        // Clamps the configured zoom into range: with 1 to 18, a setting of 25 gives 18 and 0
        // gives 1.
        zoom = Math.max(Math.min(renderer.getComponent().getZoom(), getMaxZoom()), getMinZoom());
      }
    }
  }
  
  protected List<Location> getTrack(final String path)
  {
    return tracks.get(path);
  }
  
  protected void addTrack(final String path, final List<Location> track)
  {
    tracks.put(path, track);
  }

  protected void addTrackPoint(final List<Location> track, final Location tl)
  {
    // Appends, then drops the first element when over the limit; removing one per call keeps the
    // list within the track length, and a limit of zero leaves it empty.
    track.add(tl);
    
    if(track.size() > getRenderer().getComponent().getTrackLength())
      track.remove(0);
  }

  protected MapSwingRenderer getRenderer()
  {
    return renderer;
  }

  protected Integer getZoom()
  {
    return zoom;
  }
  
  protected static void detectCenter(final WMap map, final Viewport viewport) throws InvalidKeyException, WidgetException
  {
    // Each mode fills only coordinates that are still null; preset ones are kept.
    switch(map.getLocationType())
    {
      case WMap.LOCATION_TYPE_AUTO:
        // Center of the collected bounds
        if(viewport.getLatitute() == null || viewport.getLongitude() == null)
        {
          final double latitute = (viewport.getMinLatitute() + viewport.getMaxLatitute()) / 2D;
          // A NaN midpoint is stored as null, leaving the center unset so detectZoom skips.
          viewport.setLatitute(Double.isNaN(latitute) ? null : latitute);
          final double longitude = (viewport.getMinLongitude() + viewport.getMaxLongitude()) / 2D;
          viewport.setLongitude(Double.isNaN(longitude) ? null : longitude);
        }
        break;
      case WMap.LOCATION_TYPE_GEO:
        // Resolve the configured address through the geocoder
        if(viewport.getLatitute() == null || viewport.getLongitude() == null)
        {
          // Passes the client id and API key only when a non-empty client id is configured;
          // otherwise uses the keyless geocoder.
          Geocoder geocoder = map.getGoogleClientId() != null && map.getGoogleClientId().length() > 0 ? new Geocoder(map.getGoogleClientId(), map.getGoogleApiKey()) : new Geocoder();
          GeocoderRequest geocoderRequest = new GeocoderRequestBuilder().setAddress(map.getGeoLocation()).setLanguage("en").getGeocoderRequest();
          GeocodeResponse geocoderResponse = geocoder.geocode(geocoderRequest);
          // A null response, a non-OK status and an empty result list each abort with a
          // WidgetException.
          if(geocoderResponse == null)
          {
            throw new WidgetException("Unexpected error resolving geolocation");
          }
          else if(geocoderResponse.getStatus() != GeocoderStatus.OK)
          {
            throw new WidgetException("Error resolving geolocation: " + geocoderResponse.getStatus().value());
          }
          else if(geocoderResponse.getResults().size() == 0)
          {
            throw new WidgetException("Unknown geolocation: " + map.getGeoLocation());
          }
          // Uses the first result: its location becomes the center and its southwest/northeast box
          // widens the bounds.
          viewport.setLatitute(geocoderResponse.getResults().get(0).getGeometry().getLocation().getLat().doubleValue());
          viewport.setLongitude(geocoderResponse.getResults().get(0).getGeometry().getLocation().getLng().doubleValue());
          viewport.setMinLatitute(Math.min(viewport.getMinLatitute(), geocoderResponse.getResults().get(0).getGeometry().getViewport().getSouthwest().getLat().doubleValue()));
          viewport.setMaxLatitute(Math.max(viewport.getMaxLatitute(), geocoderResponse.getResults().get(0).getGeometry().getViewport().getNortheast().getLat().doubleValue()));
          viewport.setMinLongitude(Math.min(viewport.getMinLongitude(), geocoderResponse.getResults().get(0).getGeometry().getViewport().getSouthwest().getLng().doubleValue()));
          viewport.setMaxLongitude(Math.max(viewport.getMaxLongitude(), geocoderResponse.getResults().get(0).getGeometry().getViewport().getNortheast().getLng().doubleValue()));
        }
        break;
      case WMap.LOCATION_TYPE_COORDINATES:
        // Fixed coordinates from the component
        if(viewport.getLatitute() == null)
        {
          viewport.setLatitute(Float.valueOf(map.getLatitude()).doubleValue());
        }
        if(viewport.getLongitude() == null)
        {
          viewport.setLongitude(Float.valueOf(map.getLongitude()).doubleValue());
        }
        // Widens the bounds to include the center, so zoom detection works even without track
        // points.
        updateViewport(viewport, new Location(viewport.getLatitute(), viewport.getLongitude()));
        break;
    }
  }
  
  protected List<Location> getAndUpdateTrack(final WMap map, final Viewport viewport, final WidgetEngine engine, final Context con)
  {
    // History is loaded only on the first call for a path; later calls return the cached list
    // without touching the viewport.
    List<Location> track = getTrack(con.getPath());
    if(track == null)
    {
      track = new LinkedList<Location>();
      try
      {
        Context utilitiesContext = con.getRoot().get("utilities", engine.getCallerController());
        // Asks the root's "utilities" context to run "variableHistory" for this path's "location"
        // variable, limited to the track length.
        final DataTable history = utilitiesContext.callFunction("variableHistory", engine.getCallerController(), new Object[]{con.getPath(), "location", null, null, false, map.getTrackLength()});
        if(history.getRecordCount() > 0)
          Log.WIDGETS.info("Loaded track for " + con.getPath() + ", " + history.getRecordCount() + " points");            
        // Walks records from last to first, so points are appended in reverse record order.
        for(int i = history.getRecordCount() - 1; i >= 0; i--)
        {
          final DataRecord rec = history.getRecord(i);
          Float latitude = rec.getFloat("latitude");
          Float longitude = rec.getFloat("longitude");
          // Records lacking either coordinate are skipped and do not affect the bounds.
          if(latitude != null && longitude != null)
          {
            Location tl = new Location(latitude, longitude);
            updateViewport(viewport, tl);
            addTrackPoint(track, tl);
          }
        }
      }
      catch(Exception ex)
      {
        // Failures are reported as an exception event; the partial or empty track is still cached
        // below, so loading is not retried.
        getRenderer().getComponentContext().fireExceptionEvent(Res.get().getString("errLoadingTrack") + ": " + con.getPath(), ex);
      }
      
      addTrack(con.getPath(), track);
    }
    
    return track;
  }
  
  /**
   * Only ever widens the bounds to include the point, never shrinks them.
   */
  protected static void updateViewport(final Viewport viewport, final Location loc)
  {
    viewport.setMinLatitute(Math.min(viewport.getMinLatitute(), loc.getLatitude()));
    viewport.setMaxLatitute(Math.max(viewport.getMaxLatitute(), loc.getLatitude()));
    viewport.setMinLongitude(Math.min(viewport.getMinLongitude(), loc.getLongitude()));
    viewport.setMaxLongitude(Math.max(viewport.getMaxLongitude(), loc.getLongitude()));
  }
}
