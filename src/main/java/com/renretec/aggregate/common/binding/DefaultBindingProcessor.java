/*
 * Drives a provider's bindings: start() fetches the bindings with their options, registers one
 * BindingReferenceListener per trigger reference, puts periodic bindings on one shared daemon
 * timer, then runs startup evaluations in a second pass. Every path meets in processBinding():
 * startup calls in the caller's thread, timer tasks, listener callbacks and the optional single
 * worker thread. That method serializes evaluation on evaluationLock and writes the result outside
 * it. stop() first sets a flag that makes every later processBinding() return at once, then tears
 * down the timer, the listeners, the provider and the worker, in that order.
 */
package com.renretec.aggregate.common.binding;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.expression.EvaluationEnvironment;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Processes the bindings of a provider: on start it listens to the references each event-driven
 * binding depends on (its activator, or else every reference its expression reads, except
 * environment ones), schedules the periodic ones and evaluates the startup ones, in the provider's
 * order. A binding whose condition is false is not written. Each result goes to the provider's
 * writeReference(), then to processExecution(); errors go to processError(). When concurrent is
 * set, changes that may be processed asynchronously are evaluated in a worker thread.
 */
public class DefaultBindingProcessor implements BindingProcessor
{
  private final BindingProvider provider;
  private final Evaluator evaluator;
  /**
   * When true, start() creates a single worker thread, and listener callbacks that allow
   * asynchronous processing are queued on it in arrival order.
   */
  private final boolean concurrent;
  
  /**
   * Every listener registered with the provider, kept so stop() can remove them; always accessed
   * while synchronized on the list itself.
   */
  private final List<ReferenceListener> listeners = new ArrayList<ReferenceListener>();
  /**
   * Held while a condition and an expression are evaluated, so at most one evaluation runs at a
   * time across caller, timer and worker threads.
   */
  private final Object evaluationLock = new Object();
  /**
   * Created by the first periodic binding and shared by all of them.
   */
  private Timer timer;
  private ExecutorService executor;
  /**
   * Volatile because timer and worker threads read it in processBinding().
   */
  private volatile boolean stopped;
  
  public DefaultBindingProcessor(BindingProvider provider, Evaluator evaluator)
  {
    this(provider, evaluator, false);
  }
  
  public DefaultBindingProcessor(BindingProvider provider, Evaluator evaluator, boolean concurrent)
  {
    this.provider = provider;
    this.evaluator = evaluator;
    this.concurrent = concurrent;
  }
  
  public BindingProvider getProvider()
  {
    return provider;
  }
  
  public Evaluator getEvaluator()
  {
    return evaluator;
  }
  
  @SuppressWarnings("unchecked")
  public void start()
  {
    // Fetched before the provider starts; the map's iteration order sets both the registration
    // order and the startup evaluation order.
    Map<Binding, EvaluationOptions> bindings = provider.createBindings();
    
    if (concurrent)
    {
      executor = Executors.newSingleThreadExecutor();
    }
    
    provider.start();
    
    for (Map.Entry<Binding, EvaluationOptions> entry : bindings.entrySet())
    {
      Binding binding = entry.getKey();
      // Missing options fall back to the no-argument default, which means startup plus event
      // processing.
      EvaluationOptions options = entry.getValue() != null ? entry.getValue() : new EvaluationOptions();
      
      if (options.isProcessOnEvent())
      {
        for (Reference ref : getTriggers(binding, options))
        {
          // A separate listener instance per trigger, so each can be removed on its own; a
          // reference the provider rejects is reported with EVENT and that reference, and the
          // remaining triggers are still registered.
          BindingReferenceListener listener = new BindingReferenceListener(binding, options);
          
          try
          {
            provider.addReferenceListener(ref, listener);
            
            synchronized (listeners)
            {
              listeners.add(listener);
            }
          }
          catch (BindingException ex)
          {
            provider.processError(binding, EvaluationOptions.EVENT, ref, ex);
          }
        }
      }
      
      if (options.isProcessPeriodically())
      {
        schedule(binding, options);
      }
    }
    
    // Second pass: startup evaluations run only after every binding's listeners and timer tasks
    // are in place, and each one gets its own fresh ChangeCache.
    for (Map.Entry<Binding, EvaluationOptions> entry : bindings.entrySet())
    {
      EvaluationOptions options = entry.getValue() != null ? entry.getValue() : new EvaluationOptions();
      
      if (options.isProcessOnStartup())
      {
        processBinding(EvaluationOptions.STARTUP, entry.getKey(), options, null, null, new ChangeCache());
      }
    }
  }
  
  @SuppressWarnings("unchecked")
  public void stop()
  {
    // Set before anything is torn down, so timer tasks and queued worker tasks that still fire
    // return without evaluating.
    stopped = true;
    
    if (timer != null)
    {
      // Cancels all periodic tasks at once, because they share this one timer.
      timer.cancel();
    }
    
    List<ReferenceListener> all;
    synchronized (listeners)
    {
      // The list is copied and cleared under the lock, then the provider calls run outside it, so
      // the provider is never called while the list is locked.
      all = new ArrayList<ReferenceListener>(listeners);
      listeners.clear();
    }
    
    for (ReferenceListener listener : all)
    {
      provider.removeReferenceListener(listener);
    }
    
    provider.stop();
    
    if (executor != null)
    {
      // shutdown() still lets queued tasks run, but each returns at once because stopped is
      // already set.
      executor.shutdown();
    }
  }
  
