/*
 * Checks during discovery whether a host runs a RADIUS server that accepts one candidate set of
 * credentials. The check reads port, user name, password and shared secret from the given settings
 * record and builds a client for the address. It then sends a PAP Access-Request and reports a
 * match only when the reply is an Access-Accept. A match is returned as a one-item list holding
 * the same settings record, and anything else gives null. The static factory builds the IP
 * discovery definition whose service instances run this check with its connection options.
 */
package com.renretec.linkserver.plugin.device.ip.radius;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.plugin.MultiSettingsDiscoverableService;
import com.renretec.linkserver.plugin.device.ip.DiscoverableIpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;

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

public class RadiusDiscoverableService extends MultiSettingsDiscoverableService
{

  public RadiusDiscoverableService(DataTable connectionProperties)
  {
    super(connectionProperties);
  }

  @Override
  public List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(DiscoverableServiceDefinition aDiscoverableServiceDefinition, String address, long timeout, int triesCount,
          DataRecord connectionProperties)
  {
    // These field names are the ones declared in RadiusServiceDefinition's short settings format,
    // so each record of the discovery settings table carries them.
    int port = connectionProperties.getInt("authenticationPort");
    String userName = connectionProperties.getString("userName");
    String password = connectionProperties.getString("password");
    String secret = connectionProperties.getString("radiusSecret");

    RadiusClient radiusClient;
    try
    {
      // The timeout arrives in milliseconds and is passed in whole seconds, rounded up. The -1 is
      // passed in the accounting-port slot.
      radiusClient = new RadiusClient(InetAddress.getByName(address), secret, port, -1, (int) ((timeout + 999) / 1000));
    }
    catch (UnknownHostException ex)
    {
      // An address that does not resolve is treated the same as a rejected login: null, meaning
      // these settings found nothing.
      return null;
    }
    catch (IOException ex)
    {
      // An I/O failure while the client is being created also counts as no match, and no request
      // is sent.
      return null;
    }

    AccessRequest request = new AccessRequest(radiusClient);
    request.addAttribute(new Attr_UserName(userName));
    request.addAttribute(new Attr_UserPassword(password));

    RadiusResponse reply = null;
    try
    {
      // The retry count is fixed at 5 here, independent of the timeout and tries arguments.
      reply = radiusClient.authenticate(request, new PAPAuthenticator(), 5);
    }
    catch (Throwable ex)
    {
      // Any error, timeouts included, is only logged at debug level and reported as no match, so
      // one unreachable host does not stop discovery.
      IpHostDeviceDriver.LOGGER.debug("Exception while radius-authenticating at " + address);
      return null;
    }
    finally
    {
      // Runs on every path once the client exists, including the early return from the catch
      // block.
      radiusClient.close();
    }

    // The exact class is compared, so an Access-Reject or any other response type gives null.
    if (reply.getClass() == AccessAccept.class)
      return Collections.singletonList(new DiscoveryResultItem(aDiscoverableServiceDefinition, connectionProperties));
    else
    {
      return null;
    }
  }

  /**
   * Builds the definition under the id "radius" with the RADIUS description, the discovery
   * settings table and the caller's default timeout.
   */
  public static DiscoverableServiceDefinition getDiscoverableServiceDescription(DiscoveryProvider aProvider, DataTable radiusProps, int defaultDiscoveryTimeout)
  {
    return new DiscoverableIpServiceDefinition(aProvider, "radius", RadiusServiceDefinition.SERVICE_DESCRIPTION, radiusProps, defaultDiscoveryTimeout, 1)
    {
      @Override
      public DiscoverableService createServiceInstance()
      {
        // Each instance receives the connection options held by this definition at the time it is
        // created.
        return new RadiusDiscoverableService(getConnectionOptions());
      }
    };
  }
}
