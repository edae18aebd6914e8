/*
 * Builds a map widget for the calling user from a settings dialog and a set of device contexts,
 * and stores it as that user's widget. execute asks for the map settings, repeating until the
 * chosen name is unused. It takes device paths from the action input, or opens a device selection
 * dialog when the input has none. It then builds an absolute-layout template with a background
 * image layer under a grid of device icons. The widget is registered through WidgetManager before
 * the editor opens, and the edited template is written back to the new widget context. The static
 * FORMAT and FORMAT_DEFAULT_DEVICES tables define the settings dialog and the accepted input.
 */
package com.renretec.linkserver.map;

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
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WDevice;
import com.renretec.aggregate.common.widget.WDeviceHelper;
import com.renretec.aggregate.common.widget.component.WImage;
import com.renretec.aggregate.common.widget.component.WLayeredPanel;
import com.renretec.aggregate.common.widget.component.WLayeredPanelLayer;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.widget.Widget;
import com.renretec.linkserver.widget.WidgetContext;
import com.renretec.linkserver.widget.WidgetManager;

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

public class CreateMapAction extends ServerAction
{

//////////////////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////////////////

  private static final String BACKGROUND_RESOURCE_NAME = "background.gif";
  /**
   * The device icon path is the home directory followed by these two parts and the icon id, so
   * each part must end with a slash.
   */
  private static final String IMAGE_DIR = "images/";
  private static final String DEVICE_IMAGES_DIR = "devices/";

  /**
   * Component ids inside the generated template; device ids are ID_PREFIX_DEVICE followed by a
   * name derived from the context path.
   */
  private static final String ID_MAIN_PANEL = "mainPanel";

  private static final String ID_PREFIX_DEVICE = "device_";
  private static final String ID_DEVICES_LAYER = "devicesLayer";
  private static final String ID_BACKGROUND_LAYER = "backgroundLayer";
  private static final String ID_MAP_TEMPLATE = "mapTemplate";
  private static final String ID_BACKGROUND_IMAGE = "backgroundImage";

  /**
   * Request id passed to the device selection dialog in inputDevicePaths.
   */
  private static final String REQUEST_ID_CREATE_MAP = "createMap";

  /**
   * Depth given to the background layer only; the devices layer keeps its default depth.
   */
  private static final int BACKGROUND_DEPTH = 100;

  private static final String FIELD_MAP_NAME = "mapName";
  private static final String FIELD_MAP_DESCRIPTION = "mapDescription";
  private static final String FIELD_MAP_BACKGROUND = "mapBackground";
  private static final String FIELD_USE_FULL_NAMES = "useFullNames";
  private static final String FIELD_ICON_WIDTH = "iconWidth";
  private static final String FIELD_ICON_HEIGHT = "iconHeight";
  private static final String FIELD_LABEL_COLOR = "labelColor";
  /**
   * Settings form edited in getMapData; the code reads only its first record through rec().
   */
  private static final TableFormat FORMAT = new TableFormat(1, 1);

  static
  {
    // The map name becomes the widget name, and getMapData also checks that the user has no widget
    // with this name yet.
    FieldFormat ffName = FieldFormat.create(FIELD_MAP_NAME, 'S', Lsres.get().getString("mapName"));
    ffName.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ffName.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ffName);

