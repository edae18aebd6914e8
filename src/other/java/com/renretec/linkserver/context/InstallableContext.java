/*
 * Installs this context into every context in the tree for which a validity expression, evaluated
 * with that context as its default, yields Boolean true. Subclasses supply the current expression,
 * the events to listen to, and the install and uninstall steps. setupMyself hooks root
 * contextAdded and contextRemoved events, start runs the first install pass and registers validity
 * listeners, and destroy (when not moving) uninstalls everywhere and drops all listeners.
 * updateValidityExpression compares the match sets of the old and new expressions, so only
 * contexts whose match status changed are installed or uninstalled.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextVisitor;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.security.Permission;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class provides support for generic context installation
 * to all contexts matching its validity expression.
 */

public abstract class InstallableContext extends EditableChildContext 
{

  /**
   * Falls back to the "ag.context" logger when the constructor gets null.
   */
  private final Logger installationLogger;

  /**
   * Caller used for every validity evaluation and context lookup made by the expression resolver;
   * may be null.
   */
  private final CallerController callerController;
  
  public InstallableContext(String name, boolean allowMakeCopy, Logger installationLogger, CallerController callerController)
  {
    super(name, allowMakeCopy);
    
    this.installationLogger = installationLogger != null ? installationLogger : Logger.getLogger("ag.context");
    this.callerController = callerController;
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    getRoot().addEventListener("contextAdded", contextAddedListener);
    getRoot().addEventListener("contextRemoved", contextRemovedListener);
  }

  @Override
  public void start()
  {
    super.start();
    
    try
    {
      // A null old expression gives an empty old set, so every currently matching context is
      // installed.
      updateValidityExpression(getCurrentValidityExpression(), null);
    } catch (ContextException ex)
    {
      installationLogger.error("Error starting context " + getPath(), ex);
    }
    
    // With a null old list, every current listener is added.
    updateValidityListeners(getCurrentValidityListeners(), null);
  }

  protected abstract String getCurrentValidityExpression();
  
  protected abstract List<ValidityListenerInfo> getCurrentValidityListeners();
   
  protected abstract void install(ServerContext target) throws ContextException;
 
  protected abstract void uninstall(ServerContext target, boolean onDestroy) throws ContextException;

  @Override
  public void destroy(boolean moving)
  {
    try
    {
      if (!moving)
      {
        // Uninstalls from all current matches with onDestroy true, before the listeners are
        // removed, so no event can reinstall during teardown.
        updateValidityExpression(null, getCurrentValidityExpression(), true);

        getRoot().removeEventListener("contextAdded", contextAddedListener);
        getRoot().removeEventListener("contextRemoved", contextRemovedListener);

        List<ValidityListenerInfo> validityListenerInfoList = getCurrentValidityListeners();
        if (validityListenerInfoList != null)
        {
          for (ValidityListenerInfo vli : validityListenerInfoList)
          {
            // Mirrors the additions made in updateValidityListeners for the current list.
            getContextManager().removeMaskEventListener(vli.getMask(), vli.getEvent(), validityListener);
          }
        }
      }
    }
    catch (ContextException ex)
    {
      // destroy cannot throw ContextException, so it is rethrown unchecked, and super.destroy is
      // then not reached.
      throw new IllegalStateException(ex.getMessage(), ex);
    }

    // Runs on every path that does not throw; when moving, the installations and listeners are
    // left untouched here.
    super.destroy(moving);
  }



  @Override
  public void move(Context newParent, String newName) throws ContextException
  {
    super.move(newParent, newName);
    // Old expression is null, so every match is installed again after the move and nothing is
    // uninstalled.
    updateValidityExpression(getCurrentValidityExpression(), null);
  }
  
  protected Set<Context> getTargetContexts() throws ContextException
  {
    return getTargetContexts(getCurrentValidityExpression());
  }
  