  /**
   * An activator overrides everything and is the only trigger. Otherwise every reference the
   * expression reads counts, except those in the evaluator's environment schema. The LinkedHashSet
   * drops repeats and keeps first-seen order, so an expression that reads one reference twice gets
   * a single listener.
   */
  private Set<Reference> getTriggers(Binding binding, EvaluationOptions options)
  {
    Set<Reference> triggers = new LinkedHashSet<Reference>();
    
    if (options.getActivator() != null)
    {
      triggers.add(options.getActivator());
      return triggers;
    }
    
    try
    {
      for (Reference ref : ExpressionUtils.findReferences(binding.getExpression()))
      {
        if (!Evaluator.ENVIRONMENT_SCHEMA.equals(ref.getSchema()))
        {
          triggers.add(ref);
        }
      }
    }
    catch (SyntaxErrorException ex)
    {
      // findReferences() failed before yielding anything, so the error is reported with no
      // reference and the binding ends up with no event listener.
      provider.processError(binding, EvaluationOptions.EVENT, null, ex);
    }
    
    return triggers;
  }
  
  /**
   * Synchronized so that only one timer is ever created. As a daemon thread, the timer never keeps
   * the JVM running. Timer.schedule with a period is fixed-delay: with a period of 5000 ms, the
   * first run comes 5000 ms after scheduling and each later one about 5000 ms after the previous
   * run actually started. Each run gets a fresh ChangeCache.
   */
  private synchronized void schedule(final Binding binding, final EvaluationOptions options)
  {
    if (timer == null)
    {
      timer = new Timer("Binding processor timer", true);
    }
    
    timer.schedule(new TimerTask()
    {
      @Override
      public void run()
      {
        processBinding(EvaluationOptions.PERIODIC, binding, options, null, null, new ChangeCache());
      }
    }, options.getPeriod(), options.getPeriod());
  }
  
  /**
   * Evaluates one binding (if its condition holds) and writes the result.
   */
  protected void processBinding(int method, Binding binding, EvaluationOptions options, Reference cause, Map<String, Object> environment, ChangeCache cache)
  {
    // Checked first, so nothing is evaluated or written after stop(), not even tasks that were
    // already queued.
    if (stopped)
    {
      return;
    }
    
    // When a cache is given and its markProcessed() returns false for this binding, the call does
    // nothing; with a null cache this check is skipped and writeReference() gets a new cache
    // instead.
    if (cache != null && !cache.markProcessed(binding))
    {
      return;
    }
    
    try
    {
      Object result;
      
      synchronized (evaluationLock)
      {
        // The event environment is copied, so the evaluator works on its own map and never on the
        // caller's; a null environment gives an empty map.
        EvaluationEnvironment env = new EvaluationEnvironment(environment != null ? new HashMap<String, Object>(environment) : new HashMap<String, Object>());
        
        Expression condition = options.getCondition();
        // A condition that does not convert to true ends processing here: nothing is written and
        // processExecution() is not called.
        if (condition != null && !Util.convertToBoolean(evaluator.evaluate(condition, env), false, false))
        {
          return;
        }
        
        result = evaluator.evaluate(binding.getExpression(), env);
      }
      
      // Runs outside evaluationLock, so a slow write by the provider does not hold up other
      // evaluations.
      provider.writeReference(method, binding.getReference(), cause, result, cache != null ? cache : new ChangeCache());
      
      provider.processExecution(method, binding, options, cause, result);
    }
    catch (Exception ex)
    {
      Log.BINDINGS.debug("Error processing binding '" + binding + "'", ex);
      provider.processError(binding, method, cause, ex);
    }
  }
  
  /**
   * Bridges the provider's change notifications for one trigger to processBinding() for one
   * binding; its content field only stores whatever the provider keeps for later deregistration.
   */
  private class BindingReferenceListener implements ReferenceListener<Object>
  {
    private final Binding binding;
    private final EvaluationOptions options;
    private Object content;
    
    BindingReferenceListener(Binding binding, EvaluationOptions options)
    {
      this.binding = binding;
      this.options = options;
    }
    
    public void referenceChanged(final Reference cause, final Map<String, Object> environment, final ChangeCache cache, boolean asynchronousProcessing)
    {
      // The worker is used only when the provider allows asynchronous processing and concurrent
      // mode created an executor that is still running; otherwise the binding runs in the
      // notifying thread.
      if (asynchronousProcessing && executor != null && !executor.isShutdown())
      {
        executor.submit(new Runnable()
        {
          public void run()
          {
            processBinding(EvaluationOptions.EVENT, binding, options, cause, environment, cache);
          }
        });
        return;
      }
      
      processBinding(EvaluationOptions.EVENT, binding, options, cause, environment, cache);
    }
    
    public Binding getBinding()
    {
      return binding;
    }
    
    public Object getContent()
    {
      return content;
    }
    
    public void setContent(Object content)
    {
      this.content = content;
    }
    
    @Override
    public String toString()
    {
      return "Listener of binding '" + binding + "'";
    }
  }
}