    FieldFormat ffDescription = FieldFormat.create(FIELD_MAP_DESCRIPTION, 'S', Lsres.get().getString(FIELD_MAP_DESCRIPTION));
    ffDescription.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    ffDescription.addValidator(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    FORMAT.addField(ffDescription);

    // Chooses the argument passed to DefaultDeviceContext.getDescription when icon labels are
    // built in getContextName.
    FORMAT.addField(FieldFormat.create(FIELD_USE_FULL_NAMES, 'B', Lsres.get().getString("mapUseLongDeviceNames")));

    FieldFormat ffBackground = FieldFormat.create(FIELD_MAP_BACKGROUND, 'A', Cres.get().getString("background"));
    ffBackground.setEditor("image");
    // Nullable so the user may clear the background; getSizeOf then falls back to a 500 by 500
    // map.
    ffBackground.setNullable(true);
    FORMAT.addField(ffBackground);
    
    // Icon width and height default to the WDevice sizes and also drive the grid step calculation
    // in addDeviceWidgets.
    FORMAT.addField(FieldFormat.create(FIELD_ICON_WIDTH, 'I', Lsres.get().getString("mapDeviceIconWidth"), WDevice.DEFAULT_WIDTH));
    FORMAT.addField(FieldFormat.create(FIELD_ICON_HEIGHT, 'I', Lsres.get().getString("mapDeviceIconHeight"), WDevice.DEFAULT_HEIGHT));
    
    FORMAT.addField(FieldFormat.create(FIELD_LABEL_COLOR, 'C', Lsres.get().getString("mapLabelColor"), Color.BLUE));

  }

  private static final String FORMAT_DEFAULT_DEVICES_CONTEXT = "context";
  /**
   * Input accepted by getPathInParameters: one record per device, each holding a context path in
   * the "context" field.
   */
  public static final TableFormat FORMAT_DEFAULT_DEVICES = new TableFormat();

