/*
 * Turns each octet into the character with that code, 0 to 255, and skips zero bytes.
 */
package com.renretec.linkserver.plugin.device.snmp.displayhint;

class DecodeToString extends OctetDecoder
{

  @Override
  public String apply(byte[] bytes)
  {
    StringBuffer output = new StringBuffer();
    for(byte each:bytes)
    {
      if (each != 0)
      {
        output.append((char)((int)each & 0xFF));
      }
    }
    return output.toString();
  }

}
