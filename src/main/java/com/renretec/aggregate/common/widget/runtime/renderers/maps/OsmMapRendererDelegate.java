/*
 * Draws a device map in a Swing panel with JMapViewer: one marker per location-providing context
 * matched by the component's device mask, an optional track trail per device, and topology links
 * drawn as lines between markers. render(JPanel) builds the viewer, tile source and mouse
 * controller once, then render() centres the map and, when a mask is set, runs device loading on
 * the engine's executor. Each device is handled in a parallel task, but markers, polygons and
 * links are added to the viewer through SwingUtilities.invokeLater. Per-device "updated" listeners
 * then move markers, extend tracks and recolour markers. The mouse controller reads the shared
 * marker map to open or hover the device nearest the pointer.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.maps;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableUpdateListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.data.Link;
import com.renretec.aggregate.common.data.Location;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.GisUtils;
import com.renretec.aggregate.common.util.Pair;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetException;
import com.renretec.aggregate.common.widget.component.WMap;
import com.renretec.aggregate.common.widget.engine.WidgetEngine;
import com.renretec.aggregate.common.widget.runtime.util.ObjectClickHelper;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.openstreetmap.gui.jmapviewer.Coordinate;
import org.openstreetmap.gui.jmapviewer.DefaultMapController;
import org.openstreetmap.gui.jmapviewer.JMapViewer;
import org.openstreetmap.gui.jmapviewer.MapMarkerCircle;
import org.openstreetmap.gui.jmapviewer.MapPolygonImpl;
import org.openstreetmap.gui.jmapviewer.MemoryTileCache;
import org.openstreetmap.gui.jmapviewer.Style;
import org.openstreetmap.gui.jmapviewer.interfaces.ICoordinate;
import org.openstreetmap.gui.jmapviewer.interfaces.MapMarker;
import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;
import org.openstreetmap.gui.jmapviewer.tilesources.BingAerialTileSource;
import org.openstreetmap.gui.jmapviewer.tilesources.MapQuestOsmTileSource;
import org.openstreetmap.gui.jmapviewer.tilesources.OsmTileSource;

/**
 * Map renderer delegate whose marker and polygon maps are filled off the Swing thread and read on
 * it, so entries become visible only once the queued invokeLater tasks have run.
 */
public class OsmMapRendererDelegate extends MapRendererDelegate {

    /**
     * Alpha channel, out of 255, applied to evaluated marker colours; red (255,0,0) becomes
     * (255,0,0,200), which is slightly translucent.
     */
    private static final int ALPHA = 200;

    private CroppingMapViewer viewer;
    private JPanel render;

    private DefaultMapController controller;
    /**
     * Device markers keyed by context path; the mouse controller, the update listeners and
     * processLink all look markers up here.
     */
    private final Map<String, CustomMarkerCircle> markers = new HashMap<String, CustomMarkerCircle>();
    private final Map<String, MapPolygonImpl> polygons = new HashMap<String, MapPolygonImpl>();
    /**
     * Link lines keyed by the (source path, target path) pair of their link, so a location update
     * can find every line touching a moved device.
     */
    private final Map<Pair<String, String>, MapPolygonImpl> topologyPolygons = new HashMap<Pair<String, String>, MapPolygonImpl>();
    /**
     * Copy-on-write because device tasks add to it from executor threads while stop() may iterate
     * it.
     */
    private final Set<Context> listenedContexts = new CopyOnWriteArraySet<Context>();

    public OsmMapRendererDelegate(MapSwingRenderer renderer) {
        super(renderer);
    }

    @Override
    void render(JPanel render) {
        this.render = render;

        try {
            // The second argument comes from the processor count, e.g. 4 processors give 8.
            viewer = new CroppingMapViewer(new MemoryTileCache(), Runtime.getRuntime().availableProcessors() * 2);
            // The viewer must exist before this call, because several tile-source branches set its
            // crop size.
            viewer.setTileSource(createTileSource());
            controller = new MapController(viewer);
            // Double clicks are taken by MapController.mouseClicked to open the nearest device, so
            // built-in double-click zoom would conflict with it.
            controller.setDoubleClickZoomEnabled(false);
            controller.setMovementMouseButton(MouseEvent.BUTTON1);

            // Positions the map and starts device loading before the viewer is added to the panel.
            render();

            render.add(viewer, BorderLayout.CENTER);
        } catch (Exception ex) {
            // Any failure, including an unknown map source or a missing offline folder, replaces
            // the map with an error label.
            processMapRenderingError(ex);
        }
    }

