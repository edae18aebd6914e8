/*
 * Device service that offers a "ping" result variable and the "ping" function on a device, both
 * only while the service is enabled. Reading the variable runs the long-lived PingFunction in
 * pinger with the device's current pingSettings, so results pile up in its window across polls. A
 * change to connectionProperties or pingSettings empties that window. Function calls use a fresh
 * PingFunction each time instead. A failed reading is reported to the service status as
 * unavailable, but the table is still returned.
 */
package com.renretec.linkserver.plugin.device.ip.ping;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.util.ping.PingHelper;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class PingService extends SimpleService
{
  private static final String LOG = "ag.device.ip";

  /**
   * Held for the service's lifetime so that repeated variable reads share one result window and
   * one process id.
   */
  private PingFunction pinger = new PingFunction();

  public static VariableDefinition createResultVariableDefinition()
  {
    return new VariableDefinition("ping", PingHelper.VFT_PING, true, false, Lres.get().getString("ping"), "remote");
  }

  public PingService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition)
  {
    super(aDeviceContext, aServiceDefinition);
  }

  @Override
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException
  {
    // While disabled, neither the variable definition nor its synchronization handler is offered.
    if (!isEnabled())
    {
      return Collections.emptyList();
    }

    VariableDefinition vd = createResultVariableDefinition();
    vd.setHelpId("ls_drivers_ip_host_ping_results");
    return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
  }

  @Override
  public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException
  {    
    // Null is returned for a missing definition, a nameless one, or any name other than ping.
    if (vd == null)
    {
      return null;
    }

    String name = vd.getName();    
    if (name == null) 
    {
      return null;
    }

    if (!name.equals("ping"))
    {
      return null;
    }

    status.startOperation("Reading value of " + name);

    // Settings are fetched on every read, so an edit applies at the next poll; execute reads only
    // the fields it needs from them.
    DataTable ps = getDeviceContext().getVariable("pingSettings", Server.getCallerController());
    DataTable dt = pinger.execute(getDeviceContext(), ps);

    // The successful field of the summary decides whether an error is reported; the table is
    // returned either way.
    boolean success = dt.rec().getBoolean("successful");
    if (!success)
    {
      status.reportError(Cres.get().getString("unavailable"));
    }

    return dt;
  }

  @Override
  public void accessSettingUpdated(String name)
  {
    super.accessSettingUpdated(name);

    // Results taken under the old address or settings would skew the window, so it restarts empty.
    if (name.equals("connectionProperties") || name.equals("pingSettings"))
    {
      pinger.clearCache();
    }
  }

  /**
   * Name of the field in the pingSettings table that switches this service on or off.
   */
  public String getEnabledFieldName()
  {
    return "enabled";
  }

  public String getServiceVariableName()
  {
    return "pingSettings";
  }





  @Override
  public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> assetDefinitions)
  {
    // The asset definitions are ignored; the outcome depends only on whether the service is
    // enabled.
    return readFunctionDefinitions();
  }

  public List<FunctionDefinition> readFunctionDefinitions()
  {
    if (!isEnabled())
    {
      return Collections.emptyList();
    }

    return Collections.singletonList(PingFunction.createFunctionDefinition());
  }

  @Override
  public DataTable executeFunction(FunctionDefinition aFunctionDefinition, DataTable parametersDataTable) throws DeviceException
  {
    try
    {
      // A new instance means a function call neither sees nor alters the window used by variable
      // reads. A DataTableException is rethrown as DeviceException.
      return new PingFunction().execute(getDeviceContext(), parametersDataTable);
    }
    catch (DataTableException ex)
    {
      throw new DeviceException(ex.getMessage(), ex);
    }
  }

  @Override
  public boolean canExecuteFunction(FunctionDefinition aFunctionDefinition)
  {
    // Only the function named ping is accepted; a definition with a null name would throw here.
    return aFunctionDefinition.getName().equals("ping");
  }
  
  protected Logger getLog()
  {
    return Logger.getLogger(LOG);
  }
}
