package com.renretec.linkserver.plugin.context.discovery.hostaddress;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestHostAddress
{
  @Before
  public void setUp() throws Exception
  {
    address = new HostAddress("192.168.1.0");    
  }

  @Test
  public void HasNumberAsPresentation()
  {
    Assert.assertEquals(new HostAddress("0.0.0.0").asNumber(), 0);
    Assert.assertEquals(new HostAddress("0.0.0.1").asNumber(), 1);
    Assert.assertEquals(new HostAddress("0.0.1.0").asNumber(), 256);
    Assert.assertEquals(new HostAddress("0.1.1.0").asNumber(), 256 * 256 + 256);
    Assert.assertEquals(new HostAddress("1.0.1.0").asNumber(), 256 * 256 * 256 + 256);
    Assert.assertEquals(new HostAddress("203.0.113.117").asNumber(), 3405803893L);
  }

  @Test
  public void StringRepresentation()
  {
    // These round trips include octets of 128 and above, which pass through negative bytes in
    // toString.
    List<String> addresses = Arrays.asList("0.0.0.0", "1.2.3.4", "192.168.1.1", "255.255.255.255", "203.0.113.117");
    for (String str : addresses)
    {
      Assert.assertEquals(new HostAddress(str).toString(), str);
    }
  }

  @Test
  public void Increment()
  {
    Assert.assertEquals(address.next().asNumber(), address.asNumber() + 1);
  }

  @Test
  public void Equality()
  {
    Assert.assertEquals(address, address);
    Assert.assertEquals(new HostAddress(address), address);
    // A copy made through the HostAddress constructor keeps the number, and equality depends only
    // on that number and the class.
    Assert.assertFalse(new HostAddress(address).next().equals(address));
  }

  @Test
  public void ChecksIfInTheSameNetwork()
  {
    Assert.assertTrue(address.isInSameNetwork(address, new Mask("255.255.255.255")));
    Assert.assertTrue(new HostAddress("192.168.0.35").isInSameNetwork(new HostAddress("192.168.0.0"), new Mask(
        "255.255.255.0")));
    Assert.assertFalse(new HostAddress("192.168.1.35").isInSameNetwork(new HostAddress("192.168.0.0"), new Mask(
        "255.255.255.0")));

    // mask not aligned to an octet
    Assert.assertTrue(new HostAddress("192.168.1.0").isInSameNetwork(new HostAddress("192.168.0.0"), new Mask(
        "255.255.224.0")));
  }

  @Test
  public void EnumeratesAddressesAccordingToMask()
  {
    address = new HostAddress("192.168.1.0");
    List<HostAddress> expected = new LinkedList<HostAddress>();
    // A /32 mask leaves no room for hosts: enumeration starts at .1, which is already outside the
    // network, so the list stays empty.
    List<HostAddress> actual = address.allAddressesInNetworkBy(new Mask("255.255.255.255"));
    Assert.assertEquals(expected, actual);

    // For /31, .1 is collected and then dropped as the broadcast address, leaving nothing.
    actual = address.allAddressesInNetworkBy(new Mask("255.255.255.254"));
    Assert.assertEquals(expected, actual);

    actual = address.allAddressesInNetworkBy(new Mask("255.255.255.252"));
    expected.add(address.next());
    expected.add(address.next().next());
    Assert.assertEquals(expected, actual);

    // A start address inside the network gives the same list, because enumeration begins from the
    // masked network address.
    actual = new HostAddress("192.168.1.1").allAddressesInNetworkBy(new Mask("255.255.255.252"));
    Assert.assertEquals(expected, actual);

    actual = new HostAddress("192.168.0.0").allAddressesInNetworkBy(new Mask("255.255.224.0"));
    int expectedAddressesCount = 2 * 2 * 2 * 2 * 2 * 256 - 2;
    Assert.assertEquals(expectedAddressesCount, actual.size());

    // other addresses inside the same network
    actual = new HostAddress("192.168.223.0").allAddressesInNetworkBy(new Mask("255.255.224.0"));
    Assert.assertEquals(expectedAddressesCount, actual.size());

    actual = new HostAddress("192.168.254.0").allAddressesInNetworkBy(new Mask("255.255.224.0"));
    Assert.assertEquals(expectedAddressesCount, actual.size());
  }

  @Test
  public void EnumeratesAddressesFromTo()
  {
    address = new HostAddress("192.168.1.1");
    List<HostAddress> expected = new LinkedList<HostAddress>();
    // The range is inclusive, so equal ends give a single address.
    List<HostAddress> actual = address.allAddressesTo(new HostAddress("192.168.1.1"));
    expected.add(new HostAddress(address));
    Assert.assertEquals(expected, actual);

    actual = address.allAddressesTo(new HostAddress("192.168.1.2"));
    expected.add(new HostAddress(address).next());
    Assert.assertEquals(expected, actual);

    actual = address.allAddressesTo(new HostAddress("192.168.2.2"));
    Assert.assertEquals(256 + 2, actual.size());
  }

  @Test
  public void IsUsual()
  {
    Assert.assertTrue(isUsual("192.168.1.1"));
    Assert.assertFalse(isUsual("127.0.0.1"));
    Assert.assertFalse(isUsual("127.101.123.17"));
    Assert.assertFalse(isUsual("127.254.254.255"));
    Assert.assertFalse(isUsual("127.254.254.0"));
    Assert.assertFalse(isUsual("255.255.255.255"));
  }
  
  @Test
  public void MaskFromNetworkPrefixLength()
  {
    Assert.assertEquals(new Mask("255.0.0.0"), new Mask(8));
    Assert.assertEquals(new Mask("255.255.0.0"), new Mask(16));
    // Prefix 17 sets one bit in the third octet, giving 128.
    Assert.assertEquals(new Mask("255.255.128.0"), new Mask(17));
    Assert.assertEquals(new Mask("255.255.255.0"), new Mask(24));
    Assert.assertEquals(new Mask("255.255.255.255"), new Mask(32));
  }
  
  private boolean isUsual(String aString)
  {
    return new HostAddress(aString).isRegular();
  }

  private HostAddress address;
}
