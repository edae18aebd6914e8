// Stand-in for the Enumerated class of the BACnet4J stack (not served by any registry): a BACnet
// enumerated value. Subclasses declare their known values as constants of their own type; a
// value's text is the name of its constant ("presentValue"), "unknown" and the number otherwise.
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.util.queue.ByteQueue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class Enumerated extends Primitive
{
  private static final long serialVersionUID = 1L;
  
  private static final Map<Class<?>, Map<Integer, String>> NAMES = new HashMap<Class<?>, Map<Integer, String>>();
  
  private int value;
  
  public Enumerated(int value)
  {
    this.value = value;
  }
  
  public Enumerated(ByteQueue queue)
  {
    read(queue);
  }
  
  public int intValue()
  {
    return value;
  }
  
  public BigInteger bigIntegerValue()
  {
    return BigInteger.valueOf(value);
  }
  
  private static synchronized Map<Integer, String> names(Class<?> clazz)
  {
    Map<Integer, String> res = NAMES.get(clazz);
    if (res == null)
    {
      res = new HashMap<Integer, String>();
      for (Field field : clazz.getDeclaredFields())
      {
        if (Modifier.isStatic(field.getModifiers()) && field.getType() == clazz)
        {
          try
          {
            field.setAccessible(true);
            Enumerated constant = (Enumerated) field.get(null);
            if (constant != null && !res.containsKey(constant.value))
            {
              res.put(constant.value, field.getName());
            }
          }
          catch (IllegalAccessException ex)
          {
            // Not readable: left without a name
          }
        }
      }
      NAMES.put(clazz, res);
    }
    return res;
  }
  
  @Override
  public String toString()
  {
    String name = names(getClass()).get(value);
    return name != null ? name : "unknown" + value;
  }
}