  protected Set<Context> getTargetContexts(String validityExpression) throws ContextException
  {
    // A null or empty expression matches nothing, which is how callers ask for an empty old or new
    // set.
    if (validityExpression == null || validityExpression.length() == 0)
    {
      return Collections.emptySet();
    }
    
    // A set, so each context appears at most once however it is visited.
    final Set<Context> list = new HashSet();
    
    final Evaluator evaluator = new Evaluator(new DefaultReferenceResolver());
    // The resolver looks contexts up through the server-wide context manager, seen as this
    // context's caller controller.
    evaluator.getDefaultResolver().setContextManager(LinkServer.getContextManager());
    evaluator.getDefaultResolver().setCallerController(callerController);

    final Expression expression = new Expression(validityExpression);
    
    getRoot().accept(new ContextVisitor()
    {
      @Override
      public void visit(Context context)
      {
        // The visited context is looked up again by path through the resolver with the caller
        // controller before it is evaluated.
        Context available = evaluator.getDefaultResolver().getContextManager().get(context.getPath(), evaluator.getDefaultResolver().getCallerController());
        
        if (available == null) // Context was removed
        {
          return;
        }
        
        // The expression is evaluated relative to the visited context, so relative references
        // resolve against it.
        evaluator.getDefaultResolver().setDefaultContext(context);

        Object result;
        
        try
        {          
          result = evaluator.evaluate(expression);
        } catch (Exception ex)
        {
          // An evaluation error is logged and only this context is skipped; the visit goes on with
          // the others.
          installationLogger.warn(MessageFormat.format(Lsres.get().getString("conErrEvaluatingValidityExpr"), getPath()) + ex.getMessage(), ex);
          return;
        }
        
        // A null or non-Boolean result is logged and the context is treated as not matching.
        if (result == null || !(result instanceof Boolean))
        {
          installationLogger.warn(MessageFormat.format(Lsres.get().getString("conValidityExprNonBoolean"), getPath()) + result);
        }
        else
        {
          if ((Boolean) result)
          {
            list.add(context);
          }
        }
      }
    });
    
    return list;
  }
  
  /**
   * Evaluates the expression for one context; returnErrors picks between throwing
   * ContextRuntimeException and logging with a false result when evaluation fails or is not
   * Boolean.
   */
  protected boolean shouldBeInstalledTo(Context context, String validityExpression, boolean returnErrors)
  {
    if (validityExpression == null || validityExpression.length() == 0)
    {
      return false;
    }
    
    // The context under test is passed straight in as the default context.
    Evaluator evaluator = new Evaluator(LinkServer.getContextManager(), context, null, callerController);
    Expression expression = new Expression(validityExpression);
     
    Object result;
    
    try
    {
      result = evaluator.evaluate(expression);
    } catch (Exception ex)
    {
      if (returnErrors)
      {
        throw new ContextRuntimeException(MessageFormat.format(Lsres.get().getString("conErrEvaluatingValidityExpr"), getPath()) + ex.getMessage(), ex);
      }
      
      installationLogger.warn(MessageFormat.format(Lsres.get().getString("conErrEvaluatingValidityExpr"), getPath()) + ex.getMessage(), ex);
      return false;
    }
    
    if (result == null || !(result instanceof Boolean))
    {
      if (returnErrors)
      {
        throw new ContextRuntimeException(MessageFormat.format(Lsres.get().getString("conValidityExprNonBoolean"), getPath()) + result);
      }
      
      installationLogger.warn(MessageFormat.format(Lsres.get().getString("conValidityExprNonBoolean"), getPath()) + result);
      return false;
    }
    else
    {
      return (Boolean) result;
    }
  }
  
  protected void updateValidityExpression(String newExpression, String oldExpression) throws ContextException
  {
    updateValidityExpression(newExpression, oldExpression, false);
  }

  /**
   * Example: the old expression matches {A, B} and the new one {B, C}; C is installed, A is
   * uninstalled, and B is left as it is.
   */
  protected void updateValidityExpression(String newExpression, String oldExpression, boolean onDestroy) throws ContextException
  {
    Set<Context> newContexts = getTargetContexts(newExpression);
    Set<Context> oldContexts = getTargetContexts(oldExpression);
    
    // Installs into new matches run before uninstalls from dropped ones.
    for (Context con : newContexts)
    {
      if (!oldContexts.contains(con))
      {
        performInstall(con);
      }
    }
    
    for (Context con : oldContexts)
    {
      if (!newContexts.contains(con))
      {
        performUninstall(con, onDestroy);
      }
    }
  }

  /**
   * Listener entries are compared with contains, so equal entries in both lists stay registered
   * untouched; only entries in one list are added or removed.
   */
  protected void updateValidityListeners(List<ValidityListenerInfo> newListeners, List<ValidityListenerInfo> oldListeners)
  {
    if (oldListeners != null)
    {
      for (ValidityListenerInfo vli : oldListeners)
      {
        if (newListeners == null || !newListeners.contains(vli))
        {
          getContextManager().removeMaskEventListener(vli.getMask(), vli.getEvent(), validityListener);
        }
      }
    }
    
    if (newListeners != null)
    {
      for (ValidityListenerInfo vli : newListeners)
      {
        if (oldListeners == null|| !oldListeners.contains(vli))
        {
          getContextManager().addMaskEventListener(vli.getMask(), vli.getEvent(), validityListener);
        }
      }
    }
  }


  
  
