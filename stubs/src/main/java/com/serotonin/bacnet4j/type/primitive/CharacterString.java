// Stand-in for the CharacterString class of the BACnet4J stack (not served by any registry): a
// BACnet character string with its character set code.
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.util.queue.ByteQueue;

public class CharacterString extends Primitive
{
  private static final long serialVersionUID = 1L;
  
  public interface Encodings
  {
    byte ANSI_X3_4 = 0;
    byte IBM_MS_DBCS = 1;
    byte JIS_C_6226 = 2;
    byte ISO_10646_UCS_4 = 3;
    byte ISO_10646_UCS_2 = 4;
    byte ISO_8859_1 = 5;
  }
  
  private byte encoding;
  private String value;
  
  public CharacterString(String value)
  {
    this(Encodings.ANSI_X3_4, value);
  }
  
  public CharacterString(byte encoding, String value)
  {
    this.encoding = encoding;
    this.value = value;
  }
  
  public CharacterString(ByteQueue queue)
  {
    read(queue);
  }
  
  public String getValue()
  {
    return value;
  }
  
  public byte getEncoding()
  {
    return encoding;
  }
  
  @Override
  public String toString()
  {
    return value;
  }
}
