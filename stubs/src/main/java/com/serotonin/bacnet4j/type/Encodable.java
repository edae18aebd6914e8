// Stand-in for the Encodable base class of the BACnet4J stack (not served by any registry). The
// stand-in has no BACnet network to talk to, so a value is written to a ByteQueue with Java
// serialization (length first) rather than in the BACnet wire format, and a value class read from
// a queue (its ByteQueue constructor) takes its fields from the serialized copy. Equality and hash
// codes compare the values' fields.
package com.serotonin.bacnet4j.type;

import com.serotonin.util.queue.ByteQueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public abstract class Encodable implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  /**
   * Unlike BACnet4J, where write is abstract, every subclass here inherits this one write.
   */
  public void write(ByteQueue queue)
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(this);
      out.close();
      byte[] data = bytes.toByteArray();
      // The length is four big-endian bytes, so 300 gives 00 00 01 2C; readObject joins them back.
      queue.push(new byte[] { (byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length });
      queue.push(data);
    }
    catch (IOException ex)
    {
      throw new IllegalStateException("Cannot encode " + getClass().getName() + ": " + ex.getMessage(), ex);
    }
  }
  
  /**
   * Takes the next value written by write() off the queue.
   */
  protected static Object readObject(ByteQueue queue)
  {
    byte[] length = queue.pop(4);
    int count = ((length[0] & 0xff) << 24) | ((length[1] & 0xff) << 16) | ((length[2] & 0xff) << 8) | (length[3] & 0xff);
    try
    {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(queue.pop(count)));
      return in.readObject();
    }
    catch (Exception ex)
    {
      throw new IllegalArgumentException("Cannot decode value: " + ex.getMessage(), ex);
    }
  }
  
  /**
   * Fills this value's fields from the next value of the same class on the queue; used by the
   * ByteQueue constructors.
   */
  protected void read(ByteQueue queue)
  {
    Object source = readObject(queue);
    if (source == null || source.getClass() != getClass())
    {
      throw new IllegalArgumentException("Queue holds " + (source == null ? "null" : source.getClass().getName()) + ", not " + getClass().getName());
    }
    for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass())
    {
      for (Field field : c.getDeclaredFields())
      {
        if (Modifier.isStatic(field.getModifiers()))
        {
          continue;
        }
        try
        {
          field.setAccessible(true);
          field.set(this, field.get(source));
        }
        catch (IllegalAccessException ex)
        {
          throw new IllegalStateException(ex.getMessage(), ex);
        }
      }
    }
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null || obj.getClass() != getClass())
    {
      return false;
    }
    return EqualsBuilder.reflectionEquals(this, obj, false, null);
  }
  
  @Override
  public int hashCode()
  {
    return HashCodeBuilder.reflectionHashCode(this, false);
  }
}
