/*
 * Describes one synchronization request: connect only, a full pass (the variable set left null),
 * or a pass over a named set of variables, plus flags for metadata, status and direction. The
 * flags are final and fixed by the constructors. Only the variable set changes later. addVariable
 * and removeVariable build a new LinkedHashSet each time and swap it in, so a set already returned
 * by getVariables is not changed by those calls. isFull depends on the set staying null, so adding
 * any variable turns a full synchronization into a partial one.
 */
package com.renretec.aggregate.common.device.sync;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What one synchronization of a device does: connect only or a pass over its variables (all of
 * them, or the ones named), whether metadata is reread and statuses persisted, and in which
 * direction.
 */
public class SynchronizationParameters
{
  /**
   * 0 lets the timestamps decide, 1 forces device to server, 2 forces server to device.
   */
  public static final int DIRECTION_AUTO = 0;
  public static final int DIRECTION_DEVICE_TO_SERVER = 1;
  public static final int DIRECTION_SERVER_TO_DEVICE = 2;
  
  private final boolean connectOnly;
  private final boolean shouldReadMetadata;
  private final boolean shouldPersistStatus;
  private final boolean shouldUseExtendedStatus;
  /**
   * Null means every variable. It is not final because addVariable and removeVariable replace the
   * whole set rather than change it.
   */
  private Set<String> variables;
  private final int directionOverride;
  
  /**
   * A full synchronization of every variable.
   */
  public SynchronizationParameters()
  {
    // Not connect-only, reads metadata, persists status, no extended status. The direction stays
    // auto and the variable set stays null, so isFull is true.
    this(false, true, true, false);
  }
  
  /**
   * @param connectOnly true to connect the device and stop there
   */
  public SynchronizationParameters(boolean connectOnly)
  {
    // Metadata and status take the inverse of connectOnly. For example, true gives (true, false,
    // false, false): a connect-only request that reads and persists nothing.
    this(connectOnly, !connectOnly, !connectOnly, false);
  }
  
  /**
   * @param shouldUseExtendedStatus true to show the phase of this synchronization in the device
   *          status, as if the device had extended status enabled
   */
  public SynchronizationParameters(boolean connectOnly, boolean shouldReadMetadata, boolean shouldPersistStatus, boolean shouldUseExtendedStatus)
  {
    this.connectOnly = connectOnly;
    this.shouldReadMetadata = shouldReadMetadata;
    this.shouldPersistStatus = shouldPersistStatus;
    this.shouldUseExtendedStatus = shouldUseExtendedStatus;
    // This constructor takes no direction, so only the single-variable constructor can force one.
    this.directionOverride = DIRECTION_AUTO;
  }
  
  /**
   * Synchronizes one variable, reading no metadata.
   */
  public SynchronizationParameters(String variable)
  {
    this(variable, DIRECTION_AUTO);
  }
  
  /**
   * Starts a partial synchronization with metadata, status persistence and extended status all
   * off. The first addVariable makes the set non-null, so isFull is false from the start.
   */
  public SynchronizationParameters(String variable, int directionOverride)
  {
    this.connectOnly = false;
    this.shouldReadMetadata = false;
    this.shouldPersistStatus = false;
    this.shouldUseExtendedStatus = false;
    this.directionOverride = directionOverride;
    // Goes through addVariable so the set is built the same way as later additions. A null name is
    // kept as a null entry, since LinkedHashSet allows one.
    addVariable(variable);
  }
  
  public boolean isConnectOnly()
  {
    return connectOnly;
  }
  
  /**
   * True for a synchronization of every variable of the device.
   */
  public boolean isFull()
  {
    // connectOnly wins over a null set. A set emptied by removeVariable is not null, so it counts
    // as partial with nothing to synchronize.
    return !connectOnly && variables == null;
  }
  
  public boolean isShouldReadMetadata()
  {
    return shouldReadMetadata;
  }
  
  public boolean isShouldPersistStatus()
  {
    return shouldPersistStatus;
  }
  
  public boolean isShouldUseExtendedStatus()
  {
    return shouldUseExtendedStatus;
  }
  
  public int getDirectionOverride()
  {
    return directionOverride;
  }
  
  /**
   * @return the variables to synchronize, or null for all of them
   */
  public Set<String> getVariables()
  {
    return variables;
  }
  
  public synchronized void addVariable(String variable)
  {
    // Copy-on-write keeps a caller iterating the old set unaffected. A duplicate name leaves the
    // order unchanged, because LinkedHashSet keeps first insertion order.
    Set<String> newVariables = variables != null ? new LinkedHashSet<String>(variables) : new LinkedHashSet<String>();
    newVariables.add(variable);
    variables = newVariables;
  }
  
  /**
   * The set is replaced, never changed in place, so a synchronization already iterating it is not
   * disturbed.
   */
  public synchronized void removeVariable(String variable)
  {
    // A full synchronization has no list to remove from, so the call does nothing and the request
    // stays full.
    if (variables == null)
    {
      return;
    }
    Set<String> newVariables = new LinkedHashSet<String>(variables);
    newVariables.remove(variable);
    variables = newVariables;
  }
  
  @Override
  public String toString()
  {
    return "SynchronizationParameters [connectOnly=" + connectOnly + ", full=" + isFull() + ", readMetadata=" + shouldReadMetadata + ", persistStatus=" + shouldPersistStatus
        + ", variables=" + variables + ", direction=" + directionOverride + "]";
  }
}
