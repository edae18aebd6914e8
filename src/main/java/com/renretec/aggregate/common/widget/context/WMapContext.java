/*
 * Declares the configurable variables and the hover event of a map widget context built on the
 * topology context. Static table formats describe the single field of each variable, and a static
 * block adds fields, selection lists and enable bindings to the formats that were created empty.
 * Variable definitions wrap those formats with localized descriptions and group names, and
 * createVariableDefinitions swaps a set of inherited definitions for them. Java runs static
 * initializers in textual order, so every format is complete before a definition refers to it.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WMap;

/**
 * Parameterizes the topology base with WComponentContext children and the WMap component type;
 * apart from the constructor and the definitions override, every member here is static.
 */
public class WMapContext extends WTopologyContext<WComponentContext, WMap> {
    /**
     * Variable names; each one is both the definition name and the field name inside that
     * variable's format, and the binding expressions below refer to fields by these names in
     * braces.
     */
    public static final String V_DETECT_ZOOM = "detectZoom";    public static final String V_ZOOM = "zoom";
    public static final String V_MAP_SOURCE = "mapSource";
    public static final String V_OFFLINE_MAP_STORAGE = "offlineMapStorage";
    public static final String V_TRACK_LENGTH = "trackLength";
    public static final String V_LOCATION_TYPE = "locationType";
    public static final String V_GEO_LOCATION = "geoLocation";
    public static final String V_GOOGLE_CLIENT_ID = "googleClientId";
    public static final String V_GOOGLE_API_KEY = "googleApiKey";
    public static final String V_BING_API_KEY = "bingApiKey";
    public static final String V_MARKER_SIZE = "markerSize";
    public static final String V_MARKER_SIZE_TYPE = "markerSizeType";
    public static final String V_LATITUDE = "latitude";
    public static final String V_LONGITUDE = "longitude";
    public static final String V_DEVICE_MASK = "deviceMask";

    /**
     * Name of the hover event and of its three fields; the latitude and longitude field names
     * repeat the strings of the matching variable names but belong to the event's own format.
     */
    public static final String E_HOVER = "hover";
    public static final String EF_HOVER_NODE = "node";
    public static final String EF_HOVER_LATITUDE = "latitude";
    public static final String EF_HOVER_LONGITUDE = "longitude";

    /**
     * Formats built from only the two numeric arguments start without fields; the static block
     * adds the field, the selection values and the bindings to each of them, and to the event
     * format.
     */
    public static final TableFormat VFT_DETECT_ZOOM = new TableFormat(1, 1);
    /**
     * Field text is assembled from the variable name, numeric literals and a localized description
     * from Cres, so these resource lookups run when the class is initialized.
     */
    public static final TableFormat VFT_ZOOM = new TableFormat(1, 1, "<" + V_ZOOM + "><I><A=" + 12 + "><D=" + Cres.get().getString("wZoomLevel") + ">" + "<V=<L=" + 0 + " " + 21 + ">>");
    public static final TableFormat VFT_MAP_SOURCE = new TableFormat(1, 1);
    public static final TableFormat VFT_OFFLINE_MAP_STORAGE = new TableFormat(1, 1, "<" + V_OFFLINE_MAP_STORAGE + "><S><A=tiles><D=" + Cres.get().getString("wOfflineMapStorage") + ">");
    /**
     * Built the same way as zoom, with Integer.MAX_VALUE concatenated in as the upper number of
     * the range text.
     */
    public static final TableFormat VFT_TRACK_LENGTH = new TableFormat(1, 1, "<" + V_TRACK_LENGTH + "><I><D=" + Cres.get().getString("wTrackLength") + ">" + "<V=<L=0 " + Integer.MAX_VALUE + ">>");
    /**
     * Besides the name and description, this text carries a context path that ContextUtils builds
     * from the wildcard pair, plus editor options encoded from the DeviceContext class.
     */
    public static final TableFormat VFT_DEVICE_MASK = new TableFormat(1, 1, "<" + V_DEVICE_MASK + "><S><F=N><A=" + ContextUtils.deviceContextPath("*", "*") + "><D=" + Cres.get().getString("wDeviceMask") + ">" + "<E=" + "contextmask" + "><O=" + StringFieldFormat.encodeMaskEditorOptions(DeviceContext.class) + ">");
    public static final TableFormat VFT_LOCATION_TYPE = new TableFormat(1, 1);
    public static final TableFormat VFT_GEO_LOCATION = new TableFormat(1, 1, "<" + V_GEO_LOCATION + "><S><D=" + Cres.get().getString("wLocation") + ">");
    public static final TableFormat VFT_GOOGLE_CLIENT_ID = new TableFormat(1, 1, "<" + V_GOOGLE_CLIENT_ID + "><S><D=" + Cres.get().getString("wGoogleClientId") + ">");
    public static final TableFormat VFT_GOOGLE_API_KEY = new TableFormat(1, 1, "<" + V_GOOGLE_API_KEY + "><S><D=" + Cres.get().getString("wGoogleApiKey") + ">");
    public static final TableFormat VFT_BING_API_KEY = new TableFormat(1, 1, "<" + V_BING_API_KEY + "><S><D=" + Cres.get().getString("wBingApiKey") + ">");
    public static final TableFormat VFT_MARKER_SIZE = new TableFormat(1, 1, "<" + V_MARKER_SIZE + "><F><A=7.0><D=" + Cres.get().getString("wMarkerSize") + ">");
    public static final TableFormat VFT_MARKER_SIZE_TYPE = new TableFormat(1, 1);
    public static final TableFormat VFT_LATITUDE = new TableFormat(1, 1, "<" + V_LATITUDE + "><F><A=51.477222><D=" + Cres.get().getString("latitude") + ">" + "<V=<L=-90 90>>");
    public static final TableFormat VFT_LONGITUDE = new TableFormat(1, 1, "<" + V_LONGITUDE + "><F><A=0.0><D=" + Cres.get().getString("longitude") + ">" + "<V=<L=-180 180>>");

