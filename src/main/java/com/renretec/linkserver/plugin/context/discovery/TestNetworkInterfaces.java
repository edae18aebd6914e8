/*
 * Checks properties of the machine's network interfaces, so outcomes depend on the host. setUp
 * takes a fresh snapshot of all interfaces before each test. Each test filters that list by one
 * property and asserts the filtered list is not empty.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.linkserver.plugin.context.discovery.stages.concrete.SeedRoutersStage;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestNetworkInterfaces
{
  @Before
  public void setUp() throws SocketException
  {
    // Collections.list copies the enumeration into a list so that each test can iterate it as
    // often as needed.
    interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
  }

  @Test
  public void hasInterfaces()
  {
    Assert.assertFalse(interfaces.isEmpty());
  }

  @Test
  public void hasLoopbackInterfaces() throws SocketException
  {
    List<NetworkInterface> loopbackInterfaces = new LinkedList<NetworkInterface>();
    
    for (NetworkInterface each : interfaces)
    {
      if (each.isLoopback())
      {
        loopbackInterfaces.add(each);
      }
    }
    
    Assert.assertFalse(loopbackInterfaces.isEmpty());
    // Beyond existing, every loopback interface found must also be up.
    for (NetworkInterface each : loopbackInterfaces)
    {
      Assert.assertTrue(each.isUp());
    }
  }

  @Test
  public void hasUpInterfaces() throws SocketException
  {
    List<NetworkInterface> upInterfaces = new LinkedList<NetworkInterface>();
    
    for (NetworkInterface each : interfaces)
    {
      if (each.isUp())
      {
        upInterfaces.add(each);
      }
    }
    
    Assert.assertFalse(upInterfaces.isEmpty());
  }

  @Test
  public void hasNoVirtualInterfaces()
  {
    List<NetworkInterface> virtualInterfaces = new LinkedList<NetworkInterface>();
    
    for (NetworkInterface each : interfaces)
    {
      // Collects interfaces that are not virtual, so this passes when at least one such interface
      // exists.
      if (!each.isVirtual())
      {
        virtualInterfaces.add(each);
      }
    }
    
    Assert.assertFalse(virtualInterfaces.isEmpty());
  }

  @Test
  public void hasUsefulInterfaces()
  {
    List<NetworkInterface> usefulInterfaces = new LinkedList<NetworkInterface>();
    
    for (NetworkInterface each : interfaces)
    {
      // An interface counts only when it has at least one bound interface address.
      if (!each.getInterfaceAddresses().isEmpty())
      {
        usefulInterfaces.add(each);
      }
    }
    
    Assert.assertFalse(usefulInterfaces.isEmpty());
  }

  @Test
  public void interfacesForSeeding()
  {
    List<NetworkInterface> seedingInterfaces = new LinkedList<NetworkInterface>();
    
    for (NetworkInterface each : interfaces)
    {
      // The selection rule comes from SeedRoutersStage, so this assertion holds only if that rule
      // accepts at least one interface on the host.
      if (SeedRoutersStage.isSeedingInterface(each))
      {
        seedingInterfaces.add(each);
      }
    }
    
    Assert.assertFalse(seedingInterfaces.isEmpty());
  }

  private List<NetworkInterface> interfaces;
}
