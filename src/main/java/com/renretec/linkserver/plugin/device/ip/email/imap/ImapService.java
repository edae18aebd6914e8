/*
 * Device service that exposes the IMAP result variable on a device. When the service is enabled it
 * declares one variable in the mail folder info format with a synchronization handler; when
 * disabled it declares none. Reading that variable loads the device's IMAP settings variable,
 * wraps it in an ImapDiscoverableService, reads folder statistics from the device address and
 * passes the error text to the operation status if the read failed. Requests for any other
 * variable return null.
 */
package com.renretec.linkserver.plugin.device.ip.email.imap;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.email.EmailHelper;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class ImapService extends SimpleService
{
  /**
   * Logger category shared by the IP device services.
   */
  private static final String LOG = "ag.device.ip";

  public ImapService(DeviceContext deviceContext, ServiceDefinition serviceDefinition)
  {
    super(deviceContext, serviceDefinition);
  }

  public String getEnabledFieldName()
  {
    return "enabled";
  }

  public String getServiceVariableName()
  {
    return ImapServiceDefinition.V_IMAP_SETTINGS;
  }

  @Override
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException
  {
    // A disabled service declares no variables, so the server has nothing to synchronize from it.
    if (!isEnabled())
    {
      return Collections.emptyList();
    }

    VariableDefinition vd = new VariableDefinition(ImapServiceDefinition.V_IMAP,
        EmailHelper.VFT_MAIL_FOLDER_INFO, true, false, Lres.get().getString("imapServer"), "remote");

    vd.setHelpId("ls_drivers_ip_host_imap_results");

    return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
  }

  @Override
  public DataTable readVariableValue(VariableDefinition vd, boolean noInitialization) throws ContextException, DeviceException, DisconnectionException
  {
    // Null tells the caller this service does not handle the requested variable.
    if (!vd.getName().equals(ImapServiceDefinition.V_IMAP))
    {
      return null;
    }

    status.startOperation("Reading value of " + vd.getName());

    // Settings are fetched on every read, so edits to the settings variable apply at the next
    // synchronization.
    DataTable settings = getDeviceContext().getVariable(ImapServiceDefinition.V_IMAP_SETTINGS, Server.getCallerController());

    ImapDiscoverableService service = new ImapDiscoverableService(settings);

    DataTable dt = service.readImapVariableValue(getAddress());

    // The error table is still returned after being reported, so the variable value carries the
    // failed flag and the error text.
    if (isError(dt))
    {
      status.reportError(dt.rec().getString("error"));
    }

    return dt;
  }

  protected Logger getLog()
  {
    return Logger.getLogger(LOG);
  }
}