    public static final TableFormat EFT_HOVER = new TableFormat(1, 1);
    static {
        // The zoom-detection field lives in this format, and the binding that follows targets
        // zoom's enabled reference with the negation of detectZoom, so the link between the two
        // fields is declared here and not in the zoom format.
        FieldFormat ff = FieldFormat.create("<" + V_DETECT_ZOOM + "><B><A=1><D=" + Cres.get().getString("wZoomDetect") + ">");
        VFT_DETECT_ZOOM.addField(ff);
        // Binding references are a field name, the $# separator and a property name; here the
        // result is zoom$#enabled.
        String ref = V_ZOOM + "$#" + "enabled";
        String exp = "!{" + V_DETECT_ZOOM + "}";
        VFT_DETECT_ZOOM.addBinding(ref, exp);

        // Map source defaults to the Mapnic constant, which is also one of the fourteen selection
        // values; the labels combine fixed provider names with localized style names.
        FieldFormat ff1 = FieldFormat.create("<" + V_MAP_SOURCE + "><S><A=" + WMap.MAP_SOURCE_OSM_MAPNIC + "><D=" + Cres.get().getString("wMapSource") + ">");
        ff1.addSelectionValue(WMap.MAP_SOURCE_OFFLINE, Cres.get().getString("wOfflineMap"));
        ff1.addSelectionValue(WMap.MAP_SOURCE_OSM_MAPNIC, "Open Street Map - Mapnic");
        ff1.addSelectionValue(WMap.MAP_SOURCE_OSM_MAP_QUEST, "Open Street Map - MapQuest");
        ff1.addSelectionValue(WMap.MAP_SOURCE_BING_ROADMAP, "Bing Maps - " + Cres.get().getString("wRoadmap"));
        ff1.addSelectionValue(WMap.MAP_SOURCE_BING_AERIAL, "Bing Maps - " + Cres.get().getString("wAerial"));
        ff1.addSelectionValue(WMap.MAP_SOURCE_BING_HYBRID, "Bing Maps - " + Cres.get().getString("wHybrid"));
        ff1.addSelectionValue(WMap.MAP_SOURCE_GOOGLE_ROADMAP, "Google Maps - " + Cres.get().getString("wRoadmap"));
        ff1.addSelectionValue(WMap.MAP_SOURCE_GOOGLE_SATELLITE, "Google Maps - " + Cres.get().getString("wSatellite"));
        ff1.addSelectionValue(WMap.MAP_SOURCE_GOOGLE_TERRAIN, "Google Maps - " + Cres.get().getString("wTerrain"));
        ff1.addSelectionValue(WMap.MAP_SOURCE_GOOGLE_HYBRID, "Google Maps - " + Cres.get().getString("wHybrid"));
        ff1.addSelectionValue(WMap.MAP_SOURCE_YANDEX_MAP, "Yandex Maps - " + Cres.get().getString("wRoadmap"));
        ff1.addSelectionValue(WMap.MAP_SOURCE_YANDEX_SATELLITE, "Yandex Maps - " + Cres.get().getString("wSatellite"));
        ff1.addSelectionValue(WMap.MAP_SOURCE_YANDEX_HYBRID, "Yandex Maps - " + Cres.get().getString("wHybrid"));
        ff1.addSelectionValue(WMap.MAP_SOURCE_2GIS, "2GIS");
        VFT_MAP_SOURCE.addField(ff1);
        // The enabled reference of offline storage is bound to a comparison of mapSource with the
        // offline source constant, which is quoted in the expression as a string literal.
        ref = V_OFFLINE_MAP_STORAGE + "$#" + "enabled";
        exp = "{" + V_MAP_SOURCE + "} == '" + WMap.MAP_SOURCE_OFFLINE + "'";
        VFT_MAP_SOURCE.addBinding(ref, exp);

        // Location type is an integer field whose choices are three selection constants taken from
        // WMap.
        FieldFormat ff2 = FieldFormat.create("<" + V_LOCATION_TYPE + "><I><A=0><D=" + Cres.get().getString("type") + ">");
        ff2.addSelectionValue(WMap.LOCATION_TYPE_AUTO, Cres.get().getString("wLocationAuto"));
        ff2.addSelectionValue(WMap.LOCATION_TYPE_GEO, Cres.get().getString("wLocationGeo"));
        ff2.addSelectionValue(WMap.LOCATION_TYPE_COORDINATES, Cres.get().getString("latitude") + "/" + Cres.get().getString("longitude"));
        VFT_LOCATION_TYPE.addField(ff2);
        // These bindings compare locationType with the literals 1 and 2: the value 1 drives
        // geoLocation's enabled reference, and the value 2 drives both latitude and longitude.
        ref = V_GEO_LOCATION + "$#" + "enabled";
        exp = "{" + V_LOCATION_TYPE + "} == 1";
        VFT_LOCATION_TYPE.addBinding(ref, exp);
        ref = V_LATITUDE + "$#" + "enabled";
        exp = "{" + V_LOCATION_TYPE + "} == 2";
        VFT_LOCATION_TYPE.addBinding(ref, exp);
        ref = V_LONGITUDE + "$#" + "enabled";
        exp = "{" + V_LOCATION_TYPE + "} == 2";
        VFT_LOCATION_TYPE.addBinding(ref, exp);

        // Marker size type defaults to the fixed constant and offers a fixed and a variable
        // choice; unlike the other choice formats, it gets no binding.
        FieldFormat ff3 = FieldFormat.create("<" + V_MARKER_SIZE_TYPE + "><I><A=" + WMap.MARKER_SIZE_TYPE_FIXED + "><D=" + Cres.get().getString("wMarkerSizeType") + ">");
        ff3.addSelectionValue(WMap.MARKER_SIZE_TYPE_FIXED, Cres.get().getString("wMarkerSizeTypeFixed"));
        ff3.addSelectionValue(WMap.MARKER_SIZE_TYPE_VARIABLE, Cres.get().getString("wMarkerSizeTypeVariable"));
        VFT_MARKER_SIZE_TYPE.addField(ff3);

        // Hover event fields: a node string followed by the two coordinates, each with a localized
        // description.
        EFT_HOVER.addField(FieldFormat.create("<" + EF_HOVER_NODE + "><S><F=N><D=" + Cres.get().getString("node") + ">"));
        EFT_HOVER.addField(FieldFormat.create("<" + EF_HOVER_LATITUDE + "><F><F=N><D=" + Cres.get().getString("latitude") + ">"));
        EFT_HOVER.addField(FieldFormat.create("<" + EF_HOVER_LONGITUDE + "><F><F=N><D=" + Cres.get().getString("longitude") + ">"));
    }

