/*
 * Describes one event type a context can fire. It holds the data format, level, receive and fire
 * permissions, storage expiry and how many recent events are kept in memory. It also holds session
 * binding, the listener concurrency mode and persistence options. Name, description and group come
 * from the inherited entity definition. The persistence helpers forward to the held
 * PersistenceOptions object, and clone gives the copy its own options.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.PersistenceBinding;
import com.renretec.aggregate.common.event.PersistenceOptions;
import com.renretec.aggregate.common.security.Permissions;

import java.util.List;

/**
 * An event of a context: the format of its data, its default level, who may receive it, how long
 * it is kept and how listeners are called.
 */
public class EventDefinition extends AbstractEntityDefinition
{
  /**
   * Listeners are called in the firing thread, unless they ask to be called asynchronously.
   */
  public static final int CONCURRENCY_DEFAULT = 0;
  
  /**
   * Every listener is called in the firing thread.
   */
  public static final int CONCURRENCY_SYNCHRONOUS = 1;
  
  /**
   * Every listener is called through the context manager's event queue.
   */
  public static final int CONCURRENCY_CONCURRENT = 2;
  
  /**
   * The starting queue length, so EventData keeps this many recent events unless it is changed.
   */
  public static final int DEFAULT_QUEUE_LENGTH = 100;
  
  private TableFormat format;
  /**
   * Starts at 0; no range is checked.
   */
  private int level;
  private Permissions permissions;
  private Permissions firePermissions;
  /**
   * Starts at 0, so by default stored events are not kept.
   */
  private long expirationPeriod;
  /**
   * A value of zero or less makes EventData keep no history.
   */
  private int queueLength = DEFAULT_QUEUE_LENGTH;
  private boolean sessionBound;
  /**
   * Meant to hold one of the CONCURRENCY constants; the setter accepts any int.
   */
  private int concurrency = CONCURRENCY_DEFAULT;
  /**
   * Each definition starts with its own options object; setPersistenceOptions may replace it with
   * one that is shared elsewhere.
   */
  private PersistenceOptions persistenceOptions = new PersistenceOptions();
  
  /**
   * Level, expiry, permissions and the other fields keep their defaults.
   */
  public EventDefinition(String name, TableFormat format)
  {
    setName(name);
    this.format = format;
  }
  
  public EventDefinition(String name, TableFormat format, String description)
  {
    this(name, format);
    setDescription(description);
  }
  
  public EventDefinition(String name, TableFormat format, String description, String group)
  {
    this(name, format, description);
    setGroup(group);
  }
  
  public TableFormat getFormat()
  {
    return format;
  }
  
  public void setFormat(TableFormat format)
  {
    this.format = format;
  }
  
  public int getLevel()
  {
    return level;
  }
  
  public void setLevel(int level)
  {
    this.level = level;
  }
  
  public Permissions getPermissions()
  {
    return permissions;
  }
  
  public void setPermissions(Permissions permissions)
  {
    this.permissions = permissions;
  }
  
  public Permissions getFirePermissions()
  {
    return firePermissions;
  }
  
  public void setFirePermissions(Permissions firePermissions)
  {
    this.firePermissions = firePermissions;
  }
  
  /**
   * Milliseconds an event is kept in storage; zero keeps nothing.
   */
  public long getExpirationPeriod()
  {
    return expirationPeriod;
  }
  
  public void setExpirationPeriod(long expirationPeriod)
  {
    this.expirationPeriod = expirationPeriod;
  }
  
  /**
   * How many recent events are kept in memory for this definition.
   */
  public int getQueueLength()
  {
    return queueLength;
  }
  
  public void setQueueLength(int queueLength)
  {
    this.queueLength = queueLength;
  }
  
  /**
   * A session-bound event is delivered only to listeners of the caller that fired it.
   */
  public boolean isSessionBound()
  {
    return sessionBound;
  }
  
  public void setSessionBound(boolean sessionBound)
  {
    this.sessionBound = sessionBound;
  }
  
  public int getConcurrency()
  {
    return concurrency;
  }
  
  public void setConcurrency(int concurrency)
  {
    this.concurrency = concurrency;
  }
  
  public PersistenceOptions getPersistenceOptions()
  {
    return persistenceOptions;
  }
  
  public void setPersistenceOptions(PersistenceOptions persistenceOptions)
  {
    this.persistenceOptions = persistenceOptions;
  }
  
  /**
   * Changes the held options object in place, so any other holder of the same object sees the new
   * binding.
   */
  public void addPersistenceBinding(PersistenceBinding binding)
  {
    persistenceOptions.addPersistenceBinding(binding);
  }
  
  public void setDedicatedTablePreferred(boolean dedicatedTablePreferred)
  {
    persistenceOptions.setDedicatedTablePreferred(dedicatedTablePreferred);
  }
  
  public List<PersistenceBinding> getPersistenceBindings()
  {
    return persistenceOptions.getPersistenceBindings();
  }
  
  @Override
  public EventDefinition clone()
  {
    EventDefinition clone = (EventDefinition) super.clone();
    // Gives the copy its own options, so bindings added to one definition do not appear in the
    // other.
    clone.persistenceOptions = persistenceOptions.clone();
    return clone;
  }
}
