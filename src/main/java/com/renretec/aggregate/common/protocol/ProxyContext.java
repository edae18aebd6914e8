/*
 * Mirrors a context of a peer through a device controller, reading info, definitions, children and
 * visible children lazily under one lock, each behind its own flag. Reads are skipped until setup
 * is complete and the controller is connected; a skipped or failed read leaves the flag false, so
 * the next access tries again. Events from the peer clear or update those flags and the local
 * child and definition sets before being fired locally. Remote subscriptions are counted per event
 * name and listener code, so the peer receives one subscription per key.
 */
package com.renretec.aggregate.common.protocol;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventData;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionData;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableData;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A context that stands for a context of a peer, reached through a device controller. Its
 * description, children and the definitions of its variables, functions and events are read from
 * the peer when first needed (once connected); reading and writing variables and calling functions
 * go to the peer, unless the definition has a getter, setter or implementation of its own or a
 * subclass reads the variable itself (a getV method). Listening to an event of the proxy listens to
 * it at the peer (unless notManageRemoteListeners), and events the peer sends are fired by the
 * proxy.
 */
public class ProxyContext<C extends Context, M extends ContextManager> extends AbstractContext<C, M>
{
  public static final String V_INFO = "info";
  public static final String V_CHILDREN = "children";
  public static final String V_VISIBLE_CHILDREN = "visibleChildren";
  public static final String V_VARIABLES = "variables";
  public static final String V_FUNCTIONS = "functions";
  public static final String V_EVENTS = "events";
  
  public static final String E_INFO_CHANGED = "infoChanged";
  public static final String E_CHILD_ADDED = "childAdded";
  public static final String E_CHILD_REMOVED = "childRemoved";
  public static final String E_VISIBLE_CHILD_ADDED = "visibleChildAdded";
  public static final String E_VISIBLE_CHILD_REMOVED = "visibleChildRemoved";
  
  /**
   * Peer events that change definitions. followDefinitions treats names ending in Added as a
   * reason to reread everything and the rest as removals by name.
   */
  private static final List<String> DEFINITION_EVENTS = Arrays.asList(E_VARIABLE_ADDED, E_VARIABLE_REMOVED, E_FUNCTION_ADDED, E_FUNCTION_REMOVED, E_EVENT_ADDED, E_EVENT_REMOVED,
      E_ACTION_ADDED, E_ACTION_REMOVED);
  
  private static final String FIELD_INFO_DESCRIPTION = "description";
  private static final String FIELD_INFO_TYPE = "type";
  private static final String FIELD_INFO_GROUP = "group";
  private static final String FIELD_INFO_ICON = "iconId";
  private static final String FIELD_CHILD = "child";
  private static final String FIELD_PATH = "path";
  private static final String FIELD_NAME = "name";
  
  /**
   * A subclass method named getV followed by the variable name, taking definition, caller and
   * request, reads that variable locally; see getLocalGetter.
   */
  private static final String LOCAL_GETTER_PREFIX = "getV";
  
  /**
   * Local getters running in this thread, so that one reading the peer's value of its own
   * variable (through getVariableImpl) gets it from the peer.
   */
  private static final ThreadLocal<Set<String>> RUNNING_LOCAL_GETTERS = new ThreadLocal<Set<String>>()
  {
    @Override
    protected Set<String> initialValue()
    {
      // Keys are the proxy path, a colon and the variable name, so the same variable on two
      // proxies is tracked separately.
      return new HashSet<String>();
    }
  };
  
  private final AbstractAggreGateDeviceController controller;
  
  private String remotePath;
  private boolean notManageRemoteListeners;
  
  /**
   * The flags are volatile so the ensure methods and lookups can test them without initLock. They
   * become true only inside initLock, and reinitialize or peer events set them false again.
   */
  private volatile boolean initializedInfo;
  private volatile boolean initializedDefinitions;
  private volatile boolean initializedChildren;
  private volatile boolean initializedVisibleChildren;
  /**
   * These record that the remote listeners were added. reinitialize does not clear them, so
   * rereading never subscribes a second time.
   */
  private boolean followingChildren;
  private boolean followingDefinitions;
  private final Object initLock = new Object();
  /**
   * Raised whenever info is invalidated. initInfo compares it before and after its unlocked
   * setters, so a change arriving in between is not marked as read.
   */
  private int infoGeneration;
  
