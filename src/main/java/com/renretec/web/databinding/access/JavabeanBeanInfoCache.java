/*
 * Caches JavaBeans introspection results keyed by each bean's runtime class, calling Introspector
 * only on the first request for a class and returning the stored BeanInfo on later calls.
 */
package com.renretec.web.databinding.access;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.util.HashMap;

public class JavabeanBeanInfoCache
{
   private HashMap<Class, BeanInfo> cache = new HashMap<Class, BeanInfo>();
  
   public BeanInfo getBeanInfo(Object bean) throws AccessException
   {
      // A null bean throws NullPointerException here.
      Class clazz = bean.getClass();
      BeanInfo beanInfo = cache.get(clazz);
      if(beanInfo != null)
      {
         return beanInfo;
      }
      else
      {
         try
         {
            // Stopping at Object leaves out Object's own properties such as getClass; a failure is
            // not cached, so the next call for that class introspects again.
            beanInfo = Introspector.getBeanInfo(clazz, Object.class);
            cache.put(clazz, beanInfo);
            return beanInfo;
         }
         catch (IntrospectionException ex)
         {
             throw new AccessException(ex);
         }
         
      }
   }

}
