/*
 * Runs as a server action that builds a device map widget for the calling user. execute first asks
 * the user for map settings, repeating the dialog until the map name is not already taken. It
 * takes device paths from the input table when it has the default devices format, and otherwise
 * asks the user to pick devices. buildWidgetTemplate lays those devices out in a grid over a
 * background image inside a layered panel, WidgetManager creates the widget, and the user then
 * edits the template, which is saved back if the edit returns one. Every path returns null or
 * throws ContextRuntimeException.
 */
package com.renretec.linkserver.plugin.context.widgets.map;

import com.renretec.aggregate.client.util.ImageUtils;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.RequestIdentifier;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.widget.ImageData;
import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.WDeviceHelper;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WDevice;
import com.renretec.aggregate.common.widget.component.WImage;
import com.renretec.aggregate.common.widget.component.WLayeredPanel;
import com.renretec.aggregate.common.widget.component.WLayeredPanelLayer;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;
import com.renretec.linkserver.util.DeviceMapConstants;

import java.awt.Color;
import java.awt.Point;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public class CreateMapAction extends ServerAction {

  public static final Logger LOG = Logger.getLogger("ag.context.actions.create_map");

  private static final String BACKGROUND_RESOURCE_NAME = "background.gif";
  private static final String IMAGE_DIR = "images/";
  private static final String DEVICE_IMAGES_DIR = "devices/";

  // Identifiers of the template components:
  private static final String ID_MAIN_PANEL = "mainPanel";
  private static final String ID_PREFIX_DEVICE = "device_";
  private static final String ID_DEVICES_LAYER = "devicesLayer";
  private static final String ID_BACKGROUND_LAYER = "backgroundLayer";
  private static final String ID_MAP_TEMPLATE = "mapTemplate";
  private static final String ID_BACKGROUND_IMAGE = "backgroundImage";

  private static final String REQUEST_ID_CREATE_MAP = "createMap";

  private static final int BACKGROUND_DEPTH = 100;

  private static final String FIELD_MAP_NAME = "mapName";
  private static final String FIELD_MAP_DESCRIPTION = "mapDescription";
  private static final String FIELD_MAP_BACKGROUND = "mapBackground";
  private static final String FIELD_USE_FULL_NAMES = "useFullNames";
  private static final String FIELD_ICON_WIDTH = "iconWidth";
  private static final String FIELD_ICON_HEIGHT = "iconHeight";
  private static final String FIELD_LABEL_COLOR = "labelColor";

  /**
   * Shared by every invocation and filled once by the static block below; each call gets a fresh
   * table on it from buildDefaultMapDataTable.
   */
  private static final TableFormat FORMAT = new TableFormat(1, 1);
  static {
    // Creating the name field, adding limitations to the name length and syntax
    FieldFormat ffName = FieldFormat.create(FIELD_MAP_NAME, 'S', Lsres.get().getString("mapName"));
    ffName.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ffName.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ffName);

    // Creating the description, adding length and syntax limitations
    FieldFormat ffDescription = FieldFormat.create(FIELD_MAP_DESCRIPTION, 'S', Lsres.get().getString("mapDescription"));
    ffDescription.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    ffDescription.addValidator(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    FORMAT.addField(ffDescription);

    FORMAT.addField(FieldFormat.create(FIELD_USE_FULL_NAMES, 'B', Lsres.get().getString("mapUseLongDeviceNames")));

    FieldFormat ffBackground = FieldFormat.create(FIELD_MAP_BACKGROUND, 'A', Cres.get().getString("background"));
    ffBackground.setEditor("image");
    // Nullable because buildDefaultMapDataTable stores null here when the bundled background
    // cannot be read; getSizeOf then falls back to 500x500.
    ffBackground.setNullable(true);
    FORMAT.addField(ffBackground);

    FORMAT.addField(FieldFormat.create(FIELD_ICON_WIDTH, 'I', Lsres.get().getString("mapDeviceIconWidth"), WDevice.DEFAULT_WIDTH));
    FORMAT.addField(FieldFormat.create(FIELD_ICON_HEIGHT, 'I', Lsres.get().getString("mapDeviceIconHeight"), WDevice.DEFAULT_HEIGHT));
    // Icon size defaults come from WDevice, and the label color defaults to blue; addDeviceWidgets
    // reads all three back from the record.
    FORMAT.addField(FieldFormat.create(FIELD_LABEL_COLOR, 'C', Lsres.get().getString("mapLabelColor"), Color.BLUE));
  }

  @Override
  protected ActionResult execute(final ServerActionInput parameters) throws ContextException {
    try {
      final String username = getCallerController().getUsername();
      // getMapData returns null when the user cancels the settings dialog, and nothing is created
      // in that case.
      final DataRecord mapData = getMapData(username);
      if (mapData == null) {
        LOG.debug("No data for the map, exiting");
        return null;
      }

      List<String> pathsInParameter = getPathInParameters(parameters);

      LOG.debug("Creating a map on " + parameters + " by " + username + " with " + pathsInParameter);
      final String devicesContext = ContextUtils.devicesContextPath(username);

      // The same settings record serves both as the source of name, description and background and
      // as the layout settings (icon size, label color, full names).
      final Widget mapWidget = buildMapWidget(mapData, devicesContext, pathsInParameter, mapData);

      // The widget is created before its template is edited, because editTemplate needs the new
      // context's path.
      final WidgetContext widgetContext = WidgetManager.get().create(username, mapWidget);
      LOG.debug("Map widget created: " + widgetContext);

      final String editedTemplate = editTemplate(widgetContext, mapWidget);
      // A null result from the editor leaves the template stored by create unchanged.
      saveTemplate(editedTemplate, widgetContext);
      LOG.debug("Map widget saved: " + widgetContext);

      return null;
    } catch (Exception ex) {
      LOG.debug("Unable to create a map: " + ex.getMessage(), ex);
      // Any failure, including a ContextException from saving, is logged at debug level and
      // rethrown unchecked.
      throw new ContextRuntimeException(ex);
    }
  }

  private List<String> getPathInParameters(final ServerActionInput parameters) {
    List<String> pathsInParameter = new LinkedList<String>();
    // Paths are read only when the input table has exactly the default devices format; for any
    // other format, or no input, the list is empty and the user is asked to choose devices
    // instead.
    if (parameters != null && parameters.getData().getFormat().equals(DeviceMapConstants.FORMAT_DEFAULT_DEVICES)) {
      for (DataRecord eachRecord : parameters.getData()) {
        pathsInParameter.add(eachRecord.getString("context"));
      }
    }
    return pathsInParameter;
  }

  /**
   * Calls edit template processor interaction and returns the result.
   */
  private String editTemplate(final WidgetContext widgetContext, final Widget mapWidget) {
    // The editor receives the widget description, the root context name, the new widget's path and
    // the generated template, and returns the edited template or null.
    final String editedTemplate = getProcessor().editWidget(mapWidget.getDescription(), Server.getContextManager().getRoot().getName(), widgetContext.getPath(), mapWidget.getTemplate());
    return editedTemplate;
  }

  private void saveTemplate(final String editedTemplate, final WidgetContext widgetContext) throws ContextException {
    if (editedTemplate == null) {
      return;
    }
    // The edited template replaces the "template" field of the widget context's "childInfo"
    // variable, with this action's caller controller as the caller.
    widgetContext.setVariableField("childInfo", "template", editedTemplate, getCallerController());
  }

  private Widget buildMapWidget(final DataRecord mapData, final String devicesContext, final List<String> pathsInParameter, final DataRecord mapSettings) {
    // Paths from the input skip the selection dialog; the set then removes duplicate paths. When
    // the input list is empty, the selected paths are used and addAll adds nothing.
    final Set<String> allDevicePaths = pathsInParameter != null && !pathsInParameter.isEmpty() ? new HashSet<>() : inputDevicePaths(devicesContext);
    allDevicePaths.addAll(pathsInParameter);

    final WidgetTemplate mapTemplate = buildWidgetTemplate(allDevicePaths, mapData.getData(FIELD_MAP_BACKGROUND), mapSettings);

    final Widget mapWidget = new Widget(mapData.getString(FIELD_MAP_NAME), mapData.getString(FIELD_MAP_DESCRIPTION));
    mapWidget.setType(Widget.TYPE_ABSOLUTE);
    mapWidget.setTemplate(mapTemplate);
    mapWidget.setDefaultContext(devicesContext);
    return mapWidget;
  }

  /**
   * Opens an entity selector limited to the device context type and rooted at the user's devices
   * context, then keeps only the context path of each selected reference.
   */
  private Set<String> inputDevicePaths(String devicesContext) {
    // Requesting user to select device contexts
    final List<Reference> deviceReferences = getProcessor().selectEntities(new RequestIdentifier(REQUEST_ID_CREATE_MAP), Lsres.get().getString("mapSelectDevices"), Arrays.<String>asList(new String[] {ContextUtils.getTypeForClass(DeviceContext.class)}), "", null, devicesContext, true, false, false, false, false, false, false);

    final Set<String> paths = new HashSet<>();
    for (final Reference eachReference : deviceReferences) {
      paths.add(eachReference.getContext());
    }
    return paths;
  }

  private DataRecord getMapData(String userName) {
    DataTable mapDataTable = buildDefaultMapDataTable();
    DataRecord mapDataRecord;
    Boolean repeat = false;
    // The table returned by each dialog is passed into the next round, so the user's previous
    // entries are kept when the name clashes.
    do {
      mapDataTable = getProcessor().editData(Lsres.get().getString("mapSettings"), mapDataTable);
      if (mapDataTable == null) {
        return null;
      }
      mapDataRecord = mapDataTable.rec();

      final String widgetName = mapDataRecord.getString(FIELD_MAP_NAME);
      // A name already used by one of this user's widgets shows an error message and reopens the
      // dialog. Only cancelling or a free name ends the loop.
      repeat = WidgetManager.get().exists(userName, widgetName);
      if (repeat) {
        getProcessor().showMessage(Cres.get().getString("error"), Lsres.get().getString("mapWidgetExists") + widgetName, 4);
      }
    } while (repeat);
    return mapDataRecord;
  }

  private DataTable buildDefaultMapDataTable() {
    final DataTable mapDataTable = new DataTable(FORMAT, true);
    Data imageData = null;
    try {
      // Loads the default background bundled next to this class. On IOException the background
      // stays null, and the map later uses a 500x500 size with no image.
      final byte[] imageBytes = Util.readStream(CreateMapAction.class.getResourceAsStream(BACKGROUND_RESOURCE_NAME));
      imageData = new Data(BACKGROUND_RESOURCE_NAME, imageBytes);
      imageData.setPreview(ImageUtils.makeImagePreview(imageBytes, false));
    } catch (IOException ex) {
      LOG.debug("Unable to load default background image", ex);
    }
    mapDataTable.rec().setValue(FIELD_MAP_BACKGROUND, imageData);
    return mapDataTable;
  }

  /**
   * The size of the background image sets the size of the root panel, the layered panel and both
   * layers, so devices are placed within the image's bounds.
   */
  private WidgetTemplate buildWidgetTemplate(final Collection<String> pathStrings, final Data imageData, final DataRecord mapSettings) {
    // Creating background image widget and panel
    final WImage backgroundImage = new WImage(ID_BACKGROUND_IMAGE);

    // Size is taken from the loaded image
    final Point size = getSizeOf(imageData);

    final WidgetTemplate template = new WidgetTemplate();
    template.setName(ID_MAP_TEMPLATE);

    // Main (root) panel setup
    final WRootPanel rootPanel = buildRootPanel(size, template);

    // Layered panel which depth will control the position of layers with devices and background
    final WLayeredPanel mainPanel = buildMainPanel(size);
    rootPanel.add(mainPanel);

    // Preparing layers for children (devices). Layers will have the same size as the background image
    final WLayeredPanelLayer backgroundLayer = buildBackgroundLayer(imageData, backgroundImage, size);
    // The background layer gets depth 100, while the devices layer keeps its default depth; the
    // layered panel uses these depths to order the two layers.
    mainPanel.add(backgroundLayer);

    final WLayeredPanelLayer devicesLayer = buildDevicesLayer(pathStrings, size, template, mapSettings);
    mainPanel.add(devicesLayer);

    return template;
  }

  private WLayeredPanelLayer buildDevicesLayer(final Collection<String> pathStrings, final Point size, final WidgetTemplate template, final DataRecord mapSettings) {
    final WLayeredPanelLayer devicesLayer = new WLayeredPanelLayer(ID_DEVICES_LAYER);
    devicesLayer.setLayout(WContainer.LAYOUT_ABSOLUTE);
    devicesLayer.setSize(size);

    addDeviceWidgets(pathStrings, size, devicesLayer, template, mapSettings);
    return devicesLayer;
  }

  private void addDeviceWidgets(final Collection<String> pathStrings, final Point size, final WLayeredPanelLayer devicesLayer, final WidgetTemplate template, final DataRecord mapSettings) {
    final int devicesCount = pathStrings.size();

    // Calculate optimal amount of devices horizontally:
    final double proportion = ((double) size.x) / ((double) size.y);
    // Picks a column count that roughly matches the image's aspect ratio. Example: a 500x500 image
    // with 5 devices gives proportion 1, ceil(sqrt(5)) = 3 columns and ceil(5/3) = 2 rows. With 0
    // devices, columns and rows both become 0 and the loop below never runs.
    final int columnsCount = (int) Math.ceil(Math.sqrt(devicesCount * proportion));
    final int rowsCount = (int) Math.ceil(((double) devicesCount) / ((double) columnsCount));

    int deviceNumber = 0;
    final int xBorder = 10;
    final int yBorder = 10;

    final int deviceWidth = mapSettings.getInt(FIELD_ICON_WIDTH);
    final int deviceHeight = mapSettings.getInt(FIELD_ICON_HEIGHT);
    // With 50x50 icons in that example, xStep = (500-20-50)/2 = 215 and yStep = (500-20-20-50)/1 =
    // 410. A single column or row gives a step of 0, so every device in it sits at the border.
    final int xStep = columnsCount > 1 ? (size.x - (2 * xBorder) - deviceWidth) / (columnsCount - 1) : 0;
    final int yStep = rowsCount > 1 ? (size.y - (2 * yBorder) - (2 * yBorder) - deviceHeight) / (rowsCount - 1) : 0;

    for (final String eachPath : pathStrings) {
      // Each path is resolved with this action's caller controller, the same one the widget itself
      // is built with.
      final ServerContext context = Server.getContextManager().get(eachPath, getCallerController());
      final String contextName = getContextName(context, mapSettings);

      final WDevice device = buildDeviceWidget(context, template, getCallerController(), contextName, deviceWidth, deviceHeight, mapSettings.getColor(FIELD_LABEL_COLOR));

      // Devices are placed row by row. With 3 columns, device 4 gets column 1 and row 1, which is
      // (1*215+10, 1*410+10) = (225, 420).
      final int x = (deviceNumber % columnsCount) * xStep + xBorder;
      final int y = (deviceNumber / columnsCount) * yStep + yBorder;

      devicesLayer.add(device, new WAbsoluteConstraints(x, y, 8));

      ++deviceNumber;
    }
  }

  private String getContextName(ServerContext context, final DataRecord mapSettings) {
    // Only DefaultDeviceContext instances use the device description, in short or full form
    // depending on the useFullNames setting; other contexts are labelled with toString().
    return asDeviceContextOrNull(context) == null ? context.toString() : asDeviceContextOrNull(context).getDescription(mapSettings.getBoolean(FIELD_USE_FULL_NAMES));
  }

  private DefaultDeviceContext asDeviceContextOrNull(ServerContext context) {
    DefaultDeviceContext deviceContext = null;
    if (context instanceof DefaultDeviceContext) {
      deviceContext = (DefaultDeviceContext) context;
    }
    return deviceContext;
  }

  private WDevice buildDeviceWidget(final ServerContext context, final WidgetTemplate widgetTemplate, final CallerController callerController, final String defaultDeviceName, final Integer width, final Integer height, Color labelColor) {
    // The component id is "device_" followed by the context name derived from the context's path.
    final WDevice device = WDeviceHelper.create(ID_PREFIX_DEVICE + ContextUtils.contextPathToContextName(context.getPath()), context, widgetTemplate, callerController, defaultDeviceName, getImageData(context), width, height, labelColor);
    return device;
  }

  private Data getImageData(final ServerContext context) {
    // The default device image is kept for non-device contexts, for devices without an icon id and
    // when loading the icon fails; a failure is logged as a warning.
    Data result = WDevice.DEFAULT_DEVICE_IMAGE_DATA;
    final DefaultDeviceContext dc = asDeviceContextOrNull(context);
    if (dc == null) {
      return result;
    }

    String imageName = dc.getController().getDeviceIconId();
    if (imageName == null) {
      return result;
    }

    try {
      // The icon is loaded from the "images/devices/" folder under the server home directory,
      // named by the controller's icon id.
      result = new ImageData(Server.getRuntimeConfig().getHomeDirectory() + IMAGE_DIR + DEVICE_IMAGES_DIR + imageName);
    } catch (IOException ex) {
      LOG.warn("Error loading image " + imageName, ex);
    }
    return result;
  }

  private WLayeredPanelLayer buildBackgroundLayer(final Data imageData, final WImage backgroundImage, final Point size) {
    final WLayeredPanelLayer backgroundLayer = new WLayeredPanelLayer(ID_BACKGROUND_LAYER);
    backgroundLayer.setLayout(WContainer.LAYOUT_ABSOLUTE);
    backgroundLayer.setDepth(BACKGROUND_DEPTH);
    backgroundLayer.setSize(size);
    // The background image data is stored under the key "image1" in the WImage's image table and
    // may be null.
    backgroundImage.getImageTable().put("image1", imageData);
    backgroundLayer.add(backgroundImage);
    return backgroundLayer;
  }

  private WLayeredPanel buildMainPanel(final Point size) {
    final WLayeredPanel mainPanel = new WLayeredPanel(ID_MAIN_PANEL);
    mainPanel.setSize(size);
    return mainPanel;
  }

  private WRootPanel buildRootPanel(final Point size, final WidgetTemplate template) {
    // The root panel belongs to the template, so everything added to it becomes part of the
    // returned template.
    final WRootPanel rootPanel = template.getRootPanel();
    rootPanel.setSize(size);
    return rootPanel;
  }

  private Point getSizeOf(final Data imageData) {
    if (imageData == null || imageData.getData() == null) {
      // Used when there is no background or it has no bytes, for example after the bundled image
      // failed to load.
      return new Point(500, 500);
    }
    final ImageIcon icon = new ImageIcon(imageData.getData());
    final Point size = new Point(icon.getIconWidth(), icon.getIconHeight());
    return size;
  }

}
