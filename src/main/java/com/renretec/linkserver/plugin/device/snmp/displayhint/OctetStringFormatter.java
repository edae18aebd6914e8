/*
 * Formats one DISPLAY-HINT spec. It reads up to a fixed number of bytes from a stream and decodes
 * them with the decoder chosen by format letter. The separator is appended only when more input
 * remains.
 */
package com.renretec.linkserver.plugin.device.snmp.displayhint;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class OctetStringFormatter
{
  
  static final String ENCODING = "UTF8";

  /**
   * Only a, d and x are supported, and each letter maps to one shared decoder instance.
   */
  private static Map<String, OctetDecoder> decoders = new HashMap<String, OctetDecoder>(){{
      put("a", new DecodeToString());
      put("d", new DecodeToDecimal());
      put("x", new DecodeToHexadecimal());
  }};
  
  public static OctetStringFormatter on(String format, int lengthInteger, String terminatorString) throws UnsupportedDisplayHintFormat, IllegalArgumentException, SecurityException
  {
    // Other letters, such as o or t, pass the DisplayHint pattern but fail here.
    if(!decoders.containsKey(format))
    {
      throw new UnsupportedDisplayHintFormat(format);
    }
    return new OctetStringFormatter(decoders.get(format), lengthInteger, terminatorString);
  }
  
  private OctetDecoder decoder;
  protected int length;
  private String terminator;

  public OctetStringFormatter(OctetDecoder aDecoder, int lengthInteger, String terminatorString)
  {
    decoder = aDecoder;
    length = lengthInteger;
    terminator = terminatorString;
  }
    
  public String format(InputStream anInputStream) throws IOException
  {
    byte[] inputBuffer = new byte[length];
    // A short read is trimmed, so only the bytes actually read are decoded.
    int bytesRead = anInputStream.read(inputBuffer, 0 /*offset*/, length);
    // At the end of the stream read returns -1, which gives an empty piece.
    if (bytesRead < 0)
    {
      return "";
    }
    if (bytesRead < length)
    {
      inputBuffer = Arrays.copyOf(inputBuffer, bytesRead);
    }

    // With 3 bytes left and length 2, the first call decodes 2 bytes and adds the separator; the
    // second decodes 1 byte and adds none.
    return decoder.apply(inputBuffer) + (anInputStream.available() > 0?terminator:"");
  }
}
