/*
 * Keeps one user's device servers as child contexts, driven by the hidden childList variable,
 * whose records each hold one server name. setupChildren rebuilds a DeviceServerContext for every
 * name in that list. The add function validates the request, appends the name to childList,
 * creates the child and seeds its deviceServerInfo and status variables. The list function and the
 * status variable build their results by reading every child the caller can see. destroy calls
 * each child's remove function before the base destruction runs.
 */
package com.renretec.linkserver.plugin.context.deviceserver;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.DeviceServer;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.common.EditPropertiesAction;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.plugin.device.agent.deviceservers.DeviceServerUtils;
import com.renretec.linkserver.user.UserContext;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class DeviceServersContext extends BaseServerContext<ServerContext, ServerContextManager>
{
  public static final String  V_STATUS                               = "status";
  public static final String  V_CHILD_LIST                           = "childList";

  public static final String  F_LIST                                 = "list";
  public static final String  F_ADD                                  = "add";

  private static final String E_CONNECTION                           = "connection";
  private static final String E_DISCONNECTION                        = "disconnection";

  private static final String A_LIST                                 = "list";
  private static final String A_STATUS                               = "status";
  private static final String A_ADD                                  = "add";

  public static final String  VF_CHILD_LIST_NAME                     = "name";

  private static final String FIF_ADD_NAME                           = "name";
  private static final String FIF_ADD_PASSWORD                       = "password";
  private static final String FIF_ADD_DESCRIPTION                    = "description";
  private static final String FIF_ADD_REGISTERINDNS                  = "registerindns";
  private static final String FIF_ADD_BLOCKED                        = "blocked";

  /**
   * One string column holding a server name; no record limits are given, so the list may hold any
   * number of names, including none.
   */
  private static final TableFormat VFT_CHILD_LIST = new TableFormat();

  static
  {
    VFT_CHILD_LIST.addField("<" + VF_CHILD_LIST_NAME + "><S>");
  }

  /**
   * Input of the add function: exactly one record (min 1, max 1), with each field's D= text read
   * from the resource bundles when the class loads.
   */
  private static final TableFormat FIFT_ADD                          =
          new TableFormat(1, 1);

  static
  {
    FIFT_ADD.addField("<" + FIF_ADD_NAME + "><S><D=" + Cres.get().getString("name") + ">");
    FIFT_ADD.addField("<" + FIF_ADD_PASSWORD + "><S><D=" + Cres.get().getString("password") + ">");
    FIFT_ADD.addField("<" + FIF_ADD_DESCRIPTION + "><S><F=N><D=" + Cres.get().getString("description") + ">");
    FIFT_ADD.addField("<" + FIF_ADD_REGISTERINDNS + "><B><D=" + Lsres.get().getString("dsRegisterDsInDns") + ">");
    FIFT_ADD.addField("<" + FIF_ADD_BLOCKED + "><B><D=" + Lsres.get().getString("dsBlocked") + ">");
  }

  /**
   * Connection and disconnection events both carry one record with a single string field,
   * deviceserver.
   */
  private static final TableFormat                EFT_CONNECTION                     =
          new TableFormat(1, 1, "<deviceserver><S>");
  private static final TableFormat                EFT_DISCONNECTION                  =
          new TableFormat(1, 1, "<deviceserver><S>");

  /**
   * Owning user: supplies the owner of newly registered servers, the name prefix in log lines and
   * the path of the sibling dsgroups context.
   */
  private final UserContext                       userContext;

  public DeviceServersContext(UserContext userContext)
  {
    super("deviceservers");

    this.userContext = userContext;

    setIndex(200);
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();

    setDescription(Lsres.get().getString("dsDeviceServers"));

    // Hidden, with writes limited to admin permissions; setupChildren reads it to rebuild the
    // children, and callFadd appends to it.
    VariableDefinition vd = new VariableDefinition(V_CHILD_LIST, VFT_CHILD_LIST, true, true, "Child List");
    vd.setHidden(true);
    vd.setWritePermissions(ServerPermissionChecker.getAdminPermissions());
    addVariableDefinition(vd);

    // Works on a clone so that widening the record limits here leaves the shared info format,
    // which callFadd uses for a single server, with its own limits.
    TableFormat rf = DeviceServerUtils.DEVICE_SERVER_INFO_FORMAT.clone();
    rf.setMinRecords(0);
    rf.setMaxRecords(Integer.MAX_VALUE);

    addFunctionDefinition(new FunctionDefinition(F_LIST, TableFormat.EMPTY_FORMAT, rf, Lsres.get().getString("dsListDss"), "default"));

    // Status rows begin with the server name, followed by every field of the per-server status
    // format; getVstatus fills the name and then copies the child's status into the remaining
    // fields.
    TableFormat multipleStatusFormat = new TableFormat();
    multipleStatusFormat.addField("<" + VF_CHILD_LIST_NAME + "><S><D=" + Cres.get().getString("name") + ">");

    for (FieldFormat ff : DeviceServerContext.VFT_STATUS)
    {
      multipleStatusFormat.addField(ff);
    }

    // Readable but not writable (the flags are true, false), so it is only served through
    // getVstatus.
    addVariableDefinition(new VariableDefinition(V_STATUS, multipleStatusFormat, true, false, Lsres.get().getString("dsDssStatus"), "system"));

    addFunctionDefinition(new FunctionDefinition(F_ADD, FIFT_ADD, TableFormat.EMPTY_FORMAT, Lsres.get().getString("dsRegisterNewDs"), "default"));

    addEventDefinition(new EventDefinition(E_CONNECTION, EFT_CONNECTION, Lsres.get().getString("dsDsConnection"), "default"));
    addEventDefinition(new EventDefinition(E_DISCONNECTION, EFT_DISCONNECTION, Lsres.get().getString("dsDsDisconnection"), "default"));

    // Default action: it opens a parameter dialog built from FIFT_ADD and then calls the add
    // function.
    CallFunctionAction addOp = new CallFunctionAction(A_ADD, Lsres.get().getString("dsNewDs"), this, F_ADD);
    addOp.setIcon("cm_create");
    addOp.setErrorMessageHeader(Lsres.get().getString("dsErrRegisteringDs"));
    addOp.setShowParamsDialog(true);
    addOp.setParamsDialogHeader(Lsres.get().getString("dsNewDsProps"));
    addOp.setDefault(true);
    addActionDefinition(addOp);

    CallFunctionAction op = new CallFunctionAction(A_LIST, Lsres.get().getString("dsViewDssSummary"), this, F_LIST);
    op.setShowResult(true);
    addActionDefinition(op);

    EditPropertiesAction statusOp = new EditPropertiesAction(A_STATUS, Lsres.get().getString("dsDssStatus"), Lsres.get().getString("dsViewDSSStatus"), this,
            Collections.singletonList(DeviceServersContext.V_STATUS));
    statusOp.setIcon("cm_status");
    addActionDefinition(statusOp);

    // Replication is offered for children of the DeviceServerContext type.
    addReplicateAction(true, ContextUtils.getTypeForClass(DeviceServerContext.class));

    setIconId("st_deviceservers");

    addHelpAction("ls_conref_device_servers");
  }

  @Override
  public void setupChildren() throws ContextException
  {
    super.setupChildren();

    // The user's dsgroups context, added by the plugin next to this one, is listed as a visible
    // child, so it appears under this node.
    addVisibleChild(ContextUtils.createName(
            new String[]
                    {ContextUtils.userContextName(userContext.getName()), "dsgroups"}));

    // Read with the manager's caller controller rather than a user's, so every stored name is
    // seen.
    DataTable members = getVariable(V_CHILD_LIST, getContextManager().getCallerController());

    for (DataRecord rec : members)
    {
      String cname = rec.getString(VF_CHILD_LIST_NAME);

      // A child that fails to build is logged and skipped, so the remaining names still load; the
      // failed name stays in childList and is retried at the next setup.
      try
      {
        addChild(new DeviceServerContext(cname));
      }
      catch (Throwable ex)
      {
        Logger.getLogger("ag.context.children").error("Error creating child '" + cname + "' of context '" + getPath() + "': " + ex.getMessage(), ex);
      }
    }

    setVisibleChildrenAutoManagement(true);
  }

  @Override
  public void destroy(boolean moving)
  {
    // Each child is asked to run its own remove function first; a failure is logged and the loop
    // goes on, so one broken server does not stop the others or the final super.destroy.
    for (Context dscon : getChildren(getContextManager().getCallerController()))
    {
      try
      {
        dscon.callFunction("remove", getContextManager().getCallerController());
      }
      catch (ContextException ex)
      {
        Logger.getLogger("ag.device_server").warn("Error removing device server: " + dscon.toString(), ex);
      }
    }
    super.destroy(moving);
  }

  /**
   * Collects the DeviceServer bean of each child visible to the caller and converts the list with
   * the widened output format; no children gives an empty table, and a child that is not a
   * DeviceServerContext makes the cast throw.
   */
  public DataTable callFlist(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    List<DeviceServer> list = new LinkedList<DeviceServer>();

    for (Context con : getChildren(caller))
    {
      DeviceServerContext dsc = (DeviceServerContext)con;
      list.add(dsc.getDeviceServer());
    }

    return DataTableConversion.beansToTable(list, def.getOutputFormat(), true);
  }

  /**
   * Builds one row per child visible to the caller, in getChildren order: for children a and b the
   * result has two rows, named a and b, each carrying that child's current status values.
   */
  public DataTable getVstatus(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    DataTable result = new DataTable();

    for (Context dsc : getChildren(caller))
    {
      // addString fills the first field, the name column placed first in the status format.
      DataRecord rec = new DataRecord(def.getFormat()).addString(dsc.getName());
      DataTableReplication.copyRecord(dsc.getVariable("status", caller).rec(), rec);
      result.addRecord(rec);
    }

    return result;
  }

  /**
   * Every check runs before any state changes, so a rejected request leaves childList and the
   * children untouched. The duplicate lookup uses the manager's caller controller, so it also
   * finds children the calling user cannot see. Returns null, as the output format is empty.
   */
  public DataTable callFadd(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord rec = parameters.rec();

    String dsname = rec.getString(FIF_ADD_NAME);
    String password = rec.getString(FIF_ADD_PASSWORD);

    Logger.getLogger("ag.device_server").info("Trying to register new Device Server '" + userContext.getName() + "." + dsname + "'");

    // Check whether such a DS is already registered and there are no invalid characters in the name

    Context existingDs = getChild(dsname, getContextManager().getCallerController());

    // The duplicate check comes before the name check, so an existing name is always reported as a
    // duplicate even if it would now count as invalid.
    if (existingDs != null)
      throw new ContextException(Lsres.get().getString("dsDsAlreadyExist"));
    if (DeviceServerUtils.nameIsInvalid(dsname))
      throw new ContextException(Lsres.get().getString("dsInvalidDsName"));

    if (DeviceServerUtils.passwordIsInvalid(password))
      throw new ContextException(Lsres.get().getString("dsInvalidDsPwd"));

    // Register this DS in the child list

    addVariableRecord(V_CHILD_LIST, getContextManager().getCallerController(), dsname);

    // Create and setup ds info object

    DeviceServer newDs = new DeviceServer();
    // Owner, timezone and device plugin do not come from the input: the owner is the owning user,
    // and the other two are the server configuration's current values.
    newDs.setOwner(userContext.getName());
    newDs.setName(dsname);
    newDs.setPassword(password);
    newDs.setBlocked(rec.getBoolean(FIF_ADD_BLOCKED));
    newDs.setDescription(rec.getString(FIF_ADD_DESCRIPTION));
    newDs.setRegisterindns(rec.getBoolean(FIF_ADD_REGISTERINDNS));
    newDs.setTimezone(Server.getConfig().getTimezone());
    newDs.setDeviceplugin(Server.getConfig().getDefaultDevicePlugin());

    // Create a context corresponding to the new child DS

    ServerContext newDsCon = new DeviceServerContext(newDs.getName());
    // The name is already in childList at this point, so if a later step throws, the name persists
    // and setupChildren will create a child for it on the next setup.
    addChild(newDsCon);

    // A single-record info table built with the shared, unwidened format.
    DataTable value = DataTableConversion.beanToTable(newDs, DeviceServerUtils.DEVICE_SERVER_INFO_FORMAT, true);
    newDsCon.setVariable("deviceServerInfo", getContextManager().getCallerController(), value);

    // One Date object is used for both fields, so updatetime and creationtime of a new server are
    // equal.
    Date time = new Date();

    // The child's status is read with the caller's controller but written back with the manager's,
    // so the write does not depend on the caller's rights.
    DataTable tab = newDsCon.getVariable("status", caller);
    tab.rec().setValue("updatetime", time);
    tab.rec().setValue("creationtime", time);
    newDsCon.setVariable("status", getContextManager().getCallerController(), tab);

    // The event text is the resource string with the new server's name appended directly after it.
    EventHelper.fireInfoEvent(this, EventLevel.INFO, Lsres.get().getString("dsRegisteredNewDS") + newDs.getName());
    Logger.getLogger("ag.device_server").info("Registered Device Server '" + userContext.getName() + "." + dsname + "'");
    return null;
  }
}
