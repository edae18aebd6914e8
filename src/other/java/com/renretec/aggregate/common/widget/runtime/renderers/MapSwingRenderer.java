/*
 * Renders a map widget as a label holding a static image fetched over HTTP from the Google Static
 * Maps API. The request URL is built from the widget's centre, zoom, size and map type, plus
 * markers and location tracks for matching devices. Each render runs renderImage on the engine's
 * executor and hands the result to the Swing event thread. Property changes, drags, wheel turns
 * and location updates on watched devices all start a new render. The zoom, latitude and longitude
 * fields cache the current view, and nulling them makes the next render recompute them.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableUpdateListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.data.Location;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.util.GisUtils;
import com.renretec.aggregate.common.widget.WMap;
import com.renretec.aggregate.common.widget.WidgetException;
import com.renretec.aggregate.common.widget.context.WMapContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import geo.google.GeoAddressStandardizer;
import geo.google.datamodel.GeoAddress;

import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.net.URL;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class MapSwingRenderer extends DefaultSwingComponentRenderer<WMap, WMapContext, JLabel, SwingRendererSupport> {
   
   /**
    * A URL longer than this makes renderImage fail with a WidgetException instead of sending the
    * request.
    */
   private static final int MAX_GOOGLE_URL_LENGTH = 2000;
   
   private JLabel render;

   /**
    * Null means the next render takes the configured zoom or detects one from the shown points;
    * the mouse handlers change it directly.
    */
   private Integer zoom;
   private Double latitude, longitude;
   /**
    * Recent locations per device path, capped at the widget's track length. History is loaded once
    * per path and then extended by update events.
    */
   private Map<String, List<Location>> tracks = new Hashtable<String, List<Location>>();
   private final Set<Context> listenedContexts = new CopyOnWriteArraySet<Context>();
   /**
    * True while renderImage runs, so location updates arriving meanwhile only record their point
    * and do not queue another render.
    */
   private boolean updating;
   
   public MapSwingRenderer(WMapContext componentContext, AbstractSwingWidgetEngine engine)
   {
      super(componentContext, engine);
   }

   @Override
   public JLabel createRender()
   {
      // The label shows the loading text at once; the fetched image replaces it when the
      // background work completes.
      render = new JLabel(Cres.get().getString("wLoadingMap"));
      render.setHorizontalAlignment(JLabel.CENTER);

      Thread thread = new Thread()
      {
         public void run()
         {
            try
            {
               final ImageIcon image = renderImage();
               // Swing components are changed only on the event thread, so the image is applied
               // through invokeLater.
               SwingUtilities.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     render.setText(null);
                     render.setIcon(image);
                     
                     // Drag and wheel handling is attached only after the first successful image,
                     // so the view cannot be moved while loading or after an initial failure.
                     MapMouseListener mml = new MapMouseListener();
                     render.addMouseListener(mml);
                     render.addMouseWheelListener(mml);
                  }
               });
            } catch (WidgetException ex)
            {
               processMapRenderingError(ex);
            }
         }
      };
      getEngine().getExecutorService().submit(thread);

      return render;
   }

   @Override
   public void componentPropertyChanged(String property)
   {
      // Clearing the cached zoom makes the next render reread it from the widget or detect it
      // again.
      if ("zoom".equals(property))
         zoom = null;
      
      // Any property in the location group invalidates the cached centre, so the next render
      // resolves it from the new settings.
      if (WMapContext.GROUP_LOCATION.equals(getComponentContext().getVariableDefinition(property).getGroup())) 
      {
         this.latitude = null;
         this.longitude = null;
      }

      super.componentPropertyChanged(property);

      initiateMapUpdate();
   }

   /**
    * Runs the same background render as createRender, but only swaps the image on the existing
    * label and adds no mouse listeners.
    */
   private void initiateMapUpdate() {
      Thread thread = new Thread()
      {
         public void run()
         {
            try
            {
               final ImageIcon image = renderImage();
               SwingUtilities.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     getRender().setText(null);
                     getRender().setIcon(image);
                  }
               });
            } catch (WidgetException ex)
            {
               processMapRenderingError(ex);
            }
         }
      };
      getEngine().getExecutorService().submit(thread);
   }

   public ImageIcon renderImage() throws WidgetException
   {
      updating = true;
      
      try
      {
         WMap map = getComponent();

         // Bounds start inverted so the first point sets both ends; if no point is seen they stay
         // infinite.
         Double minLatitude = Double.POSITIVE_INFINITY;
         Double minLongitude = Double.POSITIVE_INFINITY;
         Double maxLatitude = Double.NEGATIVE_INFINITY;
         Double maxLongitude = Double.NEGATIVE_INFINITY;

         // With detection off the configured zoom is used. With detection on, zoom stays null
         // until detectAndGetZoomLevel fits the bounds.
         if (!map.isDetectZoom() && zoom == null)
            zoom = map.getZoom();

         String baseText = "http://maps.google.com/maps/api/staticmap?sensor=false";
         String centerText = "";
         switch (map.getLocationType())
         {
            // Location type 0 centres on the cached centre when one exists and adds nothing to the
            // bounds.
            case 0:
               if (latitude != null && longitude != null)
                  centerText = "&center=" + GisUtils.googleLocationString(new Location(latitude, longitude));
               break;

            case 1:
               // Type 1 geocodes the widget's address only while no centre is cached and takes the
               // first result. An empty result throws, and the render ends in a WidgetException.
               if (latitude == null || longitude == null)
               {
            	   GeoAddressStandardizer st = new GeoAddressStandardizer("");
            	   List<GeoAddress> addresses = st.standardizeToGeoAddresses(map.getGeoLocation());
            	   latitude = addresses.get(0).getCoordinate().getLatitude();
            	   longitude = addresses.get(0).getCoordinate().getLongitude();
               }

               minLatitude = Math.min(minLatitude, latitude);
               maxLatitude = Math.max(maxLatitude, latitude);
               minLongitude = Math.min(minLongitude, longitude);
               maxLongitude = Math.max(maxLongitude, longitude);
               
               centerText = "&center=" + GisUtils.googleLocationString(new Location(latitude, longitude));
               break;

            case 2:
               // Type 2 takes the widget's fixed coordinates for whichever half of the cached
               // centre is missing.
               if (latitude == null)
                  latitude = new Double(map.getLatitude());
               
               if (longitude == null)
                  longitude = new Double(map.getLongitude());
               
               minLatitude = Math.min(minLatitude, latitude);
               maxLatitude = Math.max(maxLatitude, latitude);
               minLongitude = Math.min(minLongitude, longitude);
               maxLongitude = Math.max(maxLongitude, longitude);

               centerText = "&center=" + GisUtils.googleLocationString(new Location(latitude, longitude));
         }

         String sizeText = "&size=" + map.getWidth() + "x" + map.getHeight();

         String mapTypeText = "&maptype=" + map.getMapType();

         String markersText = "";
         String pathsText = "";
         List<List<Location>> shownTracks = new LinkedList<List<Location>>();
         if (map.getDeviceMask() != null)
         {
            List<Context> contexts = ContextUtils.expandMaskToContexts(map.getDeviceMask(), getEngine().getContextManager());
            if (contexts.size() > 0)
            {
               // All device markers share one markers parameter, and each located device appends
               // '|' and its coordinates.
               markersText = "&markers=color:0xFFDD00";

               for (Context con : contexts)
               {
                  // Devices that do not provide a location are skipped entirely: they get no
                  // marker, no listener and no track.
                  if (!GisUtils.isLocationProvider(con, null))
                     continue;

                  Location loc = GisUtils.getLocation(con, null);
                  if (loc != null)
                  {
                     minLatitude = Math.min(minLatitude, loc.getLatitude());
                     maxLatitude = Math.max(maxLatitude, loc.getLatitude());
                     minLongitude = Math.min(minLongitude, loc.getLongitude());
                     maxLongitude = Math.max(maxLongitude, loc.getLongitude());

                     markersText += "|" + GisUtils.googleLocationString(loc);
                  }

                  // stop() removes this listener from every context it was added to.
                  con.addEventListener("updated", locationUpdateListener);
                  listenedContexts.add(con);

                  // Tracks are kept only when the widget sets a positive track length.
                  if (map.getTrackLength() > 0)
                  {
                     List<Location> track = tracks.get(con.getPath());

                     if (track == null)
                     {
                        track = new LinkedList<Location>();

                        try
                        {
                           // History comes from the root's utilities context, where
                           // variableHistory is asked for the device's location variable, limited
                           // to the track length.
                           Context utilitiesContext = con.getRoot().get("utilities");
                           DataTable history = utilitiesContext.callFunction("variableHistory", new Object[]{con.getPath(), "location", null, false, map.getTrackLength()});
                           if (history.getRecordCount() > 0)
                              Logger.getLogger("ag.widgets").info("Loaded track for " + con.getPath() + ", " + history.getRecordCount() + " points");

                           for (DataRecord rec : history)
                           {
                              Float latitude = rec.getFloat("latitude");
                              Float longitude = rec.getFloat("longitude");

                              // History rows without both coordinates are skipped, and later rows
                              // are still read.
                              if (latitude == null || longitude == null)
                                 continue;

                              Location tl = new Location(latitude, longitude);

                              minLatitude = Math.min(minLatitude, tl.getLatitude());
                              maxLatitude = Math.max(maxLatitude, tl.getLatitude());
                              minLongitude = Math.min(minLongitude, tl.getLongitude());
                              maxLongitude = Math.max(maxLongitude, tl.getLongitude());

                              addTrackPoint(track, tl);
                           }
                        } catch (Exception ex)
                        {
                           Logger.getLogger("ag.widgets").warn("Error loading track for: " + con.getPath(), ex);
                        }

                        // The track is cached even when loading failed or found nothing, so
                        // history is requested only once per path.
                        tracks.put(con.getPath(), track);
                     }

                     // Empty tracks add no path parameter to the URL.
                     if (track.size() > 0)
                        shownTracks.add(track);
                  }
               }
            }
         }

         // With no centre yet, the map centres on the middle of the bounds. With no points the
         // bounds stay infinite, and +∞ plus -∞ gives NaN, so the centre falls back to latitude
         // 0.0 and longitude 0.0.
         if (centerText.isEmpty() && (latitude == null || longitude == null))
         {
            latitude = (minLatitude + maxLatitude) / 2;
            if (latitude.isNaN())
               latitude = 0.0;

            longitude = (minLongitude + maxLongitude) / 2;
            if (longitude.isNaN())
               longitude = 0.0;

            centerText = "&center=" + GisUtils.googleLocationString(new Location(latitude, longitude));
         }

         String zoomText = "";
         // Leaves zoom non-null, which the track encoding and the zoom parameter below both need.
         detectAndGetZoomLevel(map, latitude, longitude, minLatitude, maxLatitude, minLongitude, maxLongitude);

         for (List<Location> track : shownTracks)
            pathsText += "&path=color:0x0000ff|enc:" + GisUtils.encodeTrack(track, zoom.intValue(), 1);

         zoomText = "&zoom=" + zoom;

         String urlText = baseText + centerText + zoomText + sizeText + mapTypeText + markersText + pathsText;

         // Checked before any request, so many markers or long tracks fail with a message giving
         // the length.
         if (urlText.length() > MAX_GOOGLE_URL_LENGTH)
            throw new WidgetException("Maximum Google Maps URL length exceeded: " + urlText.length());

         Logger.getLogger("ag.widgets").debug("Google Maps request (" + urlText.length() + " chars): " + urlText);

         URL url = new URL(urlText);
         Image image = ImageIO.read(url);

         return new ImageIcon(image);
      } catch (Exception ex)
      {
         throw new WidgetException(ex.getMessage(), ex);
      } finally
      {
         // Cleared in finally so that a failed render does not leave later location updates unable
         // to start renders.
         updating = false;
      }
   }

   /**
    * Keeps at most the widget's track length of points, dropping the oldest; with a length of 3,
    * adding a fourth point removes the first.
    */
   private void addTrackPoint(List<Location> track, Location tl)
   {
      track.add(tl);
      
      if (track.size() > getComponent().getTrackLength()) 
         track.remove(0);
   }

   /**
    * Runs only while zoom is null. It tries levels from MAX_ZOOM - 5 downward and keeps the first
    * whose GisUtils extents for half the map height and width around the centre strictly contain
    * all bounds. MIN_ZOOM is never tested and serves as the fallback. With no points, the infinite
    * bounds pass the first test and zoom becomes MAX_ZOOM - 5.
    */
   private void detectAndGetZoomLevel(WMap map, double latitude, double longitude, double minLatitude, double maxLatitude, double minLongitude, double maxLongitude)
   {
      if (zoom == null)
      {
         int cur = WMap.MAX_ZOOM - 5;
         for (; cur > WMap.MIN_ZOOM; cur--)
         {
            double minla = GisUtils.googleLatPixDiff(latitude, cur, map.getHeight() / 2);
            double maxla = GisUtils.googleLatPixDiff(latitude, cur, -map.getHeight() / 2);
            double minlo = GisUtils.googleLonPixDiff(longitude, cur, -map.getWidth() / 2);
            double maxlo = GisUtils.googleLonPixDiff(longitude, cur, map.getWidth() / 2);

            if (minLatitude > minla && maxLatitude < maxla && minLongitude > minlo && maxLongitude < maxlo)
            {
               zoom = cur;
               break;
            }
         }

         if (zoom == null)
            zoom = WMap.MIN_ZOOM;
      }
   }

   /**
    * Logs the error, then shows its message in place of the image on the event thread.
    */
   private void processMapRenderingError(final WidgetException ex)
   {
      Logger.getLogger("ag.widgets").warn("Map rendering error: " + ex.getMessage(), ex);
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            getRender().setText(ex.getMessage());
            getRender().setIcon(null);
         }
      });
   }

   /**
    * Removes the listener from every context that renderImage registered it on.
    */
   public void stop()
   {
      for (Context con : listenedContexts)
         con.removeEventListener("updated", locationUpdateListener);

      listenedContexts.clear();

      super.stop();
   }

   /**
    * Turns a press and release into a shift of the cached centre and wheel turns into zoom steps;
    * both then start a new render.
    */
   private class MapMouseListener extends MouseAdapter
   {
      private MouseEvent event;
      
      public MapMouseListener()
      {
      }

      public void mousePressed(MouseEvent e)
      {
         event = e;
      }

      public void mouseReleased(MouseEvent e)
      {
         // A release without a recorded press is ignored.
         if (event == null)
            return;

         int deltaX = e.getPoint().x - event.getPoint().x;
         int deltaY = e.getPoint().y - event.getPoint().y;

         // Dragging has no effect until a render has set the centre and zoom.
         if (latitude != null && longitude != null && zoom != null)
         {
            // The drag distance is passed negated and converted to degrees at the current zoom.
            latitude = GisUtils.googleLatPixDiff(latitude.floatValue(), zoom, -deltaY);
            longitude = GisUtils.googleLonPixDiff(longitude.floatValue(), zoom, -deltaX);

            initiateMapUpdate();
         }

         Logger.getLogger("ag.widgets").debug("Movement: " + deltaX + "," + deltaY);
      }

      public void mouseWheelMoved(MouseWheelEvent e)
      {
         if (zoom != null)
         {
            int amount = e.getWheelRotation();
            // Turning the wheel up gives a negative rotation and so raises the zoom; the result is
            // clamped to the MIN_ZOOM..MAX_ZOOM range.
            int newZoom = Math.max(WMap.MIN_ZOOM, Math.min(WMap.MAX_ZOOM, zoom - amount));
            if (newZoom != zoom)
            {
               // Pointer offset from the label centre, converted below into a degree offset at the
               // old zoom.
               int dx = e.getX() - render.getWidth() / 2;
               int dy = e.getY() - render.getHeight() / 2;

               double dlat = GisUtils.googleLatPixDiff(latitude, zoom, dy) - latitude;
               double dlon = GisUtils.googleLonPixDiff(longitude, zoom, dx) - longitude;

               // Example: at zoom 10, one notch up (amount -1) gives zoom 11, scale 0.5 and sign
               // +1, so the centre moves half the pointer offset. One notch down (amount 1) gives
               // zoom 9, scale 1 and sign -1, so it moves a full offset the other way.
               double scale = amount < 0 ? Math.pow(2, amount) : 1; // Scale the offset only when zooming in
               double sdlat = dlat * scale;
               double sdlon = dlon * scale;
               latitude += sdlat * Math.signum(-amount);
               longitude += sdlon * Math.signum(-amount);
            }

            // Stored and re-rendered even when clamping left the zoom unchanged.
            zoom = newZoom;

            initiateMapUpdate();
         }
      }
   }

   /**
    * Attached to each located device in renderImage. Each location update extends that device's
    * track and, unless a render is already running, starts a new one.
    */
   private ContextEventListener locationUpdateListener = new VariableUpdateListener("location")
   {
      public void handleUpdate(Event event, DataTable variableValue) throws EventHandlingException
      {
         Float latitude = variableValue.rec().getFloat("latitude");
         Float longitude = variableValue.rec().getFloat("longitude");

         if (latitude != null && longitude != null)
         {
            List<Location> track = tracks.get(event.getContext());
            if (track == null)
            {
               track = new LinkedList<Location>();
               tracks.put(event.getContext(), track);
            }

            addTrackPoint(track, new Location(latitude, longitude));
         }

         if (!updating)
            initiateMapUpdate();
      }
   };
}
