/*
 * Mutable options: flags for which event parts are stored, two table-placement preferences and a
 * list of PersistenceBinding key columns. clone gives a separate flag set and a list of its own.
 */
package com.renretec.aggregate.common.event;

import java.util.LinkedList;
import java.util.List;

/**
 * Which parts of an event are stored and whether the events of a definition get a table of their
 * own.
 */
public class PersistenceOptions implements Cloneable
{
  /**
   * Both table preferences start false.
   */
  private boolean dedicatedTablePreferred;
  private boolean perContextTablePreferred;
  
  /**
   * Every event part is stored unless it is switched off.
   */
  private boolean persistContext = true;
  private boolean persistName = true;
  private boolean persistCreationtime = true;
  private boolean persistExpirationtime = true;
  private boolean persistLevel = true;
  private boolean persistPermissions = true;
  private boolean persistCount = true;
  private boolean persistAcknowledgements = true;
  private boolean persistEnrichments = true;
  private boolean persistFormat = true;
  private boolean persistData = true;
  
  /**
   * Starts as an empty LinkedList and keeps insertion order.
   */
  private List<PersistenceBinding> persistenceBindings = new LinkedList<PersistenceBinding>();
  
  public boolean isDedicatedTablePreferred()
  {
    return dedicatedTablePreferred;
  }
  
  public void setDedicatedTablePreferred(boolean dedicatedTablePreferred)
  {
    this.dedicatedTablePreferred = dedicatedTablePreferred;
  }
  
  /**
   * With a dedicated table, whether each context gets its own rather than one for the event of all
   * contexts.
   */
  public boolean isPerContextTablePreferred()
  {
    return perContextTablePreferred;
  }
  
  public void setPerContextTablePreferred(boolean perContextTablePreferred)
  {
    this.perContextTablePreferred = perContextTablePreferred;
  }
  
  public boolean isPersistContext()
  {
    return persistContext;
  }
  
  public void setPersistContext(boolean persistContext)
  {
    this.persistContext = persistContext;
  }
  
  public boolean isPersistName()
  {
    return persistName;
  }
  
  public void setPersistName(boolean persistName)
  {
    this.persistName = persistName;
  }
  
  public boolean isPersistCreationtime()
  {
    return persistCreationtime;
  }
  
  public void setPersistCreationtime(boolean persistCreationtime)
  {
    this.persistCreationtime = persistCreationtime;
  }
  
  public boolean isPersistExpirationtime()
  {
    return persistExpirationtime;
  }
  
  public void setPersistExpirationtime(boolean persistExpirationtime)
  {
    this.persistExpirationtime = persistExpirationtime;
  }
  
  public boolean isPersistLevel()
  {
    return persistLevel;
  }
  
  public void setPersistLevel(boolean persistLevel)
  {
    this.persistLevel = persistLevel;
  }
  
  public boolean isPersistPermissions()
  {
    return persistPermissions;
  }
  
  public void setPersistPermissions(boolean persistPermissions)
  {
    this.persistPermissions = persistPermissions;
  }
  
  public boolean isPersistCount()
  {
    return persistCount;
  }
  
  public void setPersistCount(boolean persistCount)
  {
    this.persistCount = persistCount;
  }
  
  public boolean isPersistAcknowledgements()
  {
    return persistAcknowledgements;
  }
  
  public void setPersistAcknowledgements(boolean persistAcknowledgements)
  {
    this.persistAcknowledgements = persistAcknowledgements;
  }
  
  public boolean isPersistEnrichments()
  {
    return persistEnrichments;
  }
  
  public void setPersistEnrichments(boolean persistEnrichments)
  {
    this.persistEnrichments = persistEnrichments;
  }
  
  public boolean isPersistFormat()
  {
    return persistFormat;
  }
  
  public void setPersistFormat(boolean persistFormat)
  {
    this.persistFormat = persistFormat;
  }
  
  public boolean isPersistData()
  {
    return persistData;
  }
  
  public void setPersistData(boolean persistData)
  {
    this.persistData = persistData;
  }
  
  public List<PersistenceBinding> getPersistenceBindings()
  {
    // Returns the live list, so changes through it change these options.
    return persistenceBindings;
  }
  
  public void setPersistenceBindings(List<PersistenceBinding> persistenceBindings)
  {
    // Stores the given list itself; a null here makes addPersistenceBinding and clone throw
    // NullPointerException.
    this.persistenceBindings = persistenceBindings;
  }
  
  public void addPersistenceBinding(PersistenceBinding binding)
  {
    persistenceBindings.add(binding);
  }
  
  @Override
  public PersistenceOptions clone()
  {
    try
    {
      // super.clone copies every boolean field by value.
      PersistenceOptions clone = (PersistenceOptions) super.clone();
      // The list is copied, so adding or removing bindings on the clone leaves the original alone;
      // the PersistenceBinding objects themselves are shared.
      clone.persistenceBindings = new LinkedList<PersistenceBinding>(persistenceBindings);
      return clone;
    }
    catch (CloneNotSupportedException ex)
    {
      // Unreachable while the class implements Cloneable; wrapping it lets clone declare no
      // checked exception.
      throw new IllegalStateException(ex);
    }
  }
}