  /**
   * Local paths in insertion order, guarded by their own monitor rather than initLock.
   */
  private final Set<String> visibleChildren = new LinkedHashSet<String>();
  /**
   * Counts local listeners per name/code key. A null code gives a key such as childAdded/null,
   * which is shared with the internal subscriptions.
   */
  private final Map<String, Integer> remoteListeners = new HashMap<String, Integer>();
  /**
   * Caches getLocalGetter results per variable name, including null for none, so the reflective
   * search runs once per name.
   */
  private final Map<String, Method> localGetters = new HashMap<String, Method>();
  
  public ProxyContext(String name, AggreGateDeviceController controller)
  {
    super(name);
    // The cast fails with ClassCastException for any controller not derived from
    // AbstractAggreGateDeviceController.
    this.controller = (AbstractAggreGateDeviceController) controller;
    
    // The peer checks permissions itself
    setPermissionCheckingEnabled(false);
  }
  
  public AbstractAggreGateDeviceController getController()
  {
    return controller;
  }
  
  @Override
  protected TableFormat decodeFormat(String source, CallerController caller)
  {
    // A null source gives a null format without asking the controller.
    return source != null ? controller.decodeRemoteFormat(source) : null;
  }
  
  /**
   * The path of the peer's context; the proxy's own path unless set.
   */
  @Override
  public String getRemotePath()
  {
    return remotePath != null ? remotePath : getPath();
  }
  
  public void setRemotePath(String remotePath)
  {
    this.remotePath = remotePath;
  }
  
  public boolean isNotManageRemoteListeners()
  {
    return notManageRemoteListeners;
  }
  
  public void setNotManageRemoteListeners(boolean notManageRemoteListeners)
  {
    this.notManageRemoteListeners = notManageRemoteListeners;
  }
  
  public boolean isInitializedInfo()
  {
    return initializedInfo;
  }
  
  @Override
  public boolean isProxy()
  {
    return true;
  }
  
  /**
   * The local path of the proxy for a context of the peer, or null if that context lies outside the
   * part of the peer's tree shown under this proxy.
   */
  public String getLocalPath(String remoteFullPath)
  {
    if (remoteFullPath == null)
    {
      return null;
    }
    
    String remoteRoot = getRemotePath();
    String rest;
    
    if (remoteRoot.length() == 0)
    {
      // With an empty remote root, every peer path maps under the proxy's own path.
      rest = remoteFullPath;
    }
    else if (remoteFullPath.equals(remoteRoot))
    {
      rest = "";
    }
    else if (remoteFullPath.startsWith(remoteRoot + ContextUtils.CONTEXT_NAME_SEPARATOR))
    {
      // With remote root r, the path r + separator + x maps to the local path joined with x. The
      // separator is required, so a path such as rz, which merely starts with the same letters, is
      // rejected.
      rest = remoteFullPath.substring(remoteRoot.length() + ContextUtils.CONTEXT_NAME_SEPARATOR.length());
    }
    else
    {
      return null;
    }
    
    return ContextUtils.createName(getPath(), rest);
  }
  
  /**
   * Local path of a visible child the peer names by its path; a hook for proxies mounted elsewhere.
   */
  protected String getLocalVisiblePath(String remoteFullPath)
  {
    // A visible child may lie anywhere in the peer's tree: its path is mapped by the root's proxy
    return getRoot() instanceof ProxyContext ? ((ProxyContext) getRoot()).getLocalPath(remoteFullPath) : getLocalPath(remoteFullPath);
  }
  
  /**
   * The description shown for the peer's description.
   */
  protected String convertRemoteDescription(String remoteDescription)
  {
    return remoteDescription;
  }
  
