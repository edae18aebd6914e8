/*
 * Computes MD5 digests and renders bytes as hexadecimal text.
 */
package com.renretec.aggregate.common.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils
{
  /**
   * Returns a fresh digest on each call, and turns the checked exception into an unchecked one.
   */
  public static MessageDigest getMessageDigest()
  {
    try
    {
      return MessageDigest.getInstance("MD5");
    }
    catch (NoSuchAlgorithmException ex)
    {
      throw new IllegalStateException("MD5 is not available", ex);
    }
  }
  
  /**
   * MD5 of the text (its UTF-8 bytes) in lower case hexadecimal, 32 characters.
   */
  public static String hexHash(String text)
  {
    return hexRepresentation(getMessageDigest().digest(text.getBytes(StringUtils.UTF8_CHARSET)));
  }
  
  public static String hexRepresentation(byte[] bytes)
  {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes)
    {
      // The mask undoes sign extension: byte 0xA5 is negative, so b >> 4 is 0xFFFFFFFA, and
      // masking leaves 0xA, giving 'a', followed by '5'.
      sb.append(Character.forDigit((b >> 4) & 0x0F, 16));
      sb.append(Character.forDigit(b & 0x0F, 16));
    }
    return sb.toString();
  }
}
