/*
 * Packs octets big-endian into one integer and prints it as lowercase hex.
 */
package com.renretec.linkserver.plugin.device.snmp.displayhint;

public class DecodeToHexadecimal extends OctetDecoder
{

  @Override
  public String apply(byte[] bytes)
  {
    StringBuffer output = new StringBuffer();
    Integer value = 0;
    for(byte each:bytes)
    {
      value <<= 8;
      value |= (each & 0xFF);
    }
    
    // One byte pads to two digits, more bytes to four: 0x0A gives 0a, and 0x01 0x02 gives 0102.
    String format = bytes.length == 1? "%02x": "%04x";
    
    output.append(String.format(format, value));
    return output.toString();
  }

}
