/*
 * Context node that holds one user's devices: it creates device children backed by driver plugins,
 * exposes functions for adding devices and for building a creation-properties form, and defines
 * the create and guide actions. It also shows as visible children the devices found under any of
 * this user's device servers, matching them against a name mask. Existing matches are added in
 * setupChildren, while two listeners on the root context keep that set current as contexts appear
 * and vanish; destroy detaches them unless the context is only being moved. New devices pass
 * through createDevice, which fills description, time zone and connection properties after the
 * child is built.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.action.ShowGuideAction;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.ServerEventListener;
import com.renretec.linkserver.user.UserContext;

import java.util.List;

public class DevicesContext extends EditableChildrenContext
{
  static final String F_ADD = "add";
  static final String F_CREATION_PROPERTIES = "creationProperties";
  
  private static final String A_GUIDE = "guide";
  
  private final UserContext userContext;
  private final String nonDirectDevicesMask;
  
  public DevicesContext(UserContext userContext)
  {
    super("devices", Lsres.get().getString("devDevice"), ContextUtils.getTypeForClass(DeviceContext.class), null);
    setIndex(300);
    this.userContext = userContext;
    setDescription(Lsres.get().getString("devDevices"));
    
    // Mask matching any device under any device server of this user; wildcards stand for the
    // server name and the device name.
    nonDirectDevicesMask = ContextUtils.createName(new String[] { "users", userContext.getUser().getName(), "deviceservers", "*", "devices", "*" });
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    // Grouping is switched off before the base setup runs.
    setAllowGrouping(false);
    
    super.setupMyself();
    
    // The add function takes its input in the device creation format, returns nothing and is
    // limited to manager permissions.
    FunctionDefinition fd = new FunctionDefinition(F_ADD, DeviceHelper.DEVICE_CREATION_FORMAT, TableFormat.EMPTY_FORMAT, Lsres.get().getString("devAddDevice"), "default");
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addFunctionDefinition(fd);
    
    addFunctionDefinition(new FunctionDefinition(F_CREATION_PROPERTIES, null, null));
    
    ServerActionDefinition add = new ServerActionDefinition("create", CreateDeviceAction.class);
    add.setDescription(Lsres.get().getString("devAddDevice"));
    add.setIcon("cm_create");
    add.setDefault(true);
    add.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(add);
    
    addActionDefinition(new ShowGuideAction(A_GUIDE, Lsres.get().getString("devTutorialConnectDataTerminal"), this, "3_connectdt"));
    
    setIconId("st_devices");
    addHelpAction("ls_conref_devices");
  }
  
  @Override
  public void setupChildren() throws ContextException
  {
    super.setupChildren();
    
    addVisibleChild("devices");
    
    // Devices already present under the user's device servers are added now; later ones arrive
    // through the listeners registered below.
    List<Context> children = ContextUtils.expandMaskToContexts(nonDirectDevicesMask, getContextManager(), getContextManager().getCallerController());
    
    for (Context child : children)
    {
      addVisibleChild(child.getPath());
    }
    
    // Listening on the root catches additions and removals anywhere in the tree; the listeners
    // filter by nonDirectDevicesMask.
    getRoot().addEventListener("contextAdded", contextAddedListener);
    getRoot().addEventListener("contextRemoved", contextRemovedListener);
  }
  
  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException
  {
    // The child type is a plugin id, so each child gets its own new driver plugin instance; any
    // failure, including a wrong plugin class, becomes a ContextException with the same message.
    try
    {
      DeviceDriver driver = (DeviceDriver) LinkServer.getPluginDirector().createNewPlugin(type);
      return new DefaultDeviceContext(driver, userContext, cname);
    } catch (Exception ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  @Override
  public void destroy(boolean moving)
  {
    // When the context is only being moved, the root listeners stay attached.
    if (!moving)
    {
      getRoot().removeEventListener("contextAdded", contextAddedListener);
      getRoot().removeEventListener("contextRemoved", contextRemovedListener);
    }
    
    super.destroy(moving);
  }
  
  @Override
  protected EditableChildContext makeCopy(Context context, String newName, String newDescription, CallerController caller) throws ContextException
  {
    // The copy reuses the source device's driver id with the new name and description.
    DefaultDeviceContext deviceContext = (DefaultDeviceContext) context;
    
    return createChild(caller, newName, false, new DataTable(DeviceHelper.DEVICE_CREATION_FORMAT, new Object[] { deviceContext.getDriver().getId(), newName, newDescription }));
  }
  
  DefaultDeviceContext createDevice(String name, String description, CallerController caller, DataTable childInfo, boolean start) throws ContextException
  {
    // The child's type is read from the "driver" field of childInfo.
    DefaultDeviceContext deviceContext = (DefaultDeviceContext) createChild(caller, name, false, getChildTypeByChildInfo(childInfo), childInfo, start);
    
    VariableDefinition vd = deviceContext.getVariableDefinition("genericProperties", caller);
    
    // The description is written only if the device defines genericProperties and the text is
    // non-empty, so a null or empty description leaves the field as is.
    if (vd != null && description != null && description.length() > 0)
    {
      deviceContext.setVariableField("genericProperties", GenericProperties.FIELD_DESCRIPTION, description, caller);
    }
    
    // Uses the user's own time zone, or the server's configured one when the user has none.
    String timeZone = userContext.getUser().getTimezone() != null ? userContext.getUser().getTimezone() : LinkServer.getConfig().getTimezone();
    deviceContext.setVariableField("genericProperties", GenericProperties.FIELD_TIME_ZONE, timeZone, caller);
    
    // When the device has connection properties, values from childInfo are copied into the current
    // table and saved back, so creation parameters seed the connection settings.
    if (deviceContext.getVariableDefinition("connectionProperties", caller) != null)
    {
      DataTable connectionProperties = deviceContext.getVariable("connectionProperties", caller);
      DataTableReplication.copy(childInfo, connectionProperties);
      deviceContext.setVariable("connectionProperties", caller, connectionProperties);
    }
    
    return deviceContext;
  }
  
  @Override
  protected String getChildTypeByChildInfo(DataTable childInfo)
  {
    return childInfo.rec().getString("driver");
  }
  
  /**
   * The description field is optional in the parameter format and defaults to an empty string; the
   * device is started and nothing is returned.
   */
  public DataTable callFadd(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    String name = parameters.rec().getString("name");
    String description = parameters.getFormat().hasField("description") ? parameters.rec().getString("description") : "";
    
    createDevice(name, description, caller, parameters, true);
    return null;
  }
  
  /**
   * Builds a one-record form for a new device: the connection properties format of a newly created
   * driver plugin, with the driver field placed first and device property bindings added.
   */
  public DataTable callFcreationProperties(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord cur = parameters.rec();
    
    DeviceDriver driver = (DeviceDriver) LinkServer.getPluginDirector().createNewPlugin(cur.getString("driver"));
    TableFormat connectionProperties = driver.createConnectionPropertiesFormat();
    connectionProperties.addField(DeviceHelper.DRIVER_FIELD, 0);
    DeviceHelper.addDevicePropertiesBinding(connectionProperties);
    
    DataRecord rec = new DataRecord(connectionProperties);
    // Values the caller already supplied are copied into the form, then the name is replaced by a
    // generated child name based on the driver's short id.
    DataTableReplication.copyRecord(cur, rec);
    rec.setValue("name", generateChildName(driver.getShortId()));
    
    return rec.wrap();
  }
  
  private final ServerEventListener contextAddedListener = new ServerEventListener()
  {
    @Override
    public void handle(Event ev)
    {
      // Event data carries the affected context path in its "context" field.
      String path = ev.getData().rec().getString("context");
      
      if (ContextUtils.matchesToMask(nonDirectDevicesMask, path))
      {
        addVisibleChild(path);
      }
    }
  };
  
  private final ServerEventListener contextRemovedListener = new ServerEventListener()
  {
    @Override
    public void handle(Event ev)
    {
      String path = ev.getData().rec().getString("context");
      
      if (ContextUtils.matchesToMask(nonDirectDevicesMask, path))
      {
        removeVisibleChild(path);
      }
    }
  };
}
