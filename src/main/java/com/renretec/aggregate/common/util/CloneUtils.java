/*
 * Copies values for bean clone() methods. genericClone tries a public clone(), then a
 * serialization round trip. deepClone rebuilds maps, collections and arrays element by element
 * before falling back to genericClone. Anything that cannot be copied comes back as the same
 * object, so the copy and the source may share it.
 */
package com.renretec.aggregate.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Copies of objects for the clone() of beans that hold them.
 */
public class CloneUtils
{
  /**
   * A copy of the object: through its public clone() if it has one, else through serialization if
   * it is serializable; values that cannot change (strings, numbers, ...) and objects that cannot be
   * copied are returned as they are.
   */
  public static <T> T genericClone(T object)
  {
    if (object == null || isImmutable(object))
    {
      return object;
    }
    
    // Types implementing PublicCloneable are copied through that interface, without reflection.
    if (object instanceof PublicCloneable)
    {
      return (T) ((PublicCloneable) object).clone();
    }
    
    if (object instanceof Cloneable)
    {
      try
      {
        // getMethod finds only public methods. A class that just inherits the protected
        // Object.clone() fails here and goes on to serialization, as does a clone() that throws.
        Method clone = object.getClass().getMethod("clone");
        return (T) clone.invoke(object);
      }
      catch (Exception ex)
      {
        // No public clone(): trying serialization
      }
    }
    
    if (object instanceof Serializable)
    {
      try
      {
        // Writing the object and reading it back copies its whole serializable graph, so nested
        // objects are copied too.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(object);
        oos.close();
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
        return (T) ois.readObject();
      }
      catch (IOException | ClassNotFoundException ex)
      {
        // Not copyable
      }
    }
    
    // Objects that are neither cloneable nor serializable, or whose copy failed, are shared with
    // the copy.
    return object;
  }
  
  /**
   * A copy of the object in which collections, maps and arrays are rebuilt (of the same class where
   * possible) with copies of their elements, to any depth; other objects are copied as
   * genericClone() does.
   */
  public static <T> T deepClone(T object)
  {
    if (object == null)
    {
      return null;
    }
    
    if (object instanceof Map)
    {
      Map source = (Map) object;
      // The copy is of the source's class when that class has a public no-argument constructor.
      // Otherwise, as for unmodifiable or singleton maps, a LinkedHashMap is used and keeps the
      // entry order.
      Map res = newInstance(source.getClass(), Map.class);
      if (res == null)
      {
        res = new LinkedHashMap();
      }
      for (Object o : source.entrySet())
      {
        Map.Entry entry = (Map.Entry) o;
        // Keys are deep-copied along with the values.
        res.put(deepClone(entry.getKey()), deepClone(entry.getValue()));
      }
      return (T) res;
    }
    
    if (object instanceof Collection)
    {
      Collection source = (Collection) object;
      Collection res = newInstance(source.getClass(), Collection.class);
      if (res == null)
      {
        // The fallback keeps a set a set, and keeps the iteration order of either kind.
        res = source instanceof Set ? new LinkedHashSet() : new ArrayList();
      }
      for (Object o : source)
      {
        res.add(deepClone(o));
      }
      return (T) res;
    }
    
    if (object.getClass().isArray())
    {
      int length = Array.getLength(object);
      // The copy has the same component type. Primitive elements are boxed by Array.get and
      // unboxed by Array.set, and nested arrays are copied in turn.
      Object res = Array.newInstance(object.getClass().getComponentType(), length);
      for (int i = 0; i < length; i++)
      {
        Array.set(res, i, deepClone(Array.get(object, i)));
      }
      return (T) res;
    }
    
    return genericClone(object);
  }
  
  private static <C> C newInstance(Class clazz, Class<C> type)
  {
    try
    {
      // Only a public no-argument constructor is used; any failure, including the cast, gives
      // null.
      Object res = clazz.getConstructor().newInstance();
      return type.cast(res);
    }
    catch (Exception ex)
    {
      // Unmodifiable, singleton or otherwise not instantiable collection
      return null;
    }
  }
  
  private static boolean isImmutable(Object object)
  {
    // genericClone returns these as they are, so the list must hold only types whose instances
    // cannot change.
    return object instanceof String || object instanceof Number || object instanceof Boolean || object instanceof Character || object instanceof Enum || object instanceof Class
        || object instanceof java.awt.Color || object instanceof java.awt.Font || object instanceof java.awt.BasicStroke;
  }
}
