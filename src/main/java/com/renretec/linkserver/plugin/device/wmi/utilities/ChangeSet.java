package com.renretec.linkserver.plugin.device.wmi.utilities;

import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;

import java.util.LinkedList;
import java.util.List;

import org.jinterop.dcom.common.JIException;

/**
 * Stores a list of changes.
 */
public class ChangeSet
{
  /**
   * Order of insertion is the order in which apply runs the changes.
   */
  private List<Change> changes = new LinkedList<Change>();
  
  /**
   * Applies contained changes using supplied {@link WmiProxy} instance.
   * 
   * @param aWmiProxy wmi proxy 
   * @throws DeviceException 
   * @throws WmiException 
   * @throws JIException 
   */
  public void apply(WmiProxy aWmiProxy) throws DeviceException, WmiException, JIException
  {
    // Stops at the first failing change; earlier changes stay applied.
    for (Change each : changes)
      each.apply(aWmiProxy);
  }
  
  /**
   * Adds a new change entry.
   * 
   * @param aChange
   */
  public void addChange(Change aChange)
  {
    changes.add(aChange);
  }
  
  /**
   * Replaces the list of contained changes with changes supplied as an argument.
   * 
   *
   * @param changesList
   */
  public void setChanges(List<Change> changesList)
  {
    // Stores the given list itself, so later edits to either side are shared.
    this.changes = changesList;
  }
  
  /**
   * Getter.
   * 
   * @return changes
   */
  public List<Change> getChanges()
  {
    return this.changes;
  }
  
  /**
   * Resets the list of changes.
   */
  public void reset()
  {
    // Clears the current list in place, which also empties any list passed to setChanges.
    this.changes.clear();
  }
}