    /**
     * Definitions are private and static, so every instance shares them; because they are declared
     * after the static block, their formats already hold their fields when these objects are
     * constructed.
     */
    private static VariableDefinition VD_DETECT_ZOOM = new VariableDefinition(V_DETECT_ZOOM, VFT_DETECT_ZOOM, true, true, Cres.get().getString("wZoomDetect"), "default");
    private static VariableDefinition VD_ZOOM = new VariableDefinition(V_ZOOM, VFT_ZOOM, true, true, Cres.get().getString("wZoomLevel"), "default");
    private static VariableDefinition VD_MAP_SOURCE = new VariableDefinition(V_MAP_SOURCE, VFT_MAP_SOURCE, true, true, Cres.get().getString("wMapSource"), "default");
    private static VariableDefinition VD_OFFLINE_MAP_STORAGE = new VariableDefinition(V_OFFLINE_MAP_STORAGE, VFT_OFFLINE_MAP_STORAGE, true, true, Cres.get().getString("wOfflineMapStorage"), "default");
    private static VariableDefinition VD_TRACK_LENGTH = new VariableDefinition(V_TRACK_LENGTH, VFT_TRACK_LENGTH, true, true, Cres.get().getString("wTrackLength"), "default");
    private static VariableDefinition VD_DEVICE_MASK = new VariableDefinition(V_DEVICE_MASK, VFT_DEVICE_MASK, true, true, Cres.get().getString("wDeviceMask"), "default");
    private static VariableDefinition VD_GOOGLE_CLIENT_ID = new VariableDefinition(V_GOOGLE_CLIENT_ID, VFT_GOOGLE_CLIENT_ID, true, true, Cres.get().getString("wGoogleClientId"), "default");
    private static VariableDefinition VD_GOOGLE_API_KEY = new VariableDefinition(V_GOOGLE_API_KEY, VFT_GOOGLE_API_KEY, true, true, Cres.get().getString("wGoogleApiKey"), "default");
    private static VariableDefinition VD_BING_API_KEY = new VariableDefinition(V_BING_API_KEY, VFT_BING_API_KEY, true, true, Cres.get().getString("wBingApiKey"), "default");
    private static VariableDefinition VD_MARKER_SIZE = new VariableDefinition(V_MARKER_SIZE, VFT_MARKER_SIZE, true, true, Cres.get().getString("wMarkerSize"), "default");
    private static VariableDefinition VD_MARKER_SIZE_TYPE = new VariableDefinition(V_MARKER_SIZE_TYPE, VFT_MARKER_SIZE_TYPE, true, true, Cres.get().getString("wMarkerSizeType"), "default");

