/*
 * Holds the root context and a list of mask listeners. Those listeners are attached to every
 * matching context when they are registered, when a root or subtree is added, and when an event is
 * added. They are detached when a subtree is removed. Fired events go through queue, which
 * delivers them in the calling thread or hands them to a single dispatcher thread. start raises
 * the flag, starts the dispatcher and then the root; stop takes these down in reverse order and
 * shuts down an executor only if this manager made it.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.data.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps a context tree and its mask listeners. When asynchronous, events for listeners that take
 * them asynchronously go through a bounded queue served by one dispatcher thread; otherwise they
 * are delivered in the firing thread. Asynchronous work of contexts runs on the executor, which
 * the owner may set; a cached pool of daemon threads is made when none was set.
 */
public class DefaultContextManager<T extends Context> implements ContextManager<T>
{
  /**
   * Queue capacity used when the constructor is given zero or a negative length.
   */
  public static final int DEFAULT_EVENT_QUEUE_LENGTH = 10000;
  
  /**
   * Milliseconds queue waits for free room before delivering the event in the caller's thread.
   */
  private static final long QUEUE_OFFER_TIMEOUT = 100;
  
  /**
   * Static, so dispatcher threads of all managers in the JVM get distinct numbers:
   * EventDispatcher-1, EventDispatcher-2 and so on.
   */
  private static final AtomicInteger DISPATCHER_COUNTER = new AtomicInteger();
  
  /**
   * Read without a lock; methods copy it to a local first, so a concurrent setRoot cannot change
   * it in the middle of a call.
   */
  private volatile T root;
  
  private final boolean async;
  private final BlockingQueue<QueuedEvent> eventQueue;
  /**
   * The dispatcher loop runs only while this field names its own thread, so setting the field to
   * null or to a new thread ends the old loop.
   */
  private volatile Thread dispatcher;
  private volatile boolean started;
  
  /**
   * Scheduled counts every hand-off attempt in async mode. Processed counts deliveries by the
   * dispatcher and by the full-queue fallback, so the difference is roughly what is still waiting.
   */
  private final AtomicLong eventsScheduled = new AtomicLong();
  private final AtomicLong eventsProcessed = new AtomicLong();
  
  private volatile ExecutorService executorService;
  /**
   * Guarded by this object's monitor; true only for a pool made by getExecutorService, and only
   * such a pool is shut down here.
   */
  private boolean ownExecutorService;
  
  /**
   * Guarded by its own monitor; iteration always works on a copy from getMaskListeners.
   */
  private final List<MaskListener> maskListeners = new ArrayList<MaskListener>();
  
  private CallerController callerController = new UncheckedCallerController();
  
  public DefaultContextManager(boolean async)
  {
    this(async, DEFAULT_EVENT_QUEUE_LENGTH);
  }
  
  public DefaultContextManager(boolean async, int eventQueueLength)
  {
    this.async = async;
    // A length of 0 or less falls back to the default, so new DefaultContextManager(true, 0) gets
    // a queue of 10000.
    this.eventQueue = new LinkedBlockingQueue<QueuedEvent>(eventQueueLength > 0 ? eventQueueLength : DEFAULT_EVENT_QUEUE_LENGTH);
  }
  
  public DefaultContextManager(T root, boolean async)
  {
    this(root, async, DEFAULT_EVENT_QUEUE_LENGTH);
  }
  
  public DefaultContextManager(T root, boolean async, int eventQueueLength)
  {
    this(async, eventQueueLength);
    // setRoot runs only after the queue and flags exist, because it hands this manager to the
    // root's setup.
    setRoot(root);
  }
  
  // Life cycle
  
  public void start()
  {
    started = true;
    // Does nothing for a synchronous manager or when a dispatcher is already running.
    startDispatcher();
    
    if (root != null)
    {
      root.start();
    }
  }
  
  public void stop()
  {
    // The root is stopped while the dispatcher still runs, then the dispatcher is ended, then an
    // executor this manager made is shut down.
    started = false;
    
    if (root != null)
    {
      root.stop();
    }
    
    // The field is cleared before the interrupt, so the loop's check fails whether the interrupt
    // lands in take or during a dispatch. Events still in the queue stay there for the next
    // dispatcher.
    Thread d = dispatcher;
    dispatcher = null;
    if (d != null)
    {
      d.interrupt();
    }
    
    synchronized (this)
    {
      // An executor given through setExecutorService belongs to its owner and is left running.
      if (ownExecutorService && executorService != null)
      {
        executorService.shutdown();
        executorService = null;
        ownExecutorService = false;
      }
    }
  }
  
