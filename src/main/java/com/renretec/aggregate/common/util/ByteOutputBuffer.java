/*
 * Extends the in-memory byte stream with synchronized writes of single bytes, and of text as ISO
 * 8859-1 bytes.
 */
package com.renretec.aggregate.common.util;

import java.io.ByteArrayOutputStream;

/**
 * A growing byte buffer that also takes text (one byte per character, ISO 8859-1; lines ended with CR LF).
 */
public class ByteOutputBuffer extends ByteArrayOutputStream
{
  private static final String LINE_END = "\r\n";
  
  public ByteOutputBuffer(int initialSize)
  {
    // A size of 0 or less would make the parent constructor throw, so it is raised to 1.
    super(Math.max(initialSize, 1));
  }
  
  public synchronized void write(byte b)
  {
    super.write(b);
  }
  
  public synchronized void write(String s)
  {
    // Characters outside ISO 8859-1 become '?'.
    byte[] bytes = s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    super.write(bytes, 0, bytes.length);
  }
  
  public synchronized void writeLn(String s)
  {
    write(s + LINE_END);
  }
}
