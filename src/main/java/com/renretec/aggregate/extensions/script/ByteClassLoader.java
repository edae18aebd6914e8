/*
 * Holds compiled class bytes by binary name and defines a class from them on first lookup. Names
 * with no stored bytes are passed to the wrapped fallback loader.
 */
package com.renretec.aggregate.extensions.script;

import java.util.HashMap;
import java.util.Map;

public class ByteClassLoader extends ClassLoader
{
  private final Map<String, byte[]> classBytesByName = new HashMap<String, byte[]>();
  
  private final ClassLoader def;
  
  public ByteClassLoader(ClassLoader def)
  {
    this.def = def;
  }
  
  public void addClass(String name, byte[] classBytes)
  {
    this.classBytesByName.put(name, classBytes);
  }
  
  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException
  {

    byte[] bytes = this.classBytesByName.get(name);
    
    // findClass runs only after parent delegation in loadClass fails, so names unknown here are
    // resolved through the fallback loader instead.
    if (bytes == null)
      return this.def.loadClass(name);
    

    Class<?> cls = defineClass(name, bytes, 0, bytes.length);
    return cls;

  }

}