  public void restart()
  {
    stop();
    start();
  }
  
  public boolean isStarted()
  {
    return started;
  }
  
  public boolean isAsync()
  {
    return async;
  }
  
  // Tree
  
  public T getRoot()
  {
    return root;
  }
  
  /**
   * Makes the context the root of the tree, setting it up with this manager first.
   */
  public void setRoot(T newRoot)
  {
    // Assigned even when null, so setRoot(null) clears the tree and returns at once.
    root = newRoot;
    
    if (newRoot == null)
    {
      return;
    }
    
    // A root already set up keeps that setup; otherwise setup binds it to this manager before mask
    // listeners are attached.
    if (!newRoot.isSetupComplete())
    {
      newRoot.setup(this);
    }
    
    // Attaches mask listeners registered earlier to the whole new tree.
    contextAdded(newRoot);
  }
  
  public T get(String path, CallerController caller)
  {
    T r = root;
    
    if (r == null || path == null)
    {
      return null;
    }
    
    // Only a root that is an AbstractContext is checked; if the caller may not access it, null is
    // returned without resolving the path.
    if (r instanceof AbstractContext && !((AbstractContext) r).canAccess(r, caller))
    {
      return null;
    }
    
    return (T) ContextUtils.resolve(r, path, caller);
  }
  
  public T get(String path)
  {
    return get(path, getCallerController());
  }
  
  public CallerController getCallerController()
  {
    return callerController;
  }
  
  public void setCallerController(CallerController callerController)
  {
    this.callerController = callerController;
  }
  
  // Mask listeners
  
  public void addMaskEventListener(String mask, String event, ContextEventListener listener)
  {
    addMaskEventListener(mask, event, listener, false);
  }
  
  /**
   * Registers the listener for the event of every context fitting the mask: those in the tree now
   * and those added later.
   */
  public void addMaskEventListener(String mask, String event, ContextEventListener listener, boolean weak)
  {
    // The record is stored before the tree is scanned, so contexts added afterwards receive the
    // listener through contextAdded or eventAdded.
    synchronized (maskListeners)
    {
      maskListeners.add(new MaskListener(mask, event, listener, weak));
    }
    
    for (Context con : ContextUtils.expandMaskToContexts(mask, this, null))
    {
      // Only contexts that define the event get the listener.
      if (con.getEventData(event) != null)
      {
        addListenerToContext((T) con, event, listener, true, weak);
      }
    }
  }
  
  public void removeMaskEventListener(String mask, String event, ContextEventListener listener)
  {
    synchronized (maskListeners)
    {
      // Walks backwards so that removing an element does not skip the next one. Every entry
      // matching mask, event and the same listener instance is removed, including duplicates.
      for (int i = maskListeners.size() - 1; i >= 0; i--)
      {
        MaskListener ml = maskListeners.get(i);
        if (ml.mask.equals(mask) && ml.event.equals(event) && ml.listener == listener)
        {
          maskListeners.remove(i);
        }
      }
    }
    
    for (Context con : ContextUtils.expandMaskToContexts(mask, this, null))
    {
      // Removal is tried on every matching context, whether or not it defines the event.
      removeListenerFromContext((T) con, event, listener, true);
    }
  }
  
  /**
   * Overridable hook used for listeners that implement the event package's ContextEventListener.
   */
  protected void addListenerToContext(T con, String event, com.renretec.aggregate.common.event.ContextEventListener listener, boolean mask, boolean weak)
  {
    con.addEventListener(event, listener, weak);
  }
  
  /**
   * There are two ContextEventListener types here: listeners of the event package's type are
   * routed to the overridable method, and all others are added directly.
   */
  private void addListenerToContext(T con, String event, ContextEventListener listener, boolean mask, boolean weak)
  {
    if (listener instanceof com.renretec.aggregate.common.event.ContextEventListener)
    {
      addListenerToContext(con, event, (com.renretec.aggregate.common.event.ContextEventListener) listener, mask, weak);
    }
    else
    {
      con.addEventListener(event, listener, weak);
    }
  }
  
