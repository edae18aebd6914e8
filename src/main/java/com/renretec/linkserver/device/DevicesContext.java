/*
 * Container context under a user that holds that user's device contexts and exposes the functions
 * and actions used to add them. Setup registers an add function and a creationProperties function,
 * a default create action, a guide action and an import action, with manager permissions on add,
 * create and import. Device creation goes through createDevices, which checks that every requested
 * device uses one driver, has the base class build the children, then fills each new device's
 * description and connection properties from its creation table before its driver configures the
 * device account. buildChild uses a driver's own context when the driver supplies one, otherwise
 * DefaultDeviceContext.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.DevicesContextConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.util.Pair;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.common.ImportDevicesAction;
import com.renretec.linkserver.action.common.ShowGuideAction;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.user.UserContext;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DevicesContext<C extends ServerContext, M extends ServerContextManager> extends EditableChildrenContext<C, M> implements DevicesContextConstants
{
  /**
   * Result format of the add function: one string field holding the new device's path.
   */
  public final static TableFormat FOFT_ADD = new TableFormat(FieldFormat.create("path", 'S'));

  /**
   * Owning user, passed to every device context built in buildChild.
   */
  private final UserContext userContext;

  public DevicesContext(UserContext userContext)
  {
    super("devices", Lsres.get().getString("devDevice"), ContextUtils.getTypeForClass(DeviceContext.class), null);

    this.userContext = userContext;

    setDescription(Lsres.get().getString("devDevices"));
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();

    // Input uses the device creation format and output is FOFT_ADD; only manager permissions may
    // call it.
    FunctionDefinition fd = new FunctionDefinition("add", DeviceHelper.DEVICE_CREATION_FORMAT, FOFT_ADD, Lsres.get().getString("devAddDevice"), "default");
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addFunctionDefinition(fd);

    // No input or output format is fixed for this function.
    addFunctionDefinition(new FunctionDefinition("creationProperties", null, null));

    // Marked default, so it is the container's default action, with the same manager permissions
    // as the add function.
    ServerActionDefinition add = new ServerActionDefinition("create", CreateDeviceAction.class);
    add.setDescription(Lsres.get().getString("devAddDevice"));
    add.setIconId("cm_create");
    add.setDefault(true);
    add.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(add);

    addActionDefinition(new ShowGuideAction("guide", Lsres.get().getString("devTutorialConnectDataTerminal"), this, "3_connectdt"));

    setIconId("st_devices");
    addHelpAction("ls_devices");
  }

  @Override
  protected void setupImportAction()
  {
    ServerActionDefinition importAction = new ServerActionDefinition("import", Cres.get().getString("import"), ImportDevicesAction.class);
    importAction.setIconId("cm_import");
    // Index -300 sets this action's position among the container's actions.
    importAction.setIndex(-300);
    importAction.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(importAction);
  }

  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException
  {
    try
    {
      // The child type is a driver plugin id and a new driver instance is made for every child;
      // any failure loading it or building the context becomes a ContextException carrying the
      // original message.
      DeviceDriver driver = (DeviceDriver) getPluginDirector().createNewPlugin(type);

      Context deviceContext = driver.createDeviceContext(driver, userContext, cname);

      // A driver may return its own context; it must be an EditableChildContext or the cast fails,
      // and that failure is wrapped the same way.
      if (deviceContext != null)
      {
        return (EditableChildContext) deviceContext;
      }

      // A null from the driver falls back to the default device context.
      return new DefaultDeviceContext<>(driver, userContext, cname);
    }
    catch (Exception ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
  }

  @Override
  protected EditableChildContext makeCopy(Context context, String newName, String newDescription, String newContainerType, String newContainerTypeDescription, String newContainerName, CallerController caller) throws ContextException
  {
    DefaultDeviceContext deviceContext = (DefaultDeviceContext) context;
    // The copy is a new child built only from the source's driver id plus the new name and
    // description; the source must be a DefaultDeviceContext.
    return createChild(caller, newName, false, new SimpleDataTable(DeviceHelper.DEVICE_CREATION_FORMAT, deviceContext.getDriver().getId(), newName, newDescription));
  }

  DeviceContext createDevice(String name, String description, CallerController caller, DataTable childInfo, boolean start) throws ContextException
  {
    // Wraps one device as a single-entry batch and returns its only result.
    return createDevices(Collections.singletonMap(name, new Pair<>(description, childInfo)), caller, start).get(0);
  }

  List<DeviceContext> createDevices(Map<String, Pair<String, DataTable>> devices, CallerController caller, boolean start) throws ContextException
  {
    // Holds the first device's driver; every later entry must match it.
    String type = null;

    Map<String, DataTable> children = new LinkedHashMap<>();

    for (Map.Entry<String, Pair<String, DataTable>> entry : devices.entrySet())
    {
      DataTable childInfo = entry.getValue().getSecond();

      String newType = getChildTypeByChildInfo(childInfo);

      if (type != null)
      {
        // Example: drivers x, x, y fail on the third entry before any child exists, because
        // creation happens only after this loop.
        if (!Util.equals(type, newType))
        {
          throw new ContextException("Different children have different types");
        }
      }
      else
      {
        type = newType;
      }

      children.put(entry.getKey(), childInfo);
    }

    // All children are created in one base-class call with the shared type; the raw cast treats
    // the result as device contexts.
    List<DeviceContext> devicesContexts = (List) createChildren(caller, children, false, type, start);

    for (DeviceContext deviceContext : devicesContexts)
    {
      // Created contexts are matched back to the request by name; a name with no entry leaves
      // description and childInfo null.
      Pair<String, DataTable> deviceData = devices.get(deviceContext.getName());

      String description = null;
      DataTable childInfo = null;

      if (deviceData != null)
      {
        description = deviceData.getFirst();
        childInfo = deviceData.getSecond();
      }

      VariableDefinition vd = deviceContext.getVariableDefinition("genericProperties", caller);

      // Description is written only when the device has genericProperties and the text is
      // non-empty, so an empty string keeps whatever the context already holds.
      if (vd != null && description != null && description.length() > 0)
      {
        deviceContext.setVariableField("genericProperties", "description", description, caller);
      }

      if (deviceContext.getVariableDefinition("connectionProperties", caller) != null)
      {
        // Works on a clone of the variable, copies the creation table into it, then writes it back
        // in one update.
        DataTable connectionProperties = deviceContext.getVariableClone("connectionProperties", caller);

        DataTableReplication.copy(childInfo, connectionProperties);

        deviceContext.setVariable("connectionProperties", caller, connectionProperties);
      }

      // Driver account setup runs last, after description and connection properties are in place.
      deviceContext.getDriver().configureDeviceAccount(deviceContext, caller);
    }

    return devicesContexts;
  }

  @Override
  protected String getChildTypeByChildInfo(DataTable childInfo)
  {
    // The driver field of the first record is the child type, so the creation table's driver id
    // chooses the plugin in buildChild.
    return childInfo.rec().getString("driver");
  }

  public DataTable callFadd(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    String name = parameters.rec().getString("name");
    // Description is optional in the incoming table; missing means empty, which createDevices then
    // skips.
    String description = parameters.getFormat().hasField("description") ? parameters.rec().getString("description") : "";

    // Starts the device right away and returns its path in a one-row FOFT_ADD table.
    DeviceContext deviceContext = createDevice(name, description, caller, parameters, true);

    DataTable result = new SimpleDataTable(FOFT_ADD, new Object[]{deviceContext.getPath()});

    return result;
  }

  public DataTable callFcreationProperties(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord cur = parameters.rec();

    // Uses the server-wide plugin director to make a fresh driver for the requested driver id.
    DeviceDriver driver = (DeviceDriver) Server.getPluginDirector().createNewPlugin(cur.getString("driver"));

    TableFormat connectionProperties = driver.createConnectionPropertiesFormat();
    // The driver field goes in at index 0 of the driver's connection format before the device
    // property bindings are added.
    connectionProperties.addField(DeviceHelper.DRIVER_FIELD, 0);
    DeviceHelper.addDevicePropertiesBinding(connectionProperties);

    DataRecord rec = new DataRecord(connectionProperties);
    // Incoming values are copied first and the name is then replaced by one generated from the
    // driver's short id, so any name the caller sent is dropped.
    DataTableReplication.copyRecord(cur, rec);

    rec.setValue("name", generateChildName(driver.getShortId()));

    return rec.wrap();
  }
}