    private void render() throws InvalidKeyException, WidgetException {
        final WMap map = getRenderer().getComponent();

        // A fresh viewport collects the bounds of this pass's device locations; devices found
        // later widen it through updateViewport.
        Viewport viewport = new Viewport(null, null);

        if (map.getDeviceMask() != null) {
            // Centres at once from what is known now, so the map shows something before devices
            // load; processDevices centres again afterwards.
            detectZoomAndCenter(map, viewport);

            // Device loading blocks on many context calls, so it runs on the engine's executor
            // instead of the calling thread.
            getRenderer().getEngine().getExecutorService().submit(new Runnable() {
                public void run() {
                    processDevices(map, viewport);
                }
            });
        } else {
            // Without a device mask there are no markers, so only the initial position is set.
            detectZoomAndCenter(map, viewport);
        }
    }

    /**
     * Synchronized so that two overlapping re-renders cannot clear and refill the marker and
     * polygon maps at the same time.
     */
    private synchronized void processDevices(final WMap map, Viewport viewport) {
        try {
            // Starts each pass from an empty map; these removals happen on the calling executor
            // thread, while the new additions are queued to the Swing thread.
            viewer.removeAllMapMarkers();
            viewer.removeAllMapPolygons();
            markers.clear();
            polygons.clear();

            final WidgetEngine engine = getRenderer().getEngine();

            // Every context matched by the mask becomes one task; contexts that are not location
            // providers are skipped inside processDevice.
            List<Context> contexts = ContextUtils.expandMaskToContexts(map.getDeviceMask(), engine.getServerContextManager(), engine.getCallerController());

            final Expression labelExpression = new Expression(map.getDescriptionExpression());
            final Expression colorExpression = new Expression(map.getColorExpression());

            // With no matched contexts, topology loading is skipped and the map is only
            // re-centred.
            if (contexts.size() > 0) {
                List<Callable<Exception>> tasks = new LinkedList<Callable<Exception>>();

                for (final Context con : contexts) {
                    Callable<Exception> task = new Callable<Exception>() {
                        @Override
                        public Exception call() {
                            return processDevice(map, viewport, engine, labelExpression, colorExpression, con);
                        }
                    };
                    tasks.add(task);
                }

                // invokeAll returns once every task has finished, so every marker-adding runnable
                // has already been queued before loadTopology queues its link runnables.
                List<Future<Exception>> results = engine.getExecutorService().invokeAll(tasks);

                for (Future<Exception> result : results) {
                    // Tasks return their exception instead of throwing it; the first non-null one,
                    // in context order, is rethrown and reported, and later ones are ignored.
                    Exception ex = result.get();

                    if (ex != null) {
                        throw ex;
                    }
                }

                // Links are queued after the markers on the Swing event queue, which runs them in
                // order, so processLink can find both endpoint markers.
                loadTopology(map, engine);
            }

            // Re-centres using the bounds gathered from all device locations in this pass.
            detectZoomAndCenter(map, viewport);
        } catch (Exception ex) {
            processMapRenderingError(ex);
        }
    }

