/*
 * Runs the DHCP client for the discovery framework and for an on-demand check. The discovery
 * method builds a client from the record's macAddress and sends one DISCOVER. It reports the
 * record as found only when the reply matches. execute drives the same work through check and
 * writes success, the offered address or a staged error message into a one-record result table.
 * The client field links these steps, letting getReply read the last reply after the socket is
 * closed.
 */
package com.renretec.linkserver.plugin.device.ip.dhcp;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.MultiSettingsDiscoverableService;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class DhcpDiscoverableService extends MultiSettingsDiscoverableService
{
    private DhcpClient client;

    public DhcpDiscoverableService(DataTable serviceProperties)
    {
        super(serviceProperties);
    }

    public List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(
            DiscoverableServiceDefinition aDiscoverableServiceDefinition, String address, long timeout, int triesCount,
            DataRecord serviceProperties)
    {
        // Cleared first so a failed construction leaves no earlier client behind for getReply or
        // the finally block.
        client = null;
        try
        {
            String macAddress = serviceProperties.getString("macAddress");
            client = new DhcpClient(macAddress, timeout);

            return client.discover(address) ? Collections.singletonList(new DiscoveryResultItem(aDiscoverableServiceDefinition, serviceProperties))
                    : null;
        }
        catch (Exception ex)
        {
            // Any failure, such as a malformed MAC string or a receive error, is reported the same
            // way as no matching reply.
            return null;
        }
        finally
        {
            // Stops the client on every path so port 67 is released before the next check opens it
            // again.
            if (client != null)
            {
                client.stop();
            }
        }
    }

    public String getReply()
    {
        // Null until a check has created a client.
        if (client == null)
            return null;
        return client.getReply();
    }

    public static DataTable execute(DeviceContext deviceContext)
    {
        DataTable dt = new DataTable(DhcpService.VFT_RESULT);
        DataRecord rec = dt.addRecord();

        // The record starts as failed, so every exception path leaves it marked unsuccessful.
        rec.setValue("successful", false);
        // Holds the localized name of the current step for the error text; each step updates it
        // before its work starts.
        String stage = "";
        DhcpDiscoverableService service = null;
        try
        {
            stage = Lres.get().getString("stageGettingParameters");
            String address =
                    deviceContext.getVariable("connectionProperties", Server.getCallerController()).rec().getString("address");

            DataTable settings = deviceContext.getVariable(DhcpServiceDefinition.V_SETTINGS, Server.getCallerController());

            long timeout = settings.rec().getLong("timeout");

            // calling service
            stage = Lres.get().getString("stageChecking");
            service = new DhcpDiscoverableService(settings);
            IpHostDeviceDriver.LOGGER.debug("Checking DHCP @ " + address);

            // A null result from check becomes an exception so it reaches the same error record as
            // other failures.
            if (service.check(null, address, timeout, 1) == null)
                throw new IOException(Lres.get().getString("checkFailed"));

            stage = Lres.get().getString("stageFinishing");
            rec.setValue("reply", service.getReply());
            rec.setValue("successful", true);

            IpHostDeviceDriver.LOGGER.debug("Finished");
        }
        catch (Exception ex)
        {
            IpHostDeviceDriver.LOGGER.error("Exception while monitoring DHCP", ex);
            rec.setValue("successful", false);
            // The error text joins the localized prefix, the step name and the exception message,
            // as in "prefix step: message".
            rec.setValue("error", Lres.get().getString("dhcpStageError") + " " + stage + ": " + ex.getMessage());
        }

        return dt;
    }

}
