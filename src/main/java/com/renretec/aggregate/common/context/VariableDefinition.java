/*
 * Describes one variable of a context: the format of its value, whether it can be read and
 * written, and the permissions for each. It holds an optional getter and setter that replace the
 * context's own, a default value and a bean class. It also holds settings for persistence, local
 * and remote caching, change event storage and update events. Compatibility converters are kept in
 * a list that clone copies, so a copy can gain converters without touching the original. Settings
 * are plain fields with no checks, and the caching mode is meant to be one of the CACHING
 * constants.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.Permissions;

import java.util.LinkedList;
import java.util.List;

/**
 * A variable of a context: the format of its value, whether it may be read and written, by whom,
 * and how its value is read, written and kept.
 */
public class VariableDefinition extends AbstractEntityDefinition
{
  /**
   * The value is not kept in memory; every read goes to the getter or storage.
   */
  public static final int CACHING_DISABLED = 0;
  
  /**
   * The last value is kept in memory.
   */
  public static final int CACHING_HARD = 1;
  
  /**
   * The last value is kept while memory allows; the watchdog may drop it.
   */
  public static final int CACHING_SOFT = 2;
  
  private TableFormat format;
  private boolean readable;
  private boolean writable;
  
  private Permissions readPermissions;
  private Permissions writePermissions;
  
  private VariableGetter getter;
  private VariableSetter setter;
  
  private DataTable defaultValue;
  /**
   * Null unless set.
   */
  private Class valueClass;
  
  /**
   * By default a variable is persistent, hard-cached, value-cached and allowed update events.
   */
  private boolean persistent = true;
  private int localCachingMode = CACHING_HARD;
  private boolean valueCachingEnabled = true;
  /**
   * Both start as null, meaning no limit on the remote cache time and no change events kept.
   */
  private Long remoteCacheTime;
  private Long changeEventsExpirationPeriod;
  private boolean allowUpdateEvents = true;
  
  /**
   * Each definition owns its list, and clone gives the copy a new one.
   */
  private List<CompatibilityConverter> compatibilityConverters = new LinkedList<CompatibilityConverter>();
  
  /**
   * Getter, setter, permissions and default value start as null.
   */
  public VariableDefinition(String name, TableFormat format, boolean readable, boolean writable)
  {
    setName(name);
    this.format = format;
    this.readable = readable;
    this.writable = writable;
  }
  
  public VariableDefinition(String name, TableFormat format, boolean readable, boolean writable, String description)
  {
    this(name, format, readable, writable);
    setDescription(description);
  }
  
  public VariableDefinition(String name, TableFormat format, boolean readable, boolean writable, String description, String group)
  {
    this(name, format, readable, writable, description);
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
  
  public boolean isReadable()
  {
    return readable;
  }
  
  public void setReadable(boolean readable)
  {
    this.readable = readable;
  }
  
  public boolean isWritable()
  {
    return writable;
  }
  
  public void setWritable(boolean writable)
  {
    this.writable = writable;
  }
  
  public Permissions getReadPermissions()
  {
    return readPermissions;
  }
  
  public void setReadPermissions(Permissions readPermissions)
  {
    this.readPermissions = readPermissions;
  }
  
  public Permissions getWritePermissions()
  {
    return writePermissions;
  }
  
  public void setWritePermissions(Permissions writePermissions)
  {
    this.writePermissions = writePermissions;
  }
  
  public VariableGetter getGetter()
  {
    return getter;
  }
  
  public void setGetter(VariableGetter getter)
  {
    this.getter = getter;
  }
  
  public VariableSetter getSetter()
  {
    return setter;
  }
  
  public void setSetter(VariableSetter setter)
  {
    this.setter = setter;
  }
  
  public DataTable getDefaultValue()
  {
    return defaultValue;
  }
  
  public void setDefaultValue(DataTable defaultValue)
  {
    // Stored as given; it is neither copied nor checked against the format.
    this.defaultValue = defaultValue;
  }
  
  /**
   * The bean class a value of this variable converts to, if any.
   */
  public Class getValueClass()
  {
    return valueClass;
  }
  
  public void setValueClass(Class valueClass)
  {
    this.valueClass = valueClass;
  }
  
  public boolean isPersistent()
  {
    return persistent;
  }
  
  public void setPersistent(boolean persistent)
  {
    this.persistent = persistent;
  }
  
  public int getLocalCachingMode()
  {
    return localCachingMode;
  }
  
  public void setLocalCachingMode(int localCachingMode)
  {
    this.localCachingMode = localCachingMode;
  }
  
  public boolean isLocalCachingEnabled()
  {
    // Any mode other than disabled counts as enabled, so CACHING_SOFT (2) gives true as well as
    // CACHING_HARD (1).
    return localCachingMode != CACHING_DISABLED;
  }
  
  public boolean isValueCachingEnabled()
  {
    return valueCachingEnabled;
  }
  
  public void setValueCachingEnabled(boolean valueCachingEnabled)
  {
    this.valueCachingEnabled = valueCachingEnabled;
  }
  
  /**
   * Milliseconds a value read from a remote source stays valid, null for no limit.
   */
  public Long getRemoteCacheTime()
  {
    return remoteCacheTime;
  }
  
  /**
   * Takes a primitive, so after this call the time is never null.
   */
  public void setRemoteCacheTime(long remoteCacheTime)
  {
    this.remoteCacheTime = remoteCacheTime;
  }
  
  /**
   * Milliseconds the change events of this variable are kept, null when none are kept.
   */
  public Long getChangeEventsExpirationPeriod()
  {
    return changeEventsExpirationPeriod;
  }
  
  /**
   * A primitive long argument picks this overload; passing a Long object or null picks the one
   * below.
   */
  public void setChangeEventsExpirationPeriod(long changeEventsExpirationPeriod)
  {
    this.changeEventsExpirationPeriod = changeEventsExpirationPeriod;
  }
  
  /**
   * Null keeps no change events.
   */
  public void setChangeEventsExpirationPeriod(Long changeEventsExpirationPeriod)
  {
    this.changeEventsExpirationPeriod = changeEventsExpirationPeriod;
  }
  
  public boolean isAllowUpdateEvents()
  {
    return allowUpdateEvents;
  }
  
  public void setAllowUpdateEvents(boolean allowUpdateEvents)
  {
    this.allowUpdateEvents = allowUpdateEvents;
  }
  
  public void addCompatibilityConverter(CompatibilityConverter converter)
  {
    // Has no duplicate or null check, so the same converter can be added twice.
    compatibilityConverters.add(converter);
  }
  
  public List<CompatibilityConverter> getCompatibilityConverters()
  {
    // Returns the live list; changes made through it change this definition.
    return compatibilityConverters;
  }
  
  @Override
  public VariableDefinition clone()
  {
    VariableDefinition clone = (VariableDefinition) super.clone();
    // The new list holds the same converter objects, so only the list is separate from the
    // original, not its converters.
    clone.compatibilityConverters = new LinkedList<CompatibilityConverter>(compatibilityConverters);
    return clone;
  }
}