  /**
   * Installs into every current match without uninstalling first, so contexts that are already
   * installed get install called again.
   */
  protected void updateDescription() throws ContextException
  {
    Set<Context> contexts = getTargetContexts(getCurrentValidityExpression());

    for (Context con : contexts)
    {
      performInstall(con);
    }
  }


  /**
   * Casts to ServerContext; a ClassCastException or any install failure is caught, logged as a
   * warning, and not rethrown.
   */
  private void performInstall(Context con)
  {
    try
    {
      long startTime = System.currentTimeMillis();

      install((ServerContext)con);
      
      // The logged time is wall-clock milliseconds for the install call alone.
      installationLogger.debug("Installed " + "'" + toDetailedString() + "'" + " into " + "'" + con.toDetailedString() + "'" + " in " + (System.currentTimeMillis() - startTime) + " ms");
    } catch (Exception ex)
    {
      installationLogger.warn("Error installing '" + toDetailedString() + "'" + " to " + "'" + con.toDetailedString() + "'", ex);
    }
  }


  private void performUninstall(Context con, boolean onDestroy)
  {
    try
    {
      long startTime = System.currentTimeMillis();

      uninstall((ServerContext)con, onDestroy);
      installationLogger.debug("Uninstalling " + "'" + toDetailedString() + "'" + " from " + "'" + con.toDetailedString() + "'" + " in " + (System.currentTimeMillis() - startTime)+ " ms");
    } catch (Exception ex)
    {
      installationLogger.warn("Error uninstalling '" + toDetailedString() + "'" + " from " + "'" + con.toDetailedString() + "'", ex);
    }
  }

  
  /**
   * Builds the union of this context's permissions and the target's, adding this context's entries
   * first.
   */
  protected Permissions getInstallPermissions(ServerContext target)
  {
    Permissions perms = new Permissions();
    
    for (Permission perm : getPermissions())
    {
      perms.add(perm);
    }
    
    for (Permission perm : target.getPermissions())
    {
      perms.add(perm);
    }
    return perms;
  }
  
  private final ServerEventListener contextAddedListener = new ServerEventListener()
  {
    @Override
    public void handle(Event ev)
    {
      // The event data's "context" field is taken as a path and resolved with the manager's own
      // caller controller; a null result means no install.
      Context con = getContextManager().get(ev.getData().rec().getString("context"), getContextManager().getCallerController());
      
      if (con != null && shouldBeInstalledTo(con, getCurrentValidityExpression(), false))
      {
        performInstall(con);
      }
    }  
  };

  private final ServerEventListener contextRemovedListener = new ServerEventListener()
  {
    @Override
    public void handle(Event ev)
    {
      Context con = getContextManager().get(ev.getData().rec().getString("context"), getContextManager().getCallerController());
      
      // Uninstalls only if the context still resolves and still matches the current expression; if
      // the lookup returns null, nothing is done.
      if (con != null && shouldBeInstalledTo(con, getCurrentValidityExpression(), false))
      {
        performUninstall(con, false);
      }
    }  
  };

  private final ServerEventListener validityListener = new ServerEventListener()
  {
    @Override
    public void handle(Event ev)
    {
      // Resolves the context that raised the event, not a path stored in the event data.
      Context con = getContextManager().get(ev.getContext(), getContextManager().getCallerController());
      
      // A listened event uninstalls the context and, if it matches the current expression,
      // installs it again, refreshing the installation.
      if (con != null)
      {
        // Match status is computed before the uninstall, so the reinstall decision reflects the
        // expression at event time.
        boolean matches = shouldBeInstalledTo(con, getCurrentValidityExpression(), false);
        performUninstall(con, false);
        if (matches)
        {
          performInstall(con);
        }
      }
    }  
  };
  
  /**
   * Returns a new insertion-ordered map on each call, pairing two references with localized
   * descriptions from Cres.
   */
  public static final Map<Reference, String> createValidityExpressionAdditionalReferences()
	{
	  Map<Reference, String> additionalReferences = new LinkedHashMap();
	  
	  additionalReferences.put(new Reference(".:#type"), Cres.get().getString("conContextType"));
	  additionalReferences.put(new Reference(".:"), Cres.get().getString("conContextPath"));
	  
	  return additionalReferences;
	}
}