  /**
   * The proxy of a child of this proxy's context.
   */
  protected ProxyContext createChildContextProxy(String name)
  {
    ProxyContext proxy = new ProxyContext(name, controller);
    // The child's remote path is built from this proxy's remote path, not its local one, so a
    // proxy mounted elsewhere locally still addresses the right peer context.
    proxy.setRemotePath(ContextUtils.createName(getRemotePath(), name));
    // Children inherit the flag, so a whole subtree either manages remote listeners or does not.
    proxy.setNotManageRemoteListeners(notManageRemoteListeners);
    return proxy;
  }
  
  /**
   * Hook for functions a proxy implements itself (with an implementation in the definition) rather
   * than at the peer; called after the peer's definitions are read. None by default.
   */
  protected void addLocalFunctionDefinitions()
  {
  }
  
  private CallerController localCaller()
  {
    // Without a context manager, the controller's caller controller is used instead.
    return getContextManager() != null ? getContextManager().getCallerController() : controller.getCallerController();
  }
  
  private boolean canReadPeer()
  {
    // Before setup completes or while disconnected nothing is read, and the flags stay false, so
    // the next access retries.
    return isSetupComplete() && controller.isConnected();
  }
  
  // Reading the peer's context
  
  /**
   * Reads description, type, group and icon of the peer's context. They are set with no lock held:
   * setting them fires the info-changed event, whose listeners (the client's tree) may wait for a
   * thread that waits for this lock.
   */
  protected void initInfo() throws ContextException
  {
    DataRecord rec = null;
    int generation;
    
    // The peer is read inside the lock, so concurrent callers make one request. The setters run
    // only after the lock is released.
    synchronized (initLock)
    {
      if (initializedInfo)
      {
        return;
      }
      
      // A snapshot of the generation, so an infoChanged event or reinitialize during the unlocked
      // setters leaves initializedInfo false.
      generation = infoGeneration;
      
      DataTable info = controller.getRemoteVariable(getRemotePath(), V_INFO);
      
      // A null or empty table changes nothing but still marks info as read.
      if (info != null && info.getRecordCount() > 0)
      {
        rec = info.rec();
      }
    }
    
    if (rec != null)
    {
      // Only the fields present are applied; a missing field keeps the current value.
      if (rec.hasField(FIELD_INFO_DESCRIPTION))
      {
        setDescription(convertRemoteDescription(rec.getString(FIELD_INFO_DESCRIPTION)));
      }
      
      if (rec.hasField(FIELD_INFO_TYPE))
      {
        setType(rec.getString(FIELD_INFO_TYPE));
      }
      
      if (rec.hasField(FIELD_INFO_GROUP))
      {
        setGroup(rec.getString(FIELD_INFO_GROUP));
      }
      
      if (rec.hasField(FIELD_INFO_ICON))
      {
        setIconId(rec.getString(FIELD_INFO_ICON));
      }
    }
    
    synchronized (initLock)
    {
      // Unless the peer's info changed meanwhile, which is read again when next needed
      if (generation == infoGeneration)
      {
        initializedInfo = true;
      }
    }
  }
  
