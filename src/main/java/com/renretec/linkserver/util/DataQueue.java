/*
 * First-in, first-out queue of byte arrays that keeps a running total of the bytes held, so the
 * total is known without walking the list.
 */
package com.renretec.linkserver.util;

import java.util.LinkedList;

public class DataQueue
{
  protected LinkedList<byte[]> data;
  /**
   * Sum of the lengths of queued arrays; e.g. putting 3- and 5-byte arrays gives 8, and one get
   * leaves 5.
   */
  protected int dataSize;

  public DataQueue()
  {
    clear();
  }

  public void clear()
  {
    data = new LinkedList<byte[]>();
    dataSize = 0;
  }

  public void put(byte[] buf)
  {
    data.add(buf);
    dataSize += buf.length;
  }

  public byte[] get()
  {
    // Throws NoSuchElementException on an empty queue, leaving the byte count unchanged.
    byte[] buf = data.removeFirst();
    dataSize -= buf.length;
    return buf;
  }

  public int numberOfElements()
  {
    return data.size();
  }

  public int getDataSize()
  {
    return dataSize;
  }
}
