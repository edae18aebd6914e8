/*
 * Keeps a read position and the last size seen, and on each read() takes the SeekableFile's
 * current length, picks a start and fills a buffer from there. Its state comes in through the
 * constructor, so getOffset() and getSize() from one reader can start another where it stopped.
 * The file is given at construction or by setFile() before read(), and the reader never closes it.
 */
package com.renretec.aggregate.common.util;

import java.io.IOException;

/**
 * Reads a growing file (a log) piece by piece: each read starts where the previous one ended and
 * takes at most maxReadSize bytes. A file that got shorter than at the previous read was replaced
 * or truncated, so reading starts over from its beginning. The first read of a file (no position
 * and no previous size known) takes only its last backlog bytes.
 */
public class IncrementalReader
{
  /**
   * The operations a reader needs from a file, local or remote.
   */
  public interface SeekableFile
  {
    void seek(long pos) throws IOException;
    
    int read(byte[] b, int off, int len) throws IOException;
    
    long length() throws IOException;
    
    /**
     * Releases the file; the reader's user calls it once done. Files holding nothing to release
     * keep this default.
     */
    default void close() throws IOException
    {
    }
  }
  
  private long offset;
  private final long maxReadSize;
  private final long previousSize;
  private final long backlog;
  private long size;
  private boolean readBefore;
  private SeekableFile file;
  
  public IncrementalReader(long offset, long maxReadSize, long previousSize, long backlog)
  {
    this(offset, maxReadSize, previousSize, backlog, null);
  }
  
  public IncrementalReader(long offset, long maxReadSize, long previousSize, long backlog, SeekableFile file)
  {
    this.offset = offset;
    this.maxReadSize = maxReadSize;
    this.previousSize = previousSize;
    this.backlog = backlog;
    this.size = previousSize;
    this.file = file;
  }
  
  public void setFile(SeekableFile file)
  {
    this.file = file;
  }
  
  /**
   * The bytes read this time; afterwards getOffset() is where the next read starts and getSize()
   * the file size seen now.
   */
  public byte[] read() throws IOException
  {
    if (file == null)
    {
      throw new IllegalStateException("No file to read");
    }
    
    long lastSize = size;
    size = file.length();
    
    long start = offset;
    
    // This branch runs only on the first read of a fresh reader: a 1000-byte file with backlog 200
    // starts at 800, and backlog 0 reads nothing.
    if (offset == 0 && previousSize == 0 && !readBefore)
    {
      start = Math.max(0, size - backlog);
    }
    else if (size < lastSize || offset > size)
    {
      // A size below the last one seen, or a position past the end, means the file is new: e.g.
      // last size 1500 and now 300, so reading starts from 0.
      start = 0;
    }
    
    // A maxReadSize of zero or less means no limit; e.g. 800 new bytes with maxReadSize 500 reads
    // 500 now and the other 300 on the next call.
    long length = Math.min(size - start, maxReadSize > 0 ? maxReadSize : Long.MAX_VALUE);
    length = Math.min(length, Integer.MAX_VALUE - 8);
    
    byte[] buf = new byte[(int) Math.max(0, length)];
    int read = 0;
    
    if (buf.length > 0)
    {
      file.seek(start);
      while (read < buf.length)
      {
        int n = file.read(buf, read, buf.length - read);
        if (n < 0)
        {
          break;
        }
        read += n;
      }
    }
    
    // The offset advances only by the bytes actually read, so a file that ended early is picked up
    // from that point next time.
    offset = start + read;
    readBefore = true;
    
    if (read < buf.length)
    {
      byte[] res = new byte[read];
      System.arraycopy(buf, 0, res, 0, read);
      return res;
    }
    
    return buf;
  }
  
  public String readFileToString() throws IOException
  {
    return new String(read(), StringUtils.UTF8_CHARSET);
  }
  
  public long getOffset()
  {
    return offset;
  }
  
  public long getSize()
  {
    return size;
  }
}