  /**
   * Reads the definitions of the peer context's variables, functions and events. Definitions the
   * proxy has already (the standard ones, local ones) are kept.
   */
  protected void initDefinitions() throws ContextException
  {
    synchronized (initLock)
    {
      if (initializedDefinitions)
      {
        return;
      }
      
      // Update events are off while definitions are added in bulk, and the finally block restores
      // them even on failure.
      boolean fireUpdateEvents = isFireUpdateEvents();
      setFireUpdateEvents(false);
      
      try
      {
        for (DataRecord rec : controller.getRemoteVariable(getRemotePath(), V_VARIABLES))
        {
          VariableDefinition def = varDefFromDataRecord(rec);
          
          // The super lookups bypass this class's overrides, which would call ensureDefinitions
          // again from inside this same initialization. They also keep existing and local
          // definitions from being replaced.
          if (super.getVariableData(def.getName()) == null)
          {
            addVariableDefinition(def);
          }
        }
        
        for (DataRecord rec : controller.getRemoteVariable(getRemotePath(), V_FUNCTIONS))
        {
          FunctionDefinition def = funcDefFromDataRecord(rec);
          
          if (super.getFunctionData(def.getName()) == null)
          {
            addFunctionDefinition(def);
          }
        }
        
        for (DataRecord rec : controller.getRemoteVariable(getRemotePath(), V_EVENTS))
        {
          EventDefinition def = evtDefFromDataRecord(rec);
          
          if (super.getEventData(def.getName()) == null)
          {
            addEventDefinition(def);
          }
        }
        
        // Actions are matched by the record's name field before decoding, unlike the other kinds.
        for (DataRecord rec : controller.getRemoteVariable(getRemotePath(), V_ACTIONS))
        {
          if (super.getActionDefinition(rec.getString(FIELD_NAME)) == null)
          {
            addActionDefinition(actDefFromDataRecord(rec));
          }
        }
        
        addLocalFunctionDefinitions();
        
        // set once all are read: another thread asking meanwhile waits for the lock, not finding them missing
        initializedDefinitions = true;
        
        // Definition-change listeners are added only once, after a read that succeeded completely;
        // a failure above throws before this point.
        if (!followingDefinitions && !notManageRemoteListeners)
        {
          for (String event : DEFINITION_EVENTS)
          {
            addRemoteListener(event);
          }
          followingDefinitions = true;
        }
      }
      catch (ContextException ex)
      {
        // Reset so the next access retries. Definitions added before the failure stay, and the
        // super checks keep the retry from adding them twice.
        initializedDefinitions = false;
        throw ex;
      }
      finally
      {
        setFireUpdateEvents(fireUpdateEvents);
      }
    }
  }
  
  /**
   * Makes a proxy for each child of the peer's context not shown yet, and from then on follows the
   * children the peer adds and removes.
   */
  protected void initChildren() throws ContextException
  {
    synchronized (initLock)
    {
      if (initializedChildren)
      {
        return;
      }
      
      // Subscribed at most once; followingChildren stays true across reinitialize.
      if (!followingChildren && !notManageRemoteListeners)
      {
        addRemoteListener(E_CHILD_ADDED);
        addRemoteListener(E_CHILD_REMOVED);
        followingChildren = true;
      }
      
      Set<String> remoteChildren = new HashSet<String>();
      
      for (DataRecord rec : controller.getRemoteVariable(getRemotePath(), V_CHILDREN))
      {
        String childName = rec.getString(FIELD_CHILD);
        remoteChildren.add(childName);
        addChildProxy(childName);
      }
      
      // The list is copied because removeChild changes it. Only proxy children the peer no longer
      // reports are dropped, so non-proxy children added locally survive.
      for (C child : new ArrayList<C>(super.getChildren(localCaller())))
      {
        if (child instanceof ProxyContext && !remoteChildren.contains(child.getName()))
        {
          removeChild(child.getName());
        }
      }
      
      initializedChildren = true;
    }
  }
  
  private void addChildProxy(String name)
  {
    // Null names and names already present are ignored, so repeated reads and childAdded events
    // never duplicate a child.
    if (name != null && getChildWithoutCheckingPerms(name) == null)
    {
      addChild((C) createChildContextProxy(name));
    }
  }
  
  /**
   * Reads the paths of the peer context's visible children, if it has any.
   */
  protected void initVisibleChildren() throws ContextException
  {
    synchronized (initLock)
    {
      if (initializedVisibleChildren)
      {
        return;
      }
      
      // This lookup may itself read definitions; it reenters initLock on the same thread, which
      // Java monitors allow.
      if (getVariableDefinition(V_VISIBLE_CHILDREN) != null)
      {
        for (DataRecord rec : controller.getRemoteVariable(getRemotePath(), V_VISIBLE_CHILDREN))
        {
          // Paths outside the mapped tree give null and are skipped.
          String local = getLocalVisiblePath(rec.getString(FIELD_PATH));
          
          if (local != null)
          {
            synchronized (visibleChildren)
            {
              visibleChildren.add(local);
            }
          }
        }
      }
      
      // Set even when the peer has none, so the list is not requested again until reinitialize.
      // Paths already collected are kept and added to on a reread.
      initializedVisibleChildren = true;
    }
  }
  