    /**
     * Asks the server's "utilities" context for a link table built from the component's topology
     * expressions and queues one line per link.
     */
    private void loadTopology(final WMap m, final WidgetEngine engine) throws AggreGateException {
        Context utilsContext = engine.getServerContextManager().get("utilities", engine.getCallerController());

        // A missing utilities context fails the whole pass, which processDevices reports as a
        // rendering error.
        if (utilsContext == null) {
            throw new AggreGateException(Cres.get().getString("conNotAvail") + "utilities");
        }

        String provider = m.getProvider();

        // An empty provider means no topology is configured, so nothing is fetched.
        if (StringUtils.isEmpty(provider)) {
            return;
        }

        String verticesMask = m.getDeviceMask();

        // The argument order must match what the "topology" function expects: provider, vertex
        // mask, then the topology, source, target, description, colour, type, interface, directed,
        // width, link description and link colour expressions.
        DataTable topologyData = utilsContext.callFunction("topology", engine.getCallerController(), new Object[]{provider, verticesMask, m.getTopologyExpression(), m.getSourceExpression(), m.getTargetExpression(), m.getDescriptionExpression(), m.getColorExpression(), m.getTypeExpression(), m.getInterfaceExpression(), m.getDirectedExpression(), m.getWidthExpression(), m.getLinkDescriptionExpression(), m.getLinkColorExpression()});

        // Converts each table record into a Link bean using Link.FORMAT.
        List<Link> topology = DataTableConversion.beansFromTable(topologyData, Link.class, Link.FORMAT, true);

        for (final Link link : topology) {
            // Each link is drawn on the Swing thread because processLink reads the markers map and
            // adds to the viewer.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    processLink(m, link);
                }
            });
        }
    }

    /**
     * detectCenter and detectZoom fill the viewport; the viewer is then moved to the result.
     */
    private void detectZoomAndCenter(WMap map, Viewport viewport) throws InvalidKeyException, WidgetException {
        detectCenter(map, viewport);
        detectZoom(map, viewport);

        // Falls back to latitude 0 and longitude 0 when no centre is known, and to the tile
        // source's minimum zoom when no zoom is set.
        viewer.setDisplayPositionByLatLon(viewport.getLatitute() != null ? viewport.getLatitute() : 0, viewport.getLongitude() != null ? viewport.getLongitude() : 0, getZoom() != null ? getZoom() : getMinZoom());
    }

    /**
     * Picks the tile source for the component's map-source setting; branches that serve cropped
     * tiles also set the viewer's crop size before returning.
     */
    private TileSource createTileSource() {
        String mapSource = getRenderer().getComponent().getMapSource();

        // The offline source reads tiles from a local folder, which must exist and be a directory;
        // otherwise an IllegalStateException ends rendering.
        if (WMap.MAP_SOURCE_OFFLINE.equals(mapSource)) {
            File folder = new File(getRenderer().getComponent().getOfflineMapStorage().trim());

            if (!folder.exists()) {
                throw new IllegalStateException("Folder doesn't exists: " + folder.getAbsolutePath());
            }

            if (!folder.isDirectory()) {
                throw new IllegalStateException("Not a folder: " + folder.getAbsolutePath());
            }

            try {
                // The folder is passed as a file URL string.
                return new OfflineOsmTileSource(folder.toURI().toURL().toString(), 1, 18);
            } catch (MalformedURLException ex) {
                throw new IllegalStateException("Error parsing folder name '" + folder.getAbsolutePath() + "': " + ex.getMessage());
            }
        } else if (WMap.MAP_SOURCE_OSM_MAPNIC.equals(mapSource)) {
            return new OsmTileSource.Mapnik();
        } else if (WMap.MAP_SOURCE_OSM_MAP_QUEST.equals(mapSource)) {
            return new MapQuestOsmTileSource();
        } else if (WMap.MAP_SOURCE_BING_ROADMAP.equals(mapSource)) {
            viewer.setCropSize(BingMapsTileSource.CROP);

            return new BingMapsTileSource(getRenderer(), "Road");
        } else if (WMap.MAP_SOURCE_BING_AERIAL.equals(mapSource)) {
            return new BingAerialTileSource();
        } else if (WMap.MAP_SOURCE_BING_HYBRID.equals(mapSource)) {
            viewer.setCropSize(BingMapsTileSource.CROP);

            return new BingMapsTileSource(getRenderer(), "AerialWithLabels");
        } else if (WMap.MAP_SOURCE_GOOGLE_ROADMAP.equals(mapSource)) {
            viewer.setCropSize(GoogleMapsTileSource.CROP);

            return new GoogleMapsTileSource(getRenderer(), "roadmap");
        } else if (WMap.MAP_SOURCE_GOOGLE_SATELLITE.equals(mapSource)) {
            viewer.setCropSize(GoogleMapsTileSource.CROP);

            return new GoogleMapsTileSource(getRenderer(), "satellite");
        } else if (WMap.MAP_SOURCE_GOOGLE_TERRAIN.equals(mapSource)) {
            viewer.setCropSize(GoogleMapsTileSource.CROP);

            return new GoogleMapsTileSource(getRenderer(), "terrain");
        } else if (WMap.MAP_SOURCE_GOOGLE_HYBRID.equals(mapSource)) {
            viewer.setCropSize(GoogleMapsTileSource.CROP);

            return new GoogleMapsTileSource(getRenderer(), "hybrid");
        } else if (WMap.MAP_SOURCE_YANDEX_MAP.equals(mapSource)) {
            viewer.setCropSize(YandexMapsTileSource.CROP);

            return new YandexMapsTileSource("map");
        } else if (WMap.MAP_SOURCE_YANDEX_SATELLITE.equals(mapSource)) {
            viewer.setCropSize(YandexMapsTileSource.CROP);

            return new YandexMapsTileSource("sat");
        } else if (WMap.MAP_SOURCE_YANDEX_HYBRID.equals(mapSource)) {
            viewer.setCropSize(YandexMapsTileSource.CROP);

            return new YandexMapsTileSource("sat,skl");
        } else if (WMap.MAP_SOURCE_2GIS.equals(mapSource)) {
            viewer.setCropSize(DoubleGisTileSource.CROP);
            return new DoubleGisTileSource();
        } else {
            // An unrecognised map source aborts rendering through render(JPanel)'s error handling.
            throw new IllegalStateException("Unknown map source type: " + mapSource);
        }
    }

    /**
     * Reports the failure as a component exception event, then shows its message in place of the
     * map.
     */
    private void processMapRenderingError(final Exception ex) {
        getRenderer().getComponentContext().fireExceptionEvent(Res.get().getString("errMapRendering") + ": " + ex.getMessage(), ex);

        // The panel is changed on the Swing thread because this method is also called from
        // executor threads.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                render.removeAll();

                // Uses toString() when the exception has no message, so the label is never blank.
                JLabel error = new JLabel(ex.getMessage() != null ? ex.getMessage() : ex.toString());
                render.add(error, BorderLayout.CENTER);
            }
        });
    }

    @Override
    void componentPropertyChanged(String property) {
        try {
            render();
        } catch (Exception ex) {
            processMapRenderingError(ex);
        }
    }

    /**
     * Zoom limits come from whichever tile source createTileSource installed.
     */
    @Override
    public int getMaxZoom() {
        return viewer.getTileController().getTileSource().getMaxZoom();
    }

    @Override
    public int getMinZoom() {
        return viewer.getTileController().getTileSource().getMinZoom();
    }

    /**
     * Removes both update listeners from every context the mask now matches and from every
     * context they were added to.
     */
    @Override
    void stop() {
        // The mask is read again, so contexts it matches now are cleared as well as those recorded
        // in listenedContexts.
        String mask = getRenderer().getComponent().getDeviceMask();

        if (mask != null) {
            for (Context con : ContextUtils.expandMaskToContexts(mask, getRenderer().getEngine().getServerContextManager())) {
                con.removeEventListener("updated", locationUpdateListener);
                con.removeEventListener("updated", statusUpdateListener);
            }
        }

        for (Context con : listenedContexts) {
            con.removeEventListener("updated", locationUpdateListener);
            con.removeEventListener("updated", statusUpdateListener);
        }

        // Cleared so that a later stop() does not repeat the removals.
        listenedContexts.clear();
    }

    /**
     * Rebuilds the polygon's points from the track, in place, and returns the same polygon.
     */
    private MapPolygonImpl updatePolygon(MapPolygonImpl polygon, List<Location> track) {
        List<ICoordinate> coordinates = new LinkedList<ICoordinate>();

        for (Location tp : track) {
            coordinates.add(new Coordinate(tp.getLatitude(), tp.getLongitude()));
        }

        // The track is appended a second time in reverse, e.g. points A, B, C give A, B, C, C, B,
        // A, so the closed outline encloses no area and traces the path.
        int s = track.size();

        for (int i = s - 1; i >= 0; i--) {
            coordinates.add(new Coordinate(track.get(i).getLatitude(), track.get(i).getLongitude()));
        }

        // Old points are removed first, so the polygon always mirrors the current track and does
        // not grow with each update.
        polygon.getPoints().clear();

        for (ICoordinate coordinate : coordinates) {
            List points = polygon.getPoints();
            points.add(coordinate);
        }

        return polygon;
    }

    private void updateTopologyPolygon(MapPolygonImpl polygon, MapMarker sourceMarker, MapMarker targetMarker) {
        // A line is drawn only when both endpoint markers exist; otherwise the polygon is left as
        // it was.
        if (sourceMarker == null || targetMarker == null) {
            return;
        }

        List points = polygon.getPoints();

        points.clear();

        // Returning to the source makes the polygon render as a single line
        points.add(sourceMarker);
        points.add(targetMarker);
        points.add(sourceMarker);
    }

    /**
     * Initialised after the superclass constructor has run, so getRenderer() already returns the
     * renderer here.
     */
    private final ContextEventListener locationUpdateListener = new VariableUpdateListener("location", getRenderer().getComponent().hashCode()) {

        public void handleUpdate(final Event e, final DataTable variableValue) throws EventHandlingException {
            final Float latitude = variableValue.rec().getFloat("latitude");
            final Float longitude = variableValue.rec().getFloat("longitude");

            // Updates without both coordinates are ignored, so the marker and track stay as they
            // were.
            if (latitude != null && longitude != null) {
                // All map and viewer changes are applied on the Swing thread, where
                // processDevice's queued additions also run.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MapMarkerCircle marker = markers.get(e.getContext());

                        if (marker != null) {
                            marker.setLat(latitude);
                            marker.setLon(longitude);
                        }

                        // A device that had no track before gets a new one registered, so later
                        // updates extend it.
                        List<Location> track = getTrack(e.getContext());

                        if (track == null) {
                            track = new LinkedList<Location>();
                            addTrack(e.getContext(), track);
                        }

                        // addTrackPoint controls how the track grows; the polygon below is rebuilt
                        // from the whole track.
                        addTrackPoint(track, new Location(latitude, longitude));

                        MapPolygonImpl polygon = polygons.get(e.getContext());

                        if (polygon != null) {
                            updatePolygon(polygon, track);
                        }

                        // Every link with this device at either end is re-pointed to the current
                        // markers.
                        for (Map.Entry<Pair<String, String>, MapPolygonImpl> entry : topologyPolygons.entrySet()) {
                            if (Util.equals(entry.getKey().getFirst(), e.getContext()) || Util.equals(entry.getKey().getSecond(), e.getContext())) {
                                updateTopologyPolygon(entry.getValue(), markers.get(entry.getKey().getFirst()), markers.get(entry.getKey().getSecond()));
                            }
                        }

                        // One repaint after all marker, track and link changes.
                        viewer.repaint();
                    }
                });
            }
        }
    };

    /**
     * Recolours a device's marker from the "color" field of its "status" variable.
     */
    private final ContextEventListener statusUpdateListener = new VariableUpdateListener("status", getRenderer().getComponent().hashCode()) {

        public void handleUpdate(final Event e, final DataTable variableValue) throws EventHandlingException {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Color color = variableValue.rec().getColor("color");

                    MapMarkerCircle marker = markers.get(e.getContext());

                    if (marker != null) {
                        // A status without a colour makes the marker opaque white; otherwise the
                        // colour gets ALPHA, e.g. (0,128,0) becomes (0,128,0,200).
                        color = color != null ? new Color(color.getRed(), color.getGreen(), color.getBlue(), ALPHA) : new Color(255, 255, 255, 255);

                        marker.setBackColor(color);

                        viewer.repaint();
                    }
                }
            });
        }
    };

    /**
     * Mouse controller that hit-tests the pointer against every marker's screen position.
     */
    private class MapController extends DefaultMapController {
        /**
         * Path of the marker last reported as hovered, or null when none; used to send each hover
         * change only once.
         */
        public String previousPath;

        public MapController(JMapViewer map) {
            super(map);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // Only a left-button double click opens a device; every click is still passed to the
            // default controller at the end.
            if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                String closestPath = null;
                // Starts above any real distance, so with no markers closestPath stays null and
                // the threshold test fails.
                double closestDistance = Integer.MAX_VALUE;

                for (Map.Entry<String, CustomMarkerCircle> entry : markers.entrySet()) {
                    Point p = viewer.getMapPosition(entry.getValue().getCoordinate());

                    if (p == null) {
                        continue;
                    }

                    // Manhattan distance in pixels, e.g. click (100,100) and marker (102,101) give
                    // 2 + 1 = 3.
                    double distance = Math.abs(e.getX() - p.getX()) + Math.abs(e.getY() - p.getY());

                    if (closestDistance > distance) {
                        closestDistance = distance;
                        closestPath = entry.getKey();
                    }
                }

                Log.WIDGETS.debug("Device clicked on a map: " + closestPath + ", distance: " + closestDistance);

                // Opens the nearest device with the component's preferred action only when it is
                // within the threshold.
                if (closestDistance < getThreshold()) {
                    Context con = getRenderer().getEngine().getServerContextManager().get(closestPath, getRenderer().getEngine().getCallerController());
                    ObjectClickHelper.processClick(con, getRenderer().getEngine().getConnector(), getRenderer().getComponent().getPreferredAction());
                }
            }

            // Still passed on so the default controller handles the click as well.
            super.mouseClicked(e);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            // Same nearest-marker search as a click, repeated on every move.
            String closestPath = null;
            double closestDistance = Integer.MAX_VALUE;

            for (Map.Entry<String, CustomMarkerCircle> entry : markers.entrySet()) {
                Point p = viewer.getMapPosition(entry.getValue().getCoordinate());

                if (p == null) {
                    continue;
                }

                double distance = Math.abs(e.getX() - p.getX()) + Math.abs(e.getY() - p.getY());

                if (closestDistance > distance) {
                    closestDistance = distance;
                    closestPath = entry.getKey();
                }
            }

            // Inside the threshold the cursor becomes a hand; outside it returns to default.
            if (closestDistance < getThreshold()) {
                // Fires "hover" with the path and marker coordinates only when the nearest marker
                // changes, not on each move over the same one.
                if (closestPath != null && !Util.equals(closestPath, previousPath)) {
                    MapMarkerCircle marker = markers.get(closestPath);

                    if (marker != null) {
                        Coordinate coord = marker.getCoordinate();
                        getRenderer().getComponentContext().fireEvent("hover", closestPath, coord.getLat(), coord.getLon());
                    }

                    previousPath = closestPath;
                }

                viewer.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            } else {
                viewer.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

                // Leaving a marker fires one "hover" with no arguments, and previousPath then
                // being null stops it repeating.
                if (previousPath != null) {
                    getRenderer().getComponentContext().fireEvent("hover");
                }

                previousPath = null;
            }

            super.mouseMoved(e);
        }

        /**
         * Hit radius is the marker size but at least 5 pixels, e.g. a size-3 marker still gets 5.
         */
        private float getThreshold() {
            return Math.max(5.0F, getRenderer().getComponent().getMarkerSize());
        }
    }

    /**
     * Builds the marker and optional track for one device and subscribes to its updates; failures
     * are returned, not thrown, so processDevices can collect them from the futures.
     */
    private Exception processDevice(WMap map, Viewport viewport, WidgetEngine engine, Expression labelExpression, Expression colorExpression, final Context deviceContext) {
        try {
            // Contexts that are not location providers get no marker and no listeners.
            if (!GisUtils.isLocationProvider(deviceContext, null)) {
                return null;
            }

            // A location provider with no current location gets no marker, but is still subscribed
            // below, so later updates can still reach it.
            Location loc = GisUtils.getLocation(deviceContext, null);

            if (loc != null) {
                // Widens the pass's viewport so the final centring includes this device.
                updateViewport(viewport, loc);

                Style style = MapMarkerCircle.getDefaultStyle();
                style.setColor(map.getForeground());
                style.setFont(map.getFont());

                // Fixed-size markers keep their size on screen; any other size type scales with
                // zoom.
                MapMarker.STYLE sizeType = map.getMarkerSizeType() == WMap.MARKER_SIZE_TYPE_FIXED ? MapMarker.STYLE.FIXED : MapMarker.STYLE.VARIABLE;

                // Expressions are evaluated against the device's own context, so each marker gets
                // its own colour and label.
                Evaluator evaluator = new Evaluator(deviceContext.getContextManager(), deviceContext, null, engine.getCallerController());
                Color color = evaluator.evaluateToColor(colorExpression);

                // Colours get ALPHA translucency; a null colour falls back to dark gray.
                color = color != null ? new Color(color.getRed(), color.getGreen(), color.getBlue(), ALPHA) : Color.DARK_GRAY;

                final CustomMarkerCircle marker = new CustomMarkerCircle(null, null, new Coordinate(loc.getLatitude(), loc.getLongitude()), map.getMarkerSize(), sizeType, style);
                marker.setBackColor(color);
                marker.setName(evaluator.evaluateToString(labelExpression));
                marker.setTextColor(map.getForeground());

                // Marker creation runs on the executor, while adding it to the viewer and map is
                // queued to the Swing thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        viewer.addMapMarker(marker);
                        markers.put(deviceContext.getPath(), marker);
                    }
                });

                // Tracks are drawn only when the component keeps a positive track length.
                if (map.getTrackLength() > 0) {
                    List<Location> track = getAndUpdateTrack(map, viewport, engine, deviceContext);

                    if (track != null && track.size() > 0) {
                        style = MapPolygonImpl.getDefaultStyle();
                        style.setColor(map.getBackground());
                        style.setFont(map.getFont());

                        // updatePolygon fills this empty polygon from the track.
                        MapPolygonImpl emptyPolygon = new MapPolygonImpl(null, null, new LinkedList<ICoordinate>(), style);
                        final MapPolygonImpl polygon = updatePolygon(emptyPolygon, track);

                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                viewer.addMapPolygon(polygon);
                                polygons.put(deviceContext.getPath(), polygon);
                            }
                        });
                    }
                }
            }

            // Both listeners are recorded in listenedContexts so stop() can remove them.
            deviceContext.addEventListener("updated", locationUpdateListener);
            deviceContext.addEventListener("updated", statusUpdateListener);
            listenedContexts.add(deviceContext);

            return null;
        } catch (Exception ex) {
            return ex;
        }
    }

    /**
     * Draws one topology link between the markers of its source and target paths; runs on the
     * Swing thread after all device markers of the pass were queued.
     */
    private void processLink(WMap map, final Link link) {
        MapMarker sourceMarker = markers.get(link.getSource());
        MapMarker targetMarker = markers.get(link.getTarget());

        // Links with an endpoint that has no marker are skipped, e.g. a device without a location.
        if (sourceMarker == null || targetMarker == null) {
            return;
        }

        Style style = MapPolygonImpl.getDefaultStyle();
        // Colour falls back from the link colour to the source colour, then to the target colour.
        style.setColor(link.getColor() != null ? link.getColor() : link.getSourceColor() != null ? link.getSourceColor() : link.getTargetColor());
        style.setFont(map.getFont());
        style.setStroke(new BasicStroke(link.getWidth()));

        MapPolygonImpl polygon = new MapPolygonImpl(null, null, new LinkedList<ICoordinate>(), style);

        // HTML descriptions are not used as the line name; plain text ones are.
        if (link.getDescription() != null && !link.getDescription().trim().startsWith("<html>")) {
            polygon.setName(link.getDescription());
        }

        updateTopologyPolygon(polygon, sourceMarker, targetMarker);

        viewer.addMapPolygon(polygon);

        // A later link with the same source and target replaces the map entry, while the earlier
        // line stays on the viewer.
        topologyPolygons.put(new Pair<String, String>(link.getSource(), link.getTarget()), polygon);
    }
}
