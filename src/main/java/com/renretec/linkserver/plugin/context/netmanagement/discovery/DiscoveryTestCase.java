/*
 * Base class for discovery tests. It sets up a server test environment, normal by default, and
 * offers two helpers. One fails the test when any result is unfinished; the other builds a quick
 * ping-only discovery.
 */
package com.renretec.linkserver.plugin.context.netmanagement.discovery;

import com.renretec.linkserver.plugin.context.discovery.Discovery;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryOptions;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryResult;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryResultRepository;
import com.renretec.linkserver.plugin.device.ip.ping.PingDiscoverableService;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.Collections;
import java.util.List;

public abstract class DiscoveryTestCase extends ServerTestCase
{

  public DiscoveryTestCase()
  {
    super(SetupType.NORMAL);
  }

  public DiscoveryTestCase(SetupType setupType)
  {
    super(setupType);
  }

  /**
   * Returns quietly when nothing is unfinished; otherwise it fails once, listing every unfinished
   * result in the message.
   */
  protected static void assertAllFinished(DiscoveryResultRepository results)
  {
    if (results.getUnfinishedResults().isEmpty())
    {
      return;
    }

    StringBuffer addresses = new StringBuffer();
    for (DiscoveryResult each : results.getUnfinishedResults())
    {
      addresses.append(each + ", ");
    }

    fail("Discovery is not finished for: " + addresses);
  }

  protected Discovery fastDiscovery(List<String> addresses)
  {
    DiscoveryOptions discoveryOptions = new DiscoveryOptions();
    discoveryOptions.setResolveNames(false);
    // Ping is the only service, name resolution is off, and no caller controller is passed.
    Discovery discovery = new Discovery(addresses, Collections.singletonMap("ping", PingDiscoverableService.createDefinition()), discoveryOptions, null);

    // A 100 ms timeout and a single retry keep test runs short. The discovery is returned without
    // being run, so the caller must execute it.
    discovery.getServiceDefinitions().get("ping").setDiscoveryTimeout(100L);

    discovery.getServiceDefinitions().get("ping").setDiscoveryRetries(1);
    return discovery;
  }
}
