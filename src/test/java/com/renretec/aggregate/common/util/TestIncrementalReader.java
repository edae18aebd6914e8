/*
 * Drives IncrementalReader over in-memory files to check where each read starts, how much it takes
 * and what offset it leaves. Each call to read swaps in new contents with setFile, so one reader
 * can be read again and continue from its kept offset. The four constructor arguments are passed
 * as they stand, and the cases below trace their effect on concrete strings.
 */
package com.renretec.aggregate.common.util;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

public class TestIncrementalReader
{
  /**
   * A SeekableFile over the UTF-8 bytes of a string, where seek sets the position, read copies
   * from it, and length is the byte count.
   */
  private static class StringFile implements IncrementalReader.SeekableFile
  {
    private final byte[] data;
    private int pos;
    
    StringFile(String text)
    {
      data = text.getBytes(StringUtils.UTF8_CHARSET);
    }
    
    public void seek(long p)
    {
      pos = (int) p;
    }
    
    public int read(byte[] b, int off, int len)
    {
      int n = Math.min(len, data.length - pos);
      // n is zero or below when the position is at or past the end, which is reported as -1, end
      // of data.
      if (n <= 0)
      {
        return -1;
      }
      System.arraycopy(data, pos, b, off, n);
      pos += n;
      return n;
    }
    
    public long length()
    {
      return data.length;
    }
  }
  
  /**
   * The reader keeps its offset and size between calls, so a second call on the same reader
   * continues where the first ended.
   */
  private static String read(IncrementalReader reader, String contents) throws IOException
  {
    reader.setFile(new StringFile(contents));
    return reader.readFileToString();
  }
  
  @Test
  public void testContinuesWhereThePreviousReadEnded() throws IOException
  {
    // Starting at 4 in "abcdef", only bytes 4 and 5 ("ef") are read, leaving offset and size at 6.
    IncrementalReader reader = new IncrementalReader(4, 100, 6, 0);
    assertEquals("ef", read(reader, "abcdef"));
    assertEquals(6, reader.getOffset());
    assertEquals(6, reader.getSize());
  }
  
  @Test
  public void testReadsAtMostMaxReadSize() throws IOException
  {
    // Starting at 2 with at most 3 bytes, "cde" is read and the offset becomes 2 + 3 = 5.
    IncrementalReader reader = new IncrementalReader(2, 3, 10, 0);
    assertEquals("cde", read(reader, "abcdefghij"));
    assertEquals(5, reader.getOffset());
  }
  
  @Test
  public void testShorterFileIsReadFromItsStart() throws IOException
  {
    // The 3-byte file is shorter than the recorded size of 10, so it is read from 0 and the offset
    // ends at 3.
    IncrementalReader reader = new IncrementalReader(8, 100, 10, 0);
    assertEquals("new", read(reader, "new"));
    assertEquals(3, reader.getOffset());
  }
  
  @Test
  public void testSameReaderContinuesAfterTheFileShrankBelowItsFirstSize() throws IOException
  {
    // The first read of "abc" starts from 0 and leaves offset 3, so the grown "abcde" then gives
    // only "de".
    IncrementalReader reader = new IncrementalReader(10, 100, 10, 0);
    assertEquals("abc", read(reader, "abc"));
    assertEquals("de", read(reader, "abcde"));
  }
  
  @Test
  public void testFirstReadTakesOnlyTheBacklog() throws IOException
  {
    // With offset and size 0, the last argument limits the first read to the file's last 2 bytes,
    // "ij"; with 0 nothing is read.
    assertEquals("ij", read(new IncrementalReader(0, 100, 0, 2), "abcdefghij"));
    assertEquals("", read(new IncrementalReader(0, 100, 0, 0), "abcdefghij"));
  }
  
  @Test
  public void testSameReaderReadsAllAfterAnEmptyFirstRead() throws IOException
  {
    // After an empty first read, the second read takes all six bytes, not just the last 2.
    IncrementalReader reader = new IncrementalReader(0, 100, 0, 2);
    assertEquals("", read(reader, ""));
    assertEquals("abcdef", read(reader, "abcdef"));
  }
}
