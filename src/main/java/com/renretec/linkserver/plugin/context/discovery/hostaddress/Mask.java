package com.renretec.linkserver.plugin.context.discovery.hostaddress;

/**
 * A subnet mask stored as an address value, so the address and range logic applies to it.
 */
public class Mask extends HostAddress
{
  public Mask(String string)
  {
    super(string);
  }

  /**
   * @param networkPrefixLength - count of leading one bits in the mask
   */
  public Mask(int networkPrefixLength)
  {
    super(0XFFFFffffL << (short) (32 - networkPrefixLength) & 0XFFFFffffL);
  }
}
