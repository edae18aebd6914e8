/*
 * Base builder for per-user resource contexts whose path is a pattern with "%" standing for the
 * user name. build and dismantle wrap subclass hooks: they check that the context exists and keep
 * its started state in step with the user context. available reads the user's resources table and
 * returns the flag from the row matching the pattern.
 */
package com.renretec.linkserver.user;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;

public abstract class DefaultResourceContainerBuilder implements ResourceContainerBuilder
{
  private final String pattern;

  public DefaultResourceContainerBuilder(String pattern)
  {
    this.pattern = pattern;
  }

  @Override
  public String getPattern()
  {
    return pattern;
  }

  @Override
  public void build(UserContext uc) throws ContextException
  {
    // The hook runs first so that the context it creates can be looked up and checked right after.
    buildImpl(uc);

    Context res = get(uc);

    // A missing context is an error outside test runs; during tests build just returns.
    if (res == null && !Server.isTesting())
      throw new ContextException("Context was not created: " + getPath(uc));

    // The new context is started only when the owning user context is already running.
    if (uc.isStarted() && res != null)
      res.start();
  }

  protected void buildImpl(UserContext uc) throws ContextException
  {
  }

  @Override
  public void dismantle(UserContext uc) throws ContextException
  {
    Context con = get(uc);

    if (con == null)
      throw new ContextException("Context does not exists: " + getPath(uc));

    // The context is stopped before the hook removes it.
    if (con.isStarted())
      con.stop();

    dismantleImpl(uc);
  }

  protected void dismantleImpl(UserContext uc) throws ContextException
  {
  }

  @Override
  public boolean available(UserContext uc)
  {
    try
    {
      DataTable resources = uc.getVariable("resources", uc.getContextManager().getCallerController());

      // Finds the resources row whose pattern column equals this builder's pattern and returns its
      // available flag; a ContextException from reading the variable is rethrown unchecked.
      DataRecord resourceRec = resources.select("pattern", pattern);

      return resourceRec.getBoolean("available");
    }
    catch (ContextException ex)
    {
      throw new ContextRuntimeException(ex);
    }
  }

  @Override
  public boolean exists(UserContext uc)
  {
    return get(uc) != null;
  }

  private String getPath(UserContext uc)
  {
    // Every "%" is replaced with the user name, so pattern "users.%.x" for user "u1" gives
    // "users.u1.x".
    return pattern.replace("%", uc.getName());
  }

  private Context get(UserContext uc)
  {
    return uc.get(getPath(uc), uc.getContextManager().getCallerController());
  }

}