  protected void removeListenerFromContext(T con, String event, ContextEventListener listener, boolean mask)
  {
    con.removeEventListener(event, listener);
  }
  
  /**
   * The copy is taken under the lock, so callers iterate without holding it and concurrent adds
   * cannot break their iteration.
   */
  private List<MaskListener> getMaskListeners()
  {
    synchronized (maskListeners)
    {
      return new ArrayList<MaskListener>(maskListeners);
    }
  }
  
  // Tree changes
  
  /**
   * Attaches the mask listeners fitting the added context and its subtree.
   */
  public void contextAdded(T con)
  {
    // Each mask listener walks the whole added subtree, so the cost grows with masks times
    // contexts.
    for (MaskListener ml : getMaskListeners())
    {
      attach(con, ml);
    }
  }
  
  private void attach(Context con, MaskListener ml)
  {
    if (ContextUtils.matchesToMask(ml.mask, con.getPath()) && con.getEventData(ml.event) != null)
    {
      addListenerToContext((T) con, ml.event, ml.listener, true, ml.weak);
    }
    
    for (Object child : con.getChildren())
    {
      attach((Context) child, ml);
    }
  }
  
  /**
   * Detaches the mask listeners from the removed context and its subtree.
   */
  public void contextRemoved(T con)
  {
    List<MaskListener> listeners = getMaskListeners();
    // The subtree walk is skipped when there are no mask listeners.
    if (!listeners.isEmpty())
    {
      detach(con, listeners);
    }
  }
  
  private void detach(Context con, List<MaskListener> listeners)
  {
    for (MaskListener ml : listeners)
    {
      // Only the mask is checked here, not whether the context defines the event.
      if (ContextUtils.matchesToMask(ml.mask, con.getPath()))
      {
        removeListenerFromContext((T) con, ml.event, ml.listener, true);
      }
    }
    
    for (Object child : con.getChildren())
    {
      detach((Context) child, listeners);
    }
  }
  
  /**
   * These tree-change callbacks do nothing; only added contexts and added events need mask
   * listeners attached.
   */
  public void contextInfoChanged(T con)
  {
  }
  
  public void variableAdded(T con, VariableDefinition vd)
  {
  }
  
  public void variableRemoved(T con, VariableDefinition vd)
  {
  }
  
  public void functionAdded(T con, FunctionDefinition fd)
  {
  }
  
  public void functionRemoved(T con, FunctionDefinition fd)
  {
  }
  
  /**
   * Attaches the mask listeners waiting for this event of the context.
   */
  public void eventAdded(T con, EventDefinition ed)
  {
    for (MaskListener ml : getMaskListeners())
    {
      // A listener registered earlier for event "x" on a mask that fits this context is attached
      // once "x" is defined on it.
      if (ml.event.equals(ed.getName()) && ContextUtils.matchesToMask(ml.mask, con.getPath()))
      {
        addListenerToContext(con, ml.event, ml.listener, true, ml.weak);
      }
    }
  }
  
  public void eventRemoved(T con, EventDefinition ed)
  {
  }
  
  // Events and executor
  
  /**
   * Queues the event for the asynchronous listeners. A synchronous manager, the dispatcher thread
   * itself and a queue that stays full deliver in the calling thread instead, so no event is lost.
   */
  public void queue(EventData ed, Event ev)
  {
    // On the dispatcher thread, a nested event fired by a listener is delivered at once instead of
    // waiting behind the queue that this same thread must drain.
    if (!async || Thread.currentThread() == dispatcher)
    {
      ed.dispatch(ev);
      return;
    }
    
    // Starts the dispatcher lazily, so events queued before start, or after stop, still get a
    // dispatcher.
    startDispatcher();
    
    try
    {
      // Counted before the offer; the fallback path below also counts as processed, so the counter
      // difference still means events left waiting.
      eventsScheduled.incrementAndGet();
      if (!eventQueue.offer(new QueuedEvent(ed, ev), QUEUE_OFFER_TIMEOUT, TimeUnit.MILLISECONDS))
      {
        // For example, with the default length, 10000 waiting events and no room within 100 ms,
        // this event runs in the caller's thread.
        Log.CONTEXT_EVENTS.warn("Event queue is full (" + eventQueue.size() + " events), delivering event in calling thread: " + ev);
        ed.dispatch(ev);
        eventsProcessed.incrementAndGet();
      }
    }
    catch (InterruptedException ex)
    {
      // The interrupt flag is restored for the caller, and the event is still delivered inline.
      Thread.currentThread().interrupt();
      ed.dispatch(ev);
    }
  }
  
