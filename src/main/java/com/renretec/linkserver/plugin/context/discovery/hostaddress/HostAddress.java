/*
 * Represents an IPv4 address as a long, parsed from dotted text through InetAddress and printed
 * back by splitting the number into four octets. Addresses can be compared and stepped by one.
 * They can be enumerated across a network given by a Mask or across an inclusive range. isRegular
 * rejects zero, loopback and .255 addresses.
 */
package com.renretec.linkserver.plugin.context.discovery.hostaddress;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class HostAddress
{
  public HostAddress(long aNumber)
  {
    super();
    number = aNumber;
  }

  public HostAddress(String aString)
  {
    byte[] octets;
    try
    {
      // Host names are resolved here too, and a failed lookup is rethrown unchecked as
      // IllegalStateException.
      octets = InetAddress.getByName(aString).getAddress();
    } catch (UnknownHostException ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }

    number = 0;
    for (int i = 0; i < octets.length; i++)
    {
      int x = (octets[i] & 0xFF);
      number += x * Math.pow(256, (octets.length - i - 1));
    }
  }

  public HostAddress(HostAddress aHostAddress)
  {
    this(aHostAddress.asNumber());
  }

  public HostAddress(InetAddress address)
  {
    this(address.getHostAddress());
  }

  public long asNumber()
  {
    return number;
  }

  @Override
  public boolean equals(Object anObject)
  {
    if (this == anObject)
    {
      return true;
    }
    if (anObject == null)
    {
      return false;
    }
    // Requires an exact class match, so a Mask never equals a HostAddress holding the same number.
    if (anObject.getClass() != getClass())
    {
      return false;
    }
    if (((HostAddress) anObject).asNumber() == this.number)
    {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 17;
    result = prime * result + (int) (number ^ (number >>> 32));
    return result;
  }

  @Override
  public String toString()
  {
    long x = number;
    byte[] octets = new byte[4];
    for (int i = 0; i < octets.length; i++)
    {
      long power = (long) Math.pow(256, octets.length - i - 1);
      // The byte cast keeps the low eight bits of each quotient. Any excess it leaves in x is a
      // multiple of 256 times the next power, so later octets are unaffected, and & 0XFF turns
      // each back into 0 to 255.
      octets[i] = (byte) (x / power);

      x -= octets[i] * power;
    }

    String result = Integer.toString(octets[0] & 0XFF);
    for (int i = 1; i < octets.length; i++)
    {
      result += "." + Integer.toString(octets[i] & 0XFF);
    }

    return result;
  }

  public List<HostAddress> allAddressesInNetworkBy(Mask mask)
  {
    LinkedList<HostAddress> addresses = new LinkedList<HostAddress>();
    HostAddress startAddress = firstAddressIn(mask);
    HostAddress addr = startAddress;
    while (addr.isInSameNetwork(this, mask))
    {
      addresses.add(addr);
      addr = addr.next();
    }

    // the last address (all host bits set) is the broadcast address
    if(!addresses.isEmpty())
    {
      addresses.removeLast();
    }
    return addresses;
  }

  public HostAddress firstAddressIn(Mask mask)
  {
    return new HostAddress((this.asNumber() & mask.asNumber()) + 1);
  }

  public HostAddress next()
  {
    return new HostAddress(number + 1);
  }

  public boolean isInSameNetwork(HostAddress anotherHostAddress, Mask mask)
  {
    if ((anotherHostAddress.asNumber() & mask.asNumber()) == (this.number & mask.asNumber()))
    {
      return true;
    }
    return false;
  }

  public boolean isRegular()
  {
    if (0 == number)
    {
      return false;
    }

    if (isInSameNetwork(new HostAddress("127.0.0.1"), new Mask("255.0.0.0")))
    {
      return false;
    }

    String ip = toString();
    if (ip.endsWith(".255"))
    {
      return false;
    }

    List<String> badIPs = Arrays.asList("0.0.0.0");
    if (badIPs.contains(ip))
    {
      return false;
    }
    return true;
  }

  public List<HostAddress> allAddressesTo(HostAddress anotherAddress)
  {
    LinkedList<HostAddress> addresses = new LinkedList<HostAddress>();
    HostAddress startAddress = this;
    HostAddress addr = startAddress;
    // Both ends are included, and the result is empty when anotherAddress is below this one.
    while (addr.asNumber() <= anotherAddress.asNumber())
    {
      addresses.add(addr);
      addr = addr.next();
    }
    
    return addresses;
  }

  public List<HostAddress> allAddressesTo(String string)
  {
    return allAddressesTo(new HostAddress(string));
  }

  private long number;
}