    /**
     * Location group built from the default group and a localized label; it must stay declared
     * before the four location definitions, which read it during class initialization and would
     * otherwise get null.
     */
    public static final String GROUP_LOCATION = ContextUtils.createGroup(new String[]{"default", Cres.get().getString("wLocation")});
    private static VariableDefinition VD_LOCATION_TYPE = new VariableDefinition(V_LOCATION_TYPE, VFT_LOCATION_TYPE, true, true, Cres.get().getString("type"), GROUP_LOCATION);
    private static VariableDefinition VD_GEO_LOCATION = new VariableDefinition(V_GEO_LOCATION, VFT_GEO_LOCATION, true, true, Cres.get().getString("wLocationGeo"), GROUP_LOCATION);
    private static VariableDefinition VD_LATITUDE = new VariableDefinition(V_LATITUDE, VFT_LATITUDE, true, true, Cres.get().getString("latitude"), GROUP_LOCATION);
    private static VariableDefinition VD_LONGITUDE = new VariableDefinition(V_LONGITUDE, VFT_LONGITUDE, true, true, Cres.get().getString("longitude"), GROUP_LOCATION);

    /**
     * The hover event description comes from Res, not from Cres like the variables.
     */
    public static final EventDefinition ED_HOVER = new EventDefinition(E_HOVER, EFT_HOVER, Res.get().getString("wHover"));

    public WMapContext(WMap component, WidgetTemplate widget) {
        super(component, widget);
    }

    /**
     * Calls super first so that the inherited definitions exist, then drops nine of them by name
     * and adds the fifteen map definitions plus the hover event.
     */
    @Override
    protected void createVariableDefinitions() {
        super.createVariableDefinitions();
        removeVariableDefinition("enabled");
        removeVariableDefinition("opaque");
        removeVariableDefinition("cursor");
        removeVariableDefinition("toolTipText");
        removeVariableDefinition("focusable");
        removeVariableDefinition("popupMenu");
        removeVariableDefinition("typeExpression");
        removeVariableDefinition("interfaceExpression");
        removeVariableDefinition("directedExpression");
        addVariableDefinition(VD_DETECT_ZOOM);
        addVariableDefinition(VD_ZOOM);
        addVariableDefinition(VD_MAP_SOURCE);
        addVariableDefinition(VD_OFFLINE_MAP_STORAGE);
        addVariableDefinition(VD_DEVICE_MASK);
        addVariableDefinition(VD_TRACK_LENGTH);
        addVariableDefinition(VD_LOCATION_TYPE);
        addVariableDefinition(VD_GEO_LOCATION);
        addVariableDefinition(VD_GOOGLE_CLIENT_ID);
        addVariableDefinition(VD_GOOGLE_API_KEY);
        addVariableDefinition(VD_BING_API_KEY);
        addVariableDefinition(VD_MARKER_SIZE);
        addVariableDefinition(VD_MARKER_SIZE_TYPE);
        addVariableDefinition(VD_LATITUDE);
        addVariableDefinition(VD_LONGITUDE);
        // Only one event is added, and its definition is a public static shared by every instance.
        addEventDefinition(ED_HOVER);
    }
}
