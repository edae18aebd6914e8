/*
 * Holds the identity, permissions and session data of one caller, and login() and logout() switch
 * that state. Every new instance registers itself in a static WeakHashMap. getControllers() can
 * therefore list the controllers still referenced elsewhere without keeping them alive. That map
 * is only touched under its own lock. Session IDs come from a process-wide counter. The permission
 * cache is cleared whenever the permissions or the login state change, so cached levels never
 * outlive the permissions they came from.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.security.PermissionCache;
import com.renretec.aggregate.common.security.Permissions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the identity of a caller. Every controller created registers itself, so the live sessions
 * can be listed by getControllers() until they are garbage collected.
 */
public abstract class AbstractCallerController<T extends CallerData> implements CallerController<T>
{
  /**
   * Used as a weak set: only the keys matter, and each value is Boolean.TRUE.
   */
  private static final Map<AbstractCallerController, Boolean> CONTROLLERS = new WeakHashMap<AbstractCallerController, Boolean>();
  
  /**
   * Shared by all instances, so the first controller created gets session ID 1.
   */
  private static final AtomicLong SESSION_COUNTER = new AtomicLong();
  
  private final T callerData;
  
  private String username;
  private String inheritedUsername;
  private Permissions permissions = new Permissions(); // none until login
  private boolean loggedIn;
  
  private String type;
  private String address;
  private final Date creationTime = new Date();
  // a number, as session events (a user's logout) carry it in a long field
  private final String sessionID = String.valueOf(SESSION_COUNTER.incrementAndGet());
  private final Map<String, String> properties = Collections.synchronizedMap(new HashMap<String, String>());
  
  private final PermissionCache permissionCache = new PermissionCache();
  
  public AbstractCallerController(T callerData)
  {
    this.callerData = callerData;
    
    // WeakHashMap is not thread-safe, so every access goes through its monitor.
    synchronized (CONTROLLERS)
    {
      CONTROLLERS.put(this, Boolean.TRUE);
    }
  }
  
  /**
   * A snapshot of the controllers still alive.
   */
  public static Collection<CallerController> getControllers()
  {
    synchronized (CONTROLLERS)
    {
      // Copying under the lock gives callers a list they can iterate while controllers are created
      // or collected.
      return new ArrayList<CallerController>(CONTROLLERS.keySet());
    }
  }
  
  public T getCallerData()
  {
    return callerData;
  }
  
  public String getUsername()
  {
    return username;
  }
  
  public String getInheritedUsername()
  {
    return inheritedUsername;
  }
  
  public String getEffectiveUsername()
  {
    // Example: after login("admin", "operator", p) the effective username is operator; with a null
    // inherited name it is admin.
    return inheritedUsername != null ? inheritedUsername : getUsername();
  }
  
  public Permissions getPermissions()
  {
    return permissions;
  }
  
  public Permissions getPerms()
  {
    return getPermissions();
  }
  
  public PermissionCache getPermissionCache()
  {
    return permissionCache;
  }
  
  public boolean isPermissionCheckingEnabled()
  {
    // Always true here; a subclass returning false makes AbstractContext.checkPermissions grant
    // this caller everything.
    return true;
  }
  
  public boolean isLoggedIn()
  {
    return loggedIn;
  }
  
  protected void setLoggedIn(boolean loggedIn)
  {
    this.loggedIn = loggedIn;
  }
  
  /**
   * Replaces the identity and permissions of this caller. Cached permission levels are dropped,
   * since they were computed from the old permissions.
   */
  public void login(String username, String inheritedUsername, Permissions permissions)
  {
    this.username = username;
    this.inheritedUsername = inheritedUsername;
    this.permissions = permissions;
    permissionCache.clear();
    loggedIn = true;
  }
  
  public void logout()
  {
    // The username and permissions stay set after logout; only the logged-in flag, the cache and
    // the caller data change.
    loggedIn = false;
    permissionCache.clear();
    // callerData may be null, since the constructor accepts any value.
    if (callerData != null)
    {
      callerData.cleanup();
    }
  }
  
  public boolean isHeadless()
  {
    // Always true here, which matches sendFeedback only logging the message.
    return true;
  }
  
  public String getType()
  {
    return type;
  }
  
  public void setType(String type)
  {
    this.type = type;
  }
  
  public String getAddress()
  {
    return address;
  }
  
  public void setAddress(String address)
  {
    this.address = address;
  }
  
  public Date getCreationTime()
  {
    return creationTime;
  }
  
  public String getSessionID()
  {
    return sessionID;
  }
  
  public Map<String, String> getProperties()
  {
    return properties;
  }
  
  /**
   * Headless callers have nobody to show a message to, so the message is only logged.
   */
  public void sendFeedback(int level, String message)
  {
    Log.CONTEXT.debug("Feedback to " + this + " (level " + level + "): " + message);
  }
  
  public void sendFeedback(String message)
  {
    // EventLevel.NONE is the level used when none is given.
    sendFeedback(EventLevel.NONE, message);
  }
  
  @Override
  public String toString()
  {
    // Example: type Web, username admin and address host1 give Web 'admin' (host1); with none of
    // them set only the simple class name remains.
    return (type != null ? type : getClass().getSimpleName()) + (getUsername() != null ? " '" + getUsername() + "'" : "") + (address != null ? " (" + address + ")" : "");
  }
}
