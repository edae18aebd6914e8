// Part of the HA-JDBC stand-in: a connection or statement over the same object of every active database. Reads (get*,
// is*, executeQuery, unwrap) go to the first; every other call goes to all, and statements they create are wrapped the
// same way. When some databases fail a call that others pass, the failing ones are deactivated and dropped.
package net.sf.hajdbc.sql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class ReplicatingInvocationHandler implements InvocationHandler
{
  private final DatabaseClusterImpl<?, ?> cluster;
  private final List<String> ids;
  private final List<Object> targets;
  
  public ReplicatingInvocationHandler(DatabaseClusterImpl<?, ?> cluster, List<String> ids, List<Object> targets)
  {
    this.cluster = cluster;
    this.ids = new ArrayList<String>(ids);
    this.targets = new ArrayList<Object>(targets);
  }
  
  private static boolean isRead(Method method)
  {
    String name = method.getName();
    return name.startsWith("get") || name.startsWith("is") || name.equals("executeQuery") || name.equals("unwrap") || name.equals("nativeSQL");
  }
  
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    if (method.getDeclaringClass() == Object.class)
    {
      if (method.getName().equals("equals"))
      {
        return proxy == args[0];
      }
      if (method.getName().equals("hashCode"))
      {
        return System.identityHashCode(proxy);
      }
      return "Replicated " + ids;
    }
    
    List<String> currentIds;
    List<Object> currentTargets;
    
    synchronized (this)
    {
      currentIds = new ArrayList<String>(ids);
      currentTargets = new ArrayList<Object>(targets);
    }
    
    if (isRead(method))
    {
      return call(method, currentTargets.get(0), args);
    }
    
    List<String> passedIds = new ArrayList<String>();
    List<Object> results = new ArrayList<Object>();
    List<String> failedIds = new ArrayList<String>();
    Throwable error = null;
    
    for (int i = 0; i < currentTargets.size(); i++)
    {
      try
      {
        results.add(call(method, currentTargets.get(i), args));
        passedIds.add(currentIds.get(i));
      }
      catch (Throwable ex)
      {
        failedIds.add(currentIds.get(i));
        if (error == null)
        {
          error = ex;
        }
      }
    }
    
    if (results.isEmpty())
    {
      throw error;
    }
    
    if (!failedIds.isEmpty())
    {
      synchronized (this)
      {
        for (String id : failedIds)
        {
          int index = ids.indexOf(id);
          if (index != -1)
          {
            ids.remove(index);
            targets.remove(index);
          }
          cluster.deactivate(id);
        }
      }
    }
    
    Class<?> type = method.getReturnType();
    
    if (type.isInterface() && Statement.class.isAssignableFrom(type) && results.size() > 1)
    {
      return Proxy.newProxyInstance(ReplicatingInvocationHandler.class.getClassLoader(), new Class[] { type }, new ReplicatingInvocationHandler(cluster, passedIds, results));
    }
    
    return results.get(0);
  }
  
  private static Object call(Method method, Object target, Object[] args) throws Throwable
  {
    try
    {
      return method.invoke(target, args);
    }
    catch (InvocationTargetException ex)
    {
      throw ex.getTargetException();
    }
  }
}