  private void ensureInfo()
  {
    // A quick check on the volatile flag; the init methods check again under the lock.
    if (initializedInfo || !canReadPeer())
    {
      return;
    }
    
    try
    {
      initInfo();
    }
    catch (ContextException ex)
    {
      // Info failures are logged only at debug level and leave the flag false, so the next getter
      // retries.
      Log.CONTEXT.debug("Error reading info of remote context '" + getRemotePath() + "': " + ex.getMessage(), ex);
    }
  }
  
  private void ensureDefinitions()
  {
    if (initializedDefinitions || !canReadPeer())
    {
      return;
    }
    
    try
    {
      initDefinitions();
    }
    catch (ContextException ex)
    {
      Log.CONTEXT.warn("Error reading definitions of remote context '" + getRemotePath() + "': " + ex.getMessage(), ex);
    }
  }
  
  private void ensureChildren()
  {
    if (initializedChildren || !canReadPeer())
    {
      return;
    }
    
    try
    {
      initChildren();
    }
    catch (ContextException ex)
    {
      Log.CONTEXT.warn("Error reading children of remote context '" + getRemotePath() + "': " + ex.getMessage(), ex);
    }
  }
  
  /**
   * Reads info, definitions and children from the peer again when next needed, e.g. after the
   * user changed.
   */
  public void reinitialize()
  {
    synchronized (initLock)
    {
      // Only flags change here; no data is dropped. The next access rereads, and initDefinitions
      // and initChildren keep or prune what is already present.
      initializedInfo = false;
      infoGeneration++;
      initializedDefinitions = false;
      initializedChildren = false;
      initializedVisibleChildren = false;
    }
  }
  
  // Description and definitions, read on first use
  
  @Override
  public String getDescription()
  {
    ensureInfo();
    return super.getDescription();
  }
  
  @Override
  public String getType()
  {
    ensureInfo();
    return super.getType();
  }
  
  @Override
  public String getGroup()
  {
    ensureInfo();
    return super.getGroup();
  }
  
  @Override
  public String getIconId()
  {
    ensureInfo();
    return super.getIconId();
  }
  
  @Override
  public VariableData getVariableData(String name)
  {
    VariableData data = super.getVariableData(name);
    
    // The peer is read only on a miss while definitions are unread. Once they are read, a name the
    // peer lacks returns null without another request.
    if (data == null && !initializedDefinitions)
    {
      ensureDefinitions();
      data = super.getVariableData(name);
    }
    
    return data;
  }
  
  @Override
  public FunctionData getFunctionData(String name)
  {
    FunctionData data = super.getFunctionData(name);
    
    if (data == null && !initializedDefinitions)
    {
      ensureDefinitions();
      data = super.getFunctionData(name);
    }
    
    return data;
  }
  
  @Override
  public EventData getEventData(String name)
  {
    EventData data = super.getEventData(name);
    
    if (data == null && !initializedDefinitions)
    {
      ensureDefinitions();
      data = super.getEventData(name);
    }
    
    return data;
  }
  
  @Override
  public List<VariableDefinition> getVariableDefinitions(CallerController caller, String group)
  {
    ensureDefinitions();
    return super.getVariableDefinitions(caller, group);
  }
  
  @Override
  public List<FunctionDefinition> getFunctionDefinitions(CallerController caller, String group)
  {
    ensureDefinitions();
    return super.getFunctionDefinitions(caller, group);
  }
  
  @Override
  public List<EventDefinition> getEventDefinitions(CallerController caller, String group)
  {
    ensureDefinitions();
    return super.getEventDefinitions(caller, group);
  }
  
