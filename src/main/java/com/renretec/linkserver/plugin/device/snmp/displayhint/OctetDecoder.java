/*
 * Base for decoders that turn a chunk of octets into text.
 */
package com.renretec.linkserver.plugin.device.snmp.displayhint;

public abstract class OctetDecoder
{
  
  public abstract String apply(byte[] bytes);
  
}
