/*
 * Unit tests on an IP host discovery provider: it offers exactly the expected services, and it
 * finds each one by name.
 */
package com.renretec.linkserver.plugin.context.netmanagement.discovery;

import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.linkserver.plugin.device.ip.IpHostDiscoveryProvider;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.LinkedList;
import java.util.List;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class TestDiscoverableService
{
  /**
   * The fifteen service names the IP provider is expected to offer; both tests use them.
   */
  static final String[] expectedIpServices = new String[]
    { "http", "dns", "pop3", "imap", "smtp", "ssh",
    "ftp", "ldap", "radius", "dhcp", "genericUdp", "genericTcp",
    "ping", "snmp", "wmi" };

  @Test
  public void ipHostServices()
  {
    DiscoveryProvider provider = new IpHostDiscoveryProvider("ip", Lres.get().getString("ipNetworkHost"), "com.renretec.linkserver.plugin.device.ip");

    List<DiscoverableServiceDefinition> actualServices = provider.getAvailableServices();

    List<String> actualServiceNames = new LinkedList<String>();
    for (DiscoverableServiceDefinition each : actualServices)
    {
      actualServiceNames.add(each.getName());
    }

    // The size check plus hasItems together pin down the exact set. Fifteen distinct names must
    // all be present among fifteen services, so nothing extra or repeated fits.
    MatcherAssert.assertThat(actualServices.size(), Matchers.is(Matchers.equalTo(expectedIpServices.length)));
    MatcherAssert.assertThat(actualServiceNames, Matchers.hasItems(expectedIpServices));
  }

  @Test
  public void gettingServiceByName()
  {
    DiscoveryProvider provider = new IpHostDiscoveryProvider("ip", Lres.get().getString("ipNetworkHost"), "com.renretec.linkserver.plugin.device.ip");

    for (String each : expectedIpServices)
    {
      // Lookup by each expected name must return a definition with that same name; a null return
      // would throw NullPointerException here.
      MatcherAssert.assertThat(provider.getDiscoverableServiceDefinition(each).getName(), Matchers.is(Matchers.equalTo(each)));
    }

    // An unknown name gives null rather than an exception.
    MatcherAssert.assertThat(provider.getDiscoverableServiceDefinition("abracadabre"), Matchers.is(Matchers.nullValue()));
  }

}
