// Part of the HA-JDBC stand-in: shows a cluster or database object as a JMX bean. Attribute names match the
// object's getters and setters without regard to case ("activeDatabases", "Weight"), operations its public methods.
package net.sf.hajdbc.sql;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

public class BeanAdapter implements DynamicMBean
{
  private final Object target;
  private final String description;
  
  public BeanAdapter(Object target, String description)
  {
    this.target = target;
    this.description = description;
  }
  
  private Method findMethod(String name, int parameterCount)
  {
    for (Method m : target.getClass().getMethods())
    {
      if (m.getName().equalsIgnoreCase(name) && m.getParameterCount() == parameterCount && m.getDeclaringClass() != Object.class)
      {
        return m;
      }
    }
    return null;
  }
  
  private Object call(Method m, Object... args) throws MBeanException, ReflectionException
  {
    try
    {
      return m.invoke(target, args);
    }
    catch (InvocationTargetException ex)
    {
      Throwable cause = ex.getTargetException();
      if (cause instanceof Exception)
      {
        throw new MBeanException((Exception) cause, cause.getMessage());
      }
      throw new ReflectionException(ex, cause.getMessage());
    }
    catch (Exception ex)
    {
      throw new ReflectionException(ex, ex.getMessage());
    }
  }
  
  public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException
  {
    Method m = findMethod("get" + attribute, 0);
    if (m == null)
    {
      m = findMethod("is" + attribute, 0);
    }
    if (m == null)
    {
      throw new AttributeNotFoundException(attribute);
    }
    return call(m);
  }
  
  public void setAttribute(Attribute attribute) throws AttributeNotFoundException, MBeanException, ReflectionException
  {
    Method m = findMethod("set" + attribute.getName(), 1);
    if (m == null)
    {
      throw new AttributeNotFoundException(attribute.getName());
    }
    call(m, attribute.getValue());
  }
  
  public AttributeList getAttributes(String[] attributes)
  {
    AttributeList list = new AttributeList();
    for (String name : attributes)
    {
      try
      {
        list.add(new Attribute(name, getAttribute(name)));
      }
      catch (Exception ex)
      {
        // Attributes that cannot be read are left out
      }
    }
    return list;
  }
  
  public AttributeList setAttributes(AttributeList attributes)
  {
    AttributeList list = new AttributeList();
    for (Attribute a : attributes.asList())
    {
      try
      {
        setAttribute(a);
        list.add(a);
      }
      catch (Exception ex)
      {
        // Attributes that cannot be set are left out
      }
    }
    return list;
  }
  
  public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException
  {
    Object[] args = params != null ? params : new Object[0];
    Method m = findMethod(actionName, args.length);
    if (m == null)
    {
      throw new ReflectionException(new NoSuchMethodException(actionName), "No operation " + actionName);
    }
    return call(m, args);
  }
  
  public MBeanInfo getMBeanInfo()
  {
    return new MBeanInfo(target.getClass().getName(), description, new MBeanAttributeInfo[0], null, new MBeanOperationInfo[0], null);
  }
}
