/*
 * Renders octets as one unsigned big-endian number in decimal; for example, bytes 0x01 0x02 give
 * 258.
 */
package com.renretec.linkserver.plugin.device.snmp.displayhint;

class DecodeToDecimal extends OctetDecoder
{

  @Override
  public String apply(byte[] bytes)
  {
    StringBuffer output = new StringBuffer();
    Integer value = 0;
    for(byte each:bytes)
    {
      value <<= 8;
      value |= each & 0xFF;
    }
    output.append(value.toString());
    return output.toString();
  }

}
