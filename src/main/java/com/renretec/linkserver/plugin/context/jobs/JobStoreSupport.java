/*
 * Runs Quartz's JDBC job store against the contexts instead of a database. Quartz calls
 * getConnection and getDelegate for every persistence step. The connection is a dummy; the
 * delegate is a proxy over one ContextDelegate that forwards each DriverDelegate call to the
 * context delegate's method of the same name. On the way it drops the Connection argument, adjusts
 * the state lists and the returned lists, and passes exceptions on in the types the Quartz method
 * declares.
 */
package com.renretec.linkserver.plugin.context.jobs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.quartz.JobPersistenceException;
import org.quartz.impl.jdbcjobstore.DriverDelegate;
import org.quartz.impl.jdbcjobstore.JobStoreTX;
import org.quartz.impl.jdbcjobstore.NoSuchDelegateException;
import org.quartz.utils.Key;

/**
 * Quartz JDBC job store that keeps jobs and triggers in the job contexts and the "scheduler"
 * context through ContextDelegate instead of database tables. There is no JDBC connection: the
 * store hands a connection that does nothing, and locks stay in memory (not clustered).
 */
public class JobStoreSupport extends JobStoreTX {

  /**
   * Built on the first getDelegate call and reused for the life of the store; the method is
   * synchronized, so only one proxy is ever made.
   */
  private DriverDelegate delegate;

  public JobStoreSupport() {
    // getConnection below does not use this name.
    setDataSource("contexts");
    // Without database transactions the trigger lock is what keeps writes to the contexts apart,
    // so the scheduler thread takes it to acquire triggers too.
    setAcquireTriggersWithinLock(true);
  }

  @Override
  protected Connection getConnection() throws JobPersistenceException {
    return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Connection.class }, new InvocationHandler() {

      @Override
      public Object invoke(Object proxy, Method method, Object[] args) {
        Class<?> type = method.getReturnType();
        // Every call is answered without doing anything: false for boolean results, 0 for int
        // results, null for everything else. So the commit, rollback and close calls of the base
        // store have no effect.
        return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
      }
    });
  }

  @Override
  protected synchronized DriverDelegate getDelegate() throws NoSuchDelegateException {
    if (delegate == null) {
      // The context delegate gets the scheduler's instance id and is created once, together with
      // the proxy.
      final ContextDelegate contextDelegate = new ContextDelegate(getInstanceId());
      delegate = (DriverDelegate) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { DriverDelegate.class }, new InvocationHandler() {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
          // equals, hashCode and toString are answered by the context delegate itself.
          if (method.getDeclaringClass() == Object.class) {
            return method.invoke(contextDelegate, args);
          }

          // The Quartz methods take the connection first; the context delegate has the same
          // methods without it.
          Class<?>[] types = Arrays.copyOfRange(method.getParameterTypes(), 1, method.getParameterCount());
          Object[] values = Arrays.copyOfRange(args, 1, args.length);

          Method target;
          try {
            target = ContextDelegate.class.getMethod(method.getName(), types);
          } catch (NoSuchMethodException ex) {
            // countMisfiredTriggersInStates and selectMisfiredTriggersInStates get (MISFIRED,
            // WAITING, ...) from Quartz; the context delegate takes the one state that triggers
            // are kept in.
            types = Arrays.copyOfRange(types, 1, types.length);
            values = Arrays.copyOfRange(values, 1, values.length);
            target = ContextDelegate.class.getMethod(method.getName(), types);
          }

          try {
            Object result = target.invoke(contextDelegate, values);
            // selectTriggerToAcquire gives the one next trigger; Quartz takes a list of candidates.
            if (target.getReturnType() == Key.class && method.getReturnType() == List.class) {
              // When no trigger is ready, Quartz gets an empty list rather than null.
              return result == null ? Collections.emptyList() : Collections.singletonList(result);
            }
            return result;
          } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            // Unchecked exceptions, and checked ones the Quartz method declares, are rethrown
            // unchanged; any other checked exception becomes an SQLException carrying its message.
            if (cause instanceof RuntimeException || cause instanceof Error) {
              throw cause;
            }
            for (Class<?> declared : method.getExceptionTypes()) {
              if (declared.isInstance(cause)) {
                throw cause;
              }
            }
            throw new SQLException(cause.getMessage(), cause);
          }
        }
      });
    }
    return delegate;
  }
}
