// Stand-in for the ByteQueue class of the BACnet4J stack (not served by any registry): a growable
// first-in first-out queue of bytes, as values are written to and read from it.
package com.serotonin.util.queue;

import java.util.Arrays;

/**
 * Only plain byte pushes and pops exist in this stub, unlike the BACnet4J ByteQueue, which also
 * pushes and pops multi-byte signed and unsigned integers.
 */
public class ByteQueue
{
  private byte[] buffer;
  private int head;
  private int size;
  
  public ByteQueue()
  {
    buffer = new byte[64];
  }
  
  public ByteQueue(byte[] data)
  {
    buffer = data != null ? data.clone() : new byte[0];
    size = buffer.length;
  }
  
  public int size()
  {
    return size;
  }
  
  public void push(byte b)
  {
    ensureCapacity(size + 1);
    buffer[(head + size) % buffer.length] = b;
    size++;
  }
  
  public void push(byte[] data)
  {
    for (byte b : data)
    {
      push(b);
    }
  }
  
  public byte pop()
  {
    if (size == 0)
    {
      throw new ArrayIndexOutOfBoundsException("ByteQueue is empty");
    }
    byte b = buffer[head];
    head = (head + 1) % buffer.length;
    size--;
    return b;
  }
  
  /**
   * Takes the given number of bytes off the front.
   */
  public byte[] pop(int count)
  {
    byte[] res = new byte[count];
    for (int i = 0; i < count; i++)
    {
      res[i] = pop();
    }
    return res;
  }
  
  public byte[] popAll()
  {
    return pop(size);
  }
  
  /**
   * A copy of the queued bytes; the queue is left as it is.
   */
  public byte[] peekAll()
  {
    byte[] res = new byte[size];
    for (int i = 0; i < size; i++)
    {
      res[i] = buffer[(head + i) % buffer.length];
    }
    return res;
  }
  
  private void ensureCapacity(int capacity)
  {
    if (capacity <= buffer.length)
    {
      return;
    }
    buffer = Arrays.copyOf(peekAll(), Math.max(capacity, buffer.length * 2 + 16));
    head = 0;
  }
  
  @Override
  public String toString()
  {
    return Arrays.toString(peekAll());
  }
}