  @Override
  public ActionDefinition getActionDefinition(String name)
  {
    ActionDefinition def = super.getActionDefinition(name);
    
    if (def == null && !initializedDefinitions)
    {
      ensureDefinitions();
      def = super.getActionDefinition(name);
    }
    
    return def;
  }
  
  @Override
  public List<ActionDefinition> getActionDefinitions()
  {
    ensureDefinitions();
    return super.getActionDefinitions();
  }
  
  // Children, read on first use
  
  @Override
  public C getChild(String name, CallerController caller)
  {
    C child = super.getChild(name, caller);
    
    if (child == null && !initializedChildren)
    {
      ensureChildren();
      child = super.getChild(name, caller);
    }
    
    return child;
  }
  
  @Override
  public List<C> getChildren(CallerController caller)
  {
    // Listing always triggers the first read, whereas getChild reads only when the name is
    // missing.
    ensureChildren();
    return super.getChildren(caller);
  }
  
  /**
   * The contexts the peer shows among this one's children; the children if it shows none.
   */
  @Override
  public List<C> getVisibleChildren(CallerController caller)
  {
    // Read failures are only logged, and the paths already known are still used.
    if (canReadPeer())
    {
      try
      {
        initVisibleChildren();
      }
      catch (ContextException ex)
      {
        Log.CONTEXT.warn("Error reading visible children of remote context '" + getRemotePath() + "': " + ex.getMessage(), ex);
      }
    }
    
    List<String> paths;
    
    synchronized (visibleChildren)
    {
      paths = new ArrayList<String>(visibleChildren);
    }
    
    // An empty set means the peer shows no special children, so the real children are returned.
    // Without a context manager, the paths cannot be resolved.
    if (paths.isEmpty() || getContextManager() == null)
    {
      return getChildren(caller);
    }
    
    List<C> res = new ArrayList<C>();
    
    for (String path : paths)
    {
      // Paths the manager cannot resolve for this caller are left out rather than causing a
      // failure.
      Context con = getContextManager().get(path, caller);
      
      if (con != null)
      {
        res.add((C) con);
      }
    }
    
    return res;
  }
  
  public void addVisibleChild(String localVisiblePath)
  {
    synchronized (visibleChildren)
    {
      visibleChildren.add(localVisiblePath);
    }
  }
  
  public void removeVisibleChild(String localVisiblePath)
  {
    synchronized (visibleChildren)
    {
      visibleChildren.remove(localVisiblePath);
    }
  }
  
  public boolean hasVisibleChild(String localVisiblePath)
  {
    synchronized (visibleChildren)
    {
      return visibleChildren.contains(localVisiblePath);
    }
  }
  
  // Operations, done by the peer
  
  /**
   * A getter of the definition or a getV method of a subclass reads the variable here; anything
   * else is read from the peer.
   */
  @Override
  protected DataTable getVariableImpl(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    // The order is: the definition's getter, then a getV method, then the peer.
    if (def.getGetter() != null)
    {
      return def.getGetter().get(this, def, caller, request);
    }
    
    Method local = getLocalGetter(def.getName());
    String key = getPath() + ":" + def.getName();
    Set<String> running = RUNNING_LOCAL_GETTERS.get();
    
    // add returns false when this thread is already inside the getV for this proxy and variable. A
    // getV that reads its own variable therefore falls through to the peer instead of recursing.
    if (local != null && running.add(key))
    {
      try
      {
        return (DataTable) local.invoke(this, def, caller, request);
      }
      catch (InvocationTargetException ex)
      {
        Throwable cause = ex.getCause();
        // The getter's exception is unwrapped: a ContextException passes through unchanged, and
        // anything else is wrapped with its message.
        throw cause instanceof ContextException ? (ContextException) cause : new ContextException(cause.getMessage(), cause);
      }
      catch (IllegalAccessException ex)
      {
        throw new ContextException(ex.getMessage(), ex);
      }
      finally
      {
        // Always cleared, even on failure, so a later read on this thread can use the getter
        // again.
        running.remove(key);
      }
    }
    
    // Used for every variable without a getter or getV method, and as the fallback for a getV
    // reading its own variable.
    return controller.getRemoteVariable(getRemotePath(), def.getName());
  }
  