  /**
   * Events handed to the queue since the manager was created.
   */
  public long getEventsScheduled()
  {
    return eventsScheduled.get();
  }
  
  /**
   * Events delivered from the queue since the manager was created.
   */
  public long getEventsProcessed()
  {
    return eventsProcessed.get();
  }
  
  public int getEventQueueLength()
  {
    return eventQueue.size();
  }
  
  /**
   * The events waiting in the queue, counted by context path and event name.
   */
  public Map<String, Long> getEventQueueStatistics()
  {
    Map<String, Long> res = new TreeMap<String, Long>();
    // toArray takes a snapshot, so the counts can differ from a size read at the same moment.
    for (QueuedEvent qe : eventQueue.toArray(new QueuedEvent[0]))
    {
      // The key joins the context path and the event name with ENTITY_SEPARATOR; TreeMap keeps the
      // keys sorted.
      String key = qe.event.getContext() + ContextUtils.ENTITY_SEPARATOR + qe.event.getName();
      Long count = res.get(key);
      // The first occurrence of a key stores 1; later ones add one each.
      res.put(key, count != null ? count + 1 : 1L);
    }
    return res;
  }
  
  /**
   * Synchronized so two threads queuing at the same moment cannot start two dispatchers.
   */
  private synchronized void startDispatcher()
  {
    if (!async || dispatcher != null)
    {
      return;
    }
    
    Thread d = new Thread(new Runnable()
    {
      public void run()
      {
        dispatchEvents();
      }
    }, "EventDispatcher-" + DISPATCHER_COUNTER.incrementAndGet());
    // A daemon thread, so it does not keep the JVM alive.
    d.setDaemon(true);
    // The field is set before start, so the loop's identity check passes on its first test.
    dispatcher = d;
    d.start();
  }
  
  private void dispatchEvents()
  {
    while (dispatcher == Thread.currentThread())
    {
      try
      {
        QueuedEvent qe = eventQueue.take();
        qe.eventData.dispatch(qe.event);
        eventsProcessed.incrementAndGet();
      }
      catch (InterruptedException ex)
      {
        // An interrupt, sent by stop, ends the loop.
        break;
      }
      catch (Throwable ex)
      {
        // Any other failure is logged and the loop goes on, so one failing listener does not stop
        // delivery to the rest.
        Log.CONTEXT_EVENTS.error("Error dispatching event", ex);
      }
    }
  }
  
  public synchronized ExecutorService getExecutorService()
  {
    // Created lazily under the monitor, so concurrent callers share one pool.
    if (executorService == null)
    {
      executorService = Executors.newCachedThreadPool(new ThreadFactory()
      {
        private final AtomicInteger counter = new AtomicInteger();
        
        public Thread newThread(Runnable r)
        {
          Thread t = new Thread(r, "ContextManagerExecutor-" + counter.incrementAndGet());
          t.setDaemon(true);
          return t;
        }
      });
      ownExecutorService = true;
    }
    return executorService;
  }
  
  public synchronized void setExecutorService(ExecutorService executorService)
  {
    // A pool made here is shut down when replaced. Passing null means the next getExecutorService
    // makes a fresh pool.
    if (ownExecutorService && this.executorService != null)
    {
      this.executorService.shutdown();
    }
    this.executorService = executorService;
    ownExecutorService = false;
  }
  
  /**
   * One mask registration; removal matches mask and event by equals and the listener by identity.
   */
  private static class MaskListener
  {
    private final String mask;
    private final String event;
    private final ContextEventListener listener;
    private final boolean weak;
    
    MaskListener(String mask, String event, ContextEventListener listener, boolean weak)
    {
      this.mask = mask;
      this.event = event;
      this.listener = listener;
      this.weak = weak;
    }
  }
  
  /**
   * Pairs an event with the EventData that dispatches it, so the dispatcher thread can deliver it
   * later.
   */
  private static class QueuedEvent
  {
    private final EventData eventData;
    private final Event event;
    
    QueuedEvent(EventData eventData, Event event)
    {
      this.eventData = eventData;
      this.event = event;
    }
  }
}
