/*
 * Runs a periodic RADIUS login check for one device and publishes the outcome as a single result
 * variable. When that variable is read, execute takes the host address from the device's
 * connection properties and the timeout from the RADIUS settings variable. radiusConnect then
 * reads the settings variable again for port, user name, password and secret, and sends one PAP
 * Access-Request. A failure at any stage becomes a result record with successful false and an
 * error text naming that stage, and the error is also passed to the service status. When the
 * service is disabled no variable is exposed at all.
 */
package com.renretec.linkserver.plugin.device.ip.radius;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import net.jradius.client.RadiusClient;
import net.jradius.client.auth.PAPAuthenticator;
import net.jradius.dictionary.Attr_UserName;
import net.jradius.dictionary.Attr_UserPassword;
import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.RadiusResponse;
import org.apache.log4j.Logger;

public class RadiusService extends SimpleService
{

  /**
   * Only getLog uses this name, while the messages in this class go through
   * IpHostDeviceDriver.LOGGER.
   */
  private static final String LOG = "ag.device.ip";

  /**
   * Result format with a success flag and an error text; execute always fills exactly one record.
   */
  public static TableFormat VFT_RESULT = new TableFormat(1, 1);
  public static TableFormat VFT_RESULT_DETAILS;

  static
  {
    VFT_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
    VFT_RESULT.addField(CommonFieldFormat.error("error", Lres.get().getString("error")));

    // The record's display name is the localized "ok" text when error is null, otherwise the error
    // text itself.
    VFT_RESULT.setNamingExpression(new Expression("{error}==null?'" + Cres.get().getString("ok") + "':{" + "error" + "}"));
  }

  public RadiusService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition)
  {
    super(aDeviceContext, aServiceDefinition);
  }

  @Override
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException
  {
    // A disabled service offers no variables, so nothing is synchronized or read.
    if (!isEnabled())
    {
      return Collections.emptyList();
    }

    VariableDefinition vd = new VariableDefinition(RadiusServiceDefinition.V_RADIUS, VFT_RESULT, true, false, Lres.get().getString(RadiusServiceDefinition.V_RADIUS), "remote");
    vd.setHelpId("ls_drivers_ip_host_radius_results");
    // The result variable is paired with the handler built by the superclass, which drives the
    // periodic reads.
    return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
  }

  @Override
  public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException, DisconnectionException
  {
    // Only the RADIUS result variable is served, and any other name gets null.
    if (!vd.getName().equals(RadiusServiceDefinition.V_RADIUS))
    {
      return null;
    }

    status.startOperation("Reading value of " + vd.getName());

    // execute catches its own exceptions, so failures arrive here as a result table, not as thrown
    // errors.
    DataTable dt = execute(getDeviceContext());

    if (isError(dt))
    {
      // The error text from the single result record is also passed to the service status.
      status.reportError(dt.rec().getString("error"));
    }

    return dt;
  }

  public DataTable execute(DeviceContext aDeviceContext)
  {
    DataTable dt = new DataTable(VFT_RESULT);

    DataRecord rec = dt.addRecord();
    // Starts as false so the record stays unsuccessful unless every stage below completes.
    rec.setValue("successful", false);
    // Tracks the step in progress so the catch block can say where it failed.
    String stage = "";
    try
    {
      stage = "getting parameters";
      String address = aDeviceContext.getVariable("connectionProperties", Server.getCallerController()).rec().getString("address");
      final DataTable settings = aDeviceContext.getVariable(RadiusServiceDefinition.V_SETTINGS, Server.getCallerController());
      final long timeout = settings.rec().getLong("timeout");

      stage = "connecting";
      IpHostDeviceDriver.LOGGER.debug("Connecting Radius @ " + address);
      // radiusConnect returns false for an unresolvable host, a client that cannot be created, an
      // exception during authentication, or any reply other than Access-Accept, and all of these
      // become the same "Unable to connect" error.
      if (!radiusConnect(address, timeout))
      {
        throw new IOException("Unable to connect");
      }

      stage = "disconnecting";
      radiusDisconnect();

      rec.setValue("successful", true);
      IpHostDeviceDriver.LOGGER.debug("Finished");
    }
    catch (Exception ex)
    {
      IpHostDeviceDriver.LOGGER.error("Exception while monitoring Radius", ex);
      rec.setValue("successful", false);
      // For example, a rejected login gives the localized stage-error prefix followed by "
      // connecting: Unable to connect".
      rec.setValue("error", Lres.get().getString("radiusStageError") + " " + stage + ": " + ex.getMessage());
    }

    return dt;
  }

  /**
   * Only the address and timeout come from the caller, and the credentials are read again from the
   * settings variable here. A ContextException from that read propagates to execute.
   */
  public boolean radiusConnect(String address, long timeout) throws ContextException
  {
    DataTable connectionProperties = getDeviceContext().getVariable(RadiusServiceDefinition.V_SETTINGS, Server.getCallerController());
    int port = connectionProperties.rec().getInt("authenticationPort");
    String userName = connectionProperties.rec().getString("userName");
    String password = connectionProperties.rec().getString("password");
    String secret = connectionProperties.rec().getString("radiusSecret");

    RadiusClient radiusClient;
    try
    {
      // The millisecond timeout is rounded up to whole seconds, for example 2500 becomes 3.
      radiusClient = new RadiusClient(InetAddress.getByName(address), secret, port, -1, (int) ((timeout + 999) / 1000));
    }
    catch (UnknownHostException ex)
    {
      return false;
    }
    catch (IOException ex)
    {
      return false;
    }

    AccessRequest request = new AccessRequest(radiusClient);
    request.addAttribute(new Attr_UserName(userName));
    request.addAttribute(new Attr_UserPassword(password));

    RadiusResponse reply = null;
    try
    {
      // The retry count is fixed at 5, as in the discovery check.
      reply = radiusClient.authenticate(request, new PAPAuthenticator(), 5);
    }
    catch (Exception ex)
    {
      // Logged at debug level only; execute then reports the generic connect failure.
      IpHostDeviceDriver.LOGGER.debug("Exception while radius-authenticating at " + address);
      return false;
    }
    finally
    {
      // Runs on every path once the client exists, including the early return from the catch
      // block.
      radiusClient.close();
    }

    // The exact class is compared, so a reject or challenge reply yields false.
    return reply.getClass() == AccessAccept.class;
  }

  /**
   * Keeps the connect and disconnect stages of execute; it always returns true, and its result is
   * ignored.
   */
  public boolean radiusDisconnect()
  {
    // There is no connection to close
    return true;
  }

  @Override
  public String getEnabledFieldName()
  {
    // Matches the enabled field that RadiusServiceDefinition inserts first in the full settings
    // format.
    return "enabled";
  }

  @Override
  public String getServiceVariableName()
  {
    // The per-device settings variable is the one this service treats as its own.
    return RadiusServiceDefinition.V_SETTINGS;
  }

  @Override
  protected Logger getLog()
  {
    return Logger.getLogger(LOG);
  }

}