  /**
   * A getV method declared by a subclass of ProxyContext, or null.
   */
  private Method getLocalGetter(String name)
  {
    synchronized (localGetters)
    {
      if (localGetters.containsKey(name))
      {
        return localGetters.get(name);
      }
      
      Method found = null;
      
      // Walks from the runtime class up to, but excluding, ProxyContext. The most derived
      // declaration wins, because the loop stops once one is found.
      for (Class cls = getClass(); cls != null && cls != ProxyContext.class && found == null; cls = cls.getSuperclass())
      {
        try
        {
          found = cls.getDeclaredMethod(LOCAL_GETTER_PREFIX + name, VariableDefinition.class, CallerController.class, RequestController.class);
          // Makes private or protected getV methods invocable.
          found.setAccessible(true);
        }
        catch (NoSuchMethodException ex)
        {
          // Not declared at this level
        }
      }
      
      // A null result is cached too, and the containsKey test above honours it, so a missing
      // getter is never searched for again.
      localGetters.put(name, found);
      
      return found;
    }
  }
  
  @Override
  protected boolean setVariableImpl(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    if (def.getSetter() != null)
    {
      return def.getSetter().set(this, def, caller, request, value);
    }
    
    controller.setRemoteVariable(getRemotePath(), def.getName(), value);
    // Reports success once the peer call returns; its ContextException propagates to the caller.
    return true;
  }
  
  @Override
  protected DataTable callFunctionImpl(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    if (def.getImplementation() != null)
    {
      // A local implementation runs through the superclass as it would for any context.
      return super.callFunctionImpl(def, caller, request, parameters);
    }
    
    return controller.callRemoteFunction(getRemotePath(), def.getName(), def.getOutputFormat(), parameters);
  }
  
  // Events
  
  /**
   * The first local listener of an event also listens to it at the peer.
   */
  @Override
  public boolean addEventListener(String name, ContextEventListener listener, boolean weak)
  {
    boolean added = super.addEventListener(name, listener, weak);
    
    // Every accepted local listener is counted, including the later ones for a key.
    if (added && !notManageRemoteListeners)
    {
      addRemoteListener(name, listener.getListenerCode());
    }
    
    return added;
  }
  
  private void addRemoteListener(String name)
  {
    addRemoteListener(name, null);
  }
  
  /**
   * The peer sends the event tagged with the listener code, so that it reaches the local listeners
   * of that code (those without a code take the events sent without one).
   */
  private void addRemoteListener(String name, Integer code)
  {
    boolean first;
    // Example: two listeners with code 5 on event x share the key x/5 with a count of 2. The peer
    // is subscribed on the first and unsubscribed only when the second is removed.
    String key = name + "/" + code;
    
    synchronized (remoteListeners)
    {
      Integer count = remoteListeners.get(key);
      first = count == null;
      remoteListeners.put(key, count == null ? 1 : count + 1);
    }
    
    // While disconnected, the count still rises but the peer is not asked.
    if (first && controller.isConnected())
    {
      try
      {
        // A failed subscription is logged and its count kept.
        controller.addRemoteListener(getRemotePath(), name, code, null, null);
      }
      catch (ContextException ex)
      {
        Log.CONTEXT_EVENTS.warn("Error adding listener of event '" + name + "' at remote context '" + getRemotePath() + "': " + ex.getMessage(), ex);
      }
    }
  }
  