  static
  {
    FORMAT_DEFAULT_DEVICES.addField(FieldFormat.create(FORMAT_DEFAULT_DEVICES_CONTEXT, 'S', Cres.get().getString("context")));
  }

//////////////////////////////////////////////////////////////////////////////
// Private/protected methods
//////////////////////////////////////////////////////////////////////////////

  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    // Every exception, including a ContextException from saveTemplate, is rethrown wrapped in
    // ContextRuntimeException.
    try
    {
      String username = getCallerController().getUsername();
      DataRecord mapData = getMapData(username);
      if (mapData == null)
      {
        // The settings dialog was cancelled, so no widget is created.
        return null;
      }
      List<String> pathsInParameter = getPathInParameters(parameters);
      // The same record serves as both map data and map settings.
      Widget mapWidget = buildMapWidget(mapData, ContextUtils.devicesContextName(username), pathsInParameter, mapData);
      // The widget is registered before editing so the editor in editTemplate can be given the new
      // widget context's path.
      WidgetContext widgetContext = WidgetManager.get().create(username, mapWidget);
      String editedTemplate = editTemplate(widgetContext, mapWidget);
      saveTemplate(editedTemplate, widgetContext);
      return null;
    } catch (Exception ex)
    {
      throw new ContextRuntimeException(ex);
    }
  }

  private List<String> getPathInParameters(ServerActionInput parameters)
  {
    List<String> pathsInParameter = new LinkedList<String>();
    // Null input or input in any other format yields an empty list, which makes buildMapWidget
    // open the device selection dialog.
    if (parameters == null || !parameters.getData().getFormat().equals(FORMAT_DEFAULT_DEVICES))
    {
      return pathsInParameter;
    }
    for (DataRecord eachRecord : parameters.getData())
    {
      pathsInParameter.add(eachRecord.getString(FORMAT_DEFAULT_DEVICES_CONTEXT));
    }
    return pathsInParameter;
  }

  private String editTemplate(WidgetContext widgetContext, Widget mapWidget)
  {
    // The editor receives the widget description, the root context name, the new widget's path and
    // the generated template; its returned text is what saveTemplate stores.
    String editedTemplate = getProcessor().editWidget(mapWidget.getDescription(), Server.getContextManager().
        getRoot().getName(), widgetContext.getPath(), mapWidget.getTemplate());
    return editedTemplate;
  }

  private void saveTemplate(String editedTemplate, WidgetContext widgetContext) throws ContextException
  {
    // A null result leaves the template created in execute unchanged.
    if (editedTemplate == null)
    {
      return;
    }
    // Stores the edited template in the "template" field of the widget context's "childInfo"
    // variable, using this action's caller.
    widgetContext.setVariableField("childInfo", "template", editedTemplate, getCallerController());
  }

  private Widget buildMapWidget(DataRecord mapData, String devicesContext, List<String> pathsInParameter, DataRecord mapSettings)
  {
    // The selection dialog opens only when no paths were passed. Otherwise a new set is filled
    // from the parameter list, so duplicate paths collapse to one icon.
    Set<String> allDevicePaths = pathsInParameter == null || pathsInParameter.isEmpty() ? inputDevicePaths(devicesContext)
        : new HashSet<String>();
    allDevicePaths.addAll(pathsInParameter);

    WidgetTemplate mapTemplate = buildWidgetTemplate(allDevicePaths, mapData.getData(FIELD_MAP_BACKGROUND), mapSettings);
    Widget mapWidget = new Widget(mapData.getString(FIELD_MAP_NAME), mapData.getString(FIELD_MAP_DESCRIPTION));
    mapWidget.setType(Widget.TYPE_ABSOLUTE);
    mapWidget.setTemplate(mapTemplate);
    // Sets the user's devices context as the widget's default context.
    mapWidget.setDefaultContext(devicesContext);
    return mapWidget;
  }

  private Set<String> inputDevicePaths(String devicesContext)
  {
    // Lets the user pick device contexts under the user's devices context; only the DeviceContext
    // type is offered.
    List<Reference> deviceReferences = getProcessor().selectEntities(new RequestIdentifier(REQUEST_ID_CREATE_MAP),
        Lsres.get().getString("mapSelectDevices"),
        Arrays.asList(ContextUtils.getTypeForClass(DeviceContext.class)), "", null, devicesContext, true, false, false, false, false, false,
        false);
    Set<String> paths = new HashSet<String>();
    for (Reference eachReference : deviceReferences)
    {
      // Each selected reference contributes its context path; a device picked twice yields one
      // path.
      paths.add(eachReference.getContext());
    }
    return paths;
  }

  private DataRecord getMapData(String userName)
  {
    DataTable mapDataTable = buildDefaultMapDataTable();
    DataRecord mapDataRecord;
    Boolean repeat = false;
    do
    {
      // The previous table is passed back in, so after a name clash the dialog reopens holding the
      // values already entered.
      mapDataTable = getProcessor().editData(Lsres.get().getString("mapSettings"), mapDataTable);
      if (mapDataTable == null)
      {
        // A null table from the dialog ends the whole action through execute.
        return null;
      }
      mapDataRecord = mapDataTable.rec();
      String widgetName = mapDataRecord.getString(FIELD_MAP_NAME);
      // Names are checked per user; a name already in use shows an error and the loop asks again.
      repeat = WidgetManager.get().exists(userName, widgetName);

      if (repeat)
      {
        getProcessor().showMessage(Cres.get().getString("error"), Lsres.get().getString("mapWidgetExists") + widgetName, 4);
      }
    } while (repeat);
    return mapDataRecord;
  }

  private DataTable buildDefaultMapDataTable()
  {
    // Fresh settings table; its only record gets the default background below.
    DataTable mapDataTable = new DataTable(FORMAT, true);
    Data imageData = null;
    try
    {
      // The default background is read from a resource next to this class in its package.
      byte[] imageBytes = Util.readStream(CreateMapAction.class.getResourceAsStream(BACKGROUND_RESOURCE_NAME));
      imageData = new Data(BACKGROUND_RESOURCE_NAME, imageBytes);
      imageData.setPreview(ImageUtils.makeImagePreview(imageBytes, false));
    } catch (IOException ex)
    {
      // When reading fails, the background stays null and the failure is only logged at debug
      // level, so the map falls back to the default size.
      Logger.getLogger("ag.context.actions").debug("Unable to load default background image", ex);
    }
    mapDataTable.rec().setValue(FIELD_MAP_BACKGROUND, imageData);

    return mapDataTable;
  }

  private WidgetTemplate buildWidgetTemplate(Collection<String> pathStrings, Data imageData, DataRecord mapSettings)
  {
    WImage backgroundImage = new WImage(ID_BACKGROUND_IMAGE);
    // Every panel and layer below uses this size, taken from the background image or the 500 by
    // 500 fallback.
    Point size = getSizeOf(imageData);
    WidgetTemplate template = new WidgetTemplate();
    template.setName(ID_MAP_TEMPLATE);
    WRootPanel rootPanel = buildRootPanel(size, template);
    WLayeredPanel mainPanel = buildMainPanel(size);
    rootPanel.add(mainPanel);
    WLayeredPanelLayer backgroundLayer = buildBackgroundLayer(imageData, backgroundImage, size);
    // The background layer is added first and the devices layer second, both inside the same
    // layered panel.
    mainPanel.add(backgroundLayer);
    WLayeredPanelLayer devicesLayer = buildDevicesLayer(pathStrings, size, template, mapSettings);
    mainPanel.add(devicesLayer);
    return template;
  }

  private WLayeredPanelLayer buildDevicesLayer(Collection<String> pathStrings, Point size, WidgetTemplate template, DataRecord mapSettings)
  {
    WLayeredPanelLayer devicesLayer = new WLayeredPanelLayer(ID_DEVICES_LAYER);
    devicesLayer.setLayout(WContainer.LAYOUT_ABSOLUTE);
    devicesLayer.setSize(size);

    addDeviceWidgets(pathStrings, size, devicesLayer, template, mapSettings);
    return devicesLayer;
  }

  // Lays the device icons out on a grid whose column count follows the map's aspect ratio
  private void addDeviceWidgets(Collection<String> pathStrings, Point size, WLayeredPanelLayer devicesLayer, WidgetTemplate template, DataRecord mapSettings)
  {
    // Zero paths give zero columns and zero rows; the loop then never runs, so the modulo by
    // columnsCount is never reached.
    int devicesCount = pathStrings.size();
    double proportion = (double)size.x / size.y;
    // Columns follow sqrt(count × width/height). A 500×500 map with 5 devices gives ceil(sqrt(5))
    // = 3 columns and ceil(5/3) = 2 rows.
    int columnsCount = (int)Math.ceil(Math.sqrt(devicesCount * proportion));
    int rowsCount = (int)Math.ceil((double)devicesCount / columnsCount);
    int deviceNumber = 0;
    int xBorder = 10;
    int yBorder = 10;
    int deviceWidth = mapSettings.getInt(FIELD_ICON_WIDTH);
    int deviceHeight = mapSettings.getInt(FIELD_ICON_HEIGHT);
    // With 50×50 icons on that map, xStep = (500 - 20 - 50) / 2 = 215 and yStep = (500 - 40 - 50)
    // / 1 = 410. The vertical step subtracts the border twice more, so the last row ends 3 ×
    // yBorder above the bottom edge.
    int xStep = columnsCount > 1 ? (size.x - 2 * xBorder - deviceWidth) / (columnsCount - 1) : 0;
    int yStep = rowsCount > 1 ? (size.y - 2 * yBorder - 2 * yBorder - deviceHeight) / (rowsCount - 1) : 0;
    for (String eachPath : pathStrings)
    {
      // The context is looked up with this action's caller controller, the same one the widget
      // itself is built with.
      ServerContext context = Server.getContextManager().get(eachPath, getCallerController());
      // The label text is computed here and passed to WDeviceHelper as the default device name.
      String contextName = getContextName(context, mapSettings);
      WDevice device = buildDeviceWidget(context, template, getCallerController(), contextName,
          deviceWidth, deviceHeight, mapSettings.getColor(FIELD_LABEL_COLOR));
      // Icons fill rows left to right. In the example, device 4 lands at x = 1 × 215 + 10 = 225
      // and y = 1 × 410 + 10 = 420.
      int x = deviceNumber % columnsCount * xStep + xBorder;
      int y = deviceNumber / columnsCount * yStep + yBorder;
      devicesLayer.add(device, new WAbsoluteConstraints(x, y, 8));
      deviceNumber++;
    }
  }

  private String getContextName(ServerContext context, DataRecord mapSettings)
  {
    // Contexts that are not DefaultDeviceContext use toString as their label; device contexts use
    // their description, short or full according to the settings flag.
    return asDeviceContextOrNull(context) == null ? context.toString() : asDeviceContextOrNull(context).getDescription(mapSettings.getBoolean(FIELD_USE_FULL_NAMES));
  }

  private DefaultDeviceContext asDeviceContextOrNull(ServerContext context)
  {
    DefaultDeviceContext deviceContext = null;
    if (context instanceof DefaultDeviceContext)
    {
      deviceContext = (DefaultDeviceContext)context;
    }
    return deviceContext;
  }

  private WDevice buildDeviceWidget(ServerContext context, WidgetTemplate widgetTemplate, CallerController callerController, String defaultDeviceName,
      Integer width, Integer height, Color labelColor)
  {
    // Each icon's id is ID_PREFIX_DEVICE followed by the context name derived from its path, so
    // distinct paths give distinct ids.
    WDevice device = WDeviceHelper.create(ID_PREFIX_DEVICE + ContextUtils.contextPathToContextName(context.getPath()), context,
          widgetTemplate, callerController, defaultDeviceName, getImageData(context), width, height, labelColor);
    return device;
  }

  private Data getImageData(ServerContext context)
  {
    // The default device image is returned for non-device contexts, for devices with no icon id,
    // and when loading the icon file fails.
    Data image = WDevice.DEFAULT_DEVICE_IMAGE_DATA;

    DefaultDeviceContext deviceContext = asDeviceContextOrNull(context);
    if (deviceContext == null)
    {
      return image;
    }
    String imageName = deviceContext.getController().getDeviceIconId();

    if (imageName == null)
    {
      return image;
    }

    try
    {
      // Loads the icon from the images/devices/ folder under the server home directory.
      image = new ImageData(Server.getRuntimeConfig().getHomeDirectory() + IMAGE_DIR + DEVICE_IMAGES_DIR + imageName);
    } catch (IOException ex)
    {
      // The failure is logged as a warning and the default image is kept.
      Logger.getLogger("ag.widgets").warn("Error loading image " + imageName, ex);
    }

    return image;
  }

  private WLayeredPanelLayer buildBackgroundLayer(Data imageData, WImage backgroundImage, Point size)
  {
    WLayeredPanelLayer backgroundLayer = new WLayeredPanelLayer(ID_BACKGROUND_LAYER);
    backgroundLayer.setLayout(WContainer.LAYOUT_ABSOLUTE);
    backgroundLayer.setDepth(BACKGROUND_DEPTH);
    backgroundLayer.setSize(size);
    // The image table entry is keyed "image1"; a null entry is stored when the map has no
    // background.
    backgroundImage.getImageTable().put("image1", imageData);
    backgroundLayer.add(backgroundImage);
    return backgroundLayer;
  }

  private WLayeredPanel buildMainPanel(Point size)
  {
    WLayeredPanel mainPanel = new WLayeredPanel(ID_MAIN_PANEL);
    mainPanel.setSize(size);
    return mainPanel;
  }

  private WRootPanel buildRootPanel(Point size, WidgetTemplate template)
  {
    // The root panel belongs to the template, so resizing it here resizes the template's own root.
    WRootPanel rootPanel = template.getRootPanel();
    rootPanel.setSize(size);
    return rootPanel;
  }

  private Point getSizeOf(Data imageData)
  {
    if (imageData == null || imageData.getData() == null)
    {
      // No background, or a background without bytes, gives a 500×500 map.
      return new Point(500, 500);
    }
    // The map size is the background image's own pixel size, read by decoding its bytes with
    // ImageIcon.
    ImageIcon icon = new ImageIcon(imageData.getData());
    Point size = new Point(icon.getIconWidth(), icon.getIconHeight());
    return size;
  }
}