  /**
   * Once the last local listener of an event is gone, the peer stops sending it.
   */
  @Override
  public boolean removeEventListener(String name, ContextEventListener listener)
  {
    boolean removed = super.removeEventListener(name, listener);
    
    if (removed && !notManageRemoteListeners)
    {
      boolean last = false;
      String key = name + "/" + listener.getListenerCode();
      
      synchronized (remoteListeners)
      {
        Integer count = remoteListeners.get(key);
        
        // No count means nothing is recorded for this key, so the peer is not asked.
        if (count != null)
        {
          // The key is deleted at the last listener, so a later add subscribes again.
          last = count <= 1;
          
          if (last)
          {
            remoteListeners.remove(key);
          }
          else
          {
            remoteListeners.put(key, count - 1);
          }
        }
      }
      
      if (last && controller.isConnected())
      {
        try
        {
          controller.removeRemoteListener(getRemotePath(), name, listener.getListenerCode(), null, null);
        }
        catch (ContextException ex)
        {
          Log.CONTEXT_EVENTS.warn("Error removing listener of event '" + name + "' at remote context '" + getRemotePath() + "': " + ex.getMessage(), ex);
        }
      }
    }
    
    return removed;
  }
  
  /**
   * Fires an event the peer sent for this proxy's context. Changes of the peer's info, definitions
   * and children are followed by the proxy.
   */
  public Event fireRemoteEvent(EventDefinition def, DataTable data, int level, Long id, Date creationtime, Integer listener)
  {
    String name = def.getName();
    
    if (E_INFO_CHANGED.equals(name))
    {
      // Info is only marked stale and read again on next access. Raising the generation also stops
      // an initInfo in progress from marking it read.
      synchronized (initLock)
      {
        initializedInfo = false;
        infoGeneration++;
      }
    }
    else if (DEFINITION_EVENTS.contains(name))
    {
      followDefinitions(name, data);
    }
    else if (data != null && data.getRecordCount() > 0 && data.hasField(FIELD_CHILD))
    {
      // Child events must carry a child field, and update events are muted while the tree changes.
      boolean fireUpdateEvents = isFireUpdateEvents();
      setFireUpdateEvents(false);
      
      // Added children are taken only once the full list has been read; until then, the first read
      // includes them.
      if (E_CHILD_ADDED.equals(name) && initializedChildren)
      {
        addChildProxy(data.rec().getString(FIELD_CHILD));
      }
      else if (E_CHILD_REMOVED.equals(name) && getChildWithoutCheckingPerms(data.rec().getString(FIELD_CHILD)) != null)
      {
        // Removal happens only if such a child exists locally, whether or not the list has been
        // read.
        removeChild(data.rec().getString(FIELD_CHILD));
      }
      
      setFireUpdateEvents(fireUpdateEvents);
    }
    
    // Every peer event, including those that only updated state above, is then fired to local
    // listeners with its listener code.
    return fireEvent(def, data, level, id, creationtime, listener, localCaller(), null, null);
  }
  
  /**
   * A definition the peer added is read with the others when next needed; one it removed is dropped.
   */
  private void followDefinitions(String event, DataTable data)
  {
    // Any Added event invalidates all definitions. They are reread on the next lookup, with
    // existing ones kept by the super checks in initDefinitions.
    if (event.endsWith("Added"))
    {
      synchronized (initLock)
      {
        initializedDefinitions = false;
      }
      return;
    }
    
    // A removal with no record cannot name what to drop, so it is ignored.
    if (data == null || data.getRecordCount() == 0)
    {
      return;
    }
    
    String removed = data.rec().getString(FIELD_NAME);
    boolean fireUpdateEvents = isFireUpdateEvents();
    // Update events are muted while the definition is removed.
    setFireUpdateEvents(false);
    
    if (E_VARIABLE_REMOVED.equals(event))
    {
      removeVariableDefinition(removed);
    }
    else if (E_FUNCTION_REMOVED.equals(event))
    {
      removeFunctionDefinition(removed);
    }
    else if (E_EVENT_REMOVED.equals(event))
    {
      removeEventDefinition(removed);
    }
    else
    {
      // The only other removal name in DEFINITION_EVENTS is E_ACTION_REMOVED.
      removeActionDefinition(removed);
    }
    
    setFireUpdateEvents(fireUpdateEvents);
  }
  
  @Override
  public String toString()
  {
    // The remote path is shown in parentheses only when it is set and differs from the local path.
    return getPath() + (remotePath != null && !remotePath.equals(getPath()) ? " (" + remotePath + ")" : "");
  }
}
