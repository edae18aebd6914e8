/*
 * Carries one cluster node's status and converts it to and from a table of FORMAT. The record
 * constructor reads each field by name, but toDataTable passes values by position, so its argument
 * order must match the order of the addField calls in the static block.
 */
package com.renretec.aggregate.common.dao;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.Date;

/**
 * The state one node of a server cluster publishes: its id and role (1 master, 2 failover), a
 * heartbeat counter and time, and whether it is active or synchronizing.
 */
public class ClusterNodeStatus
{
  public static final int ROLE_MASTER = 1;
  public static final int ROLE_FAILOVER = 2;
  
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    FORMAT.addField("<id><S>");
    FORMAT.addField("<role><I>");
    FORMAT.addField("<counter><L>");
    FORMAT.addField("<lastHeartBeatTime><D><F=N>");
    FORMAT.addField("<active><B>");
    FORMAT.addField("<synchronizing><B>");
  }
  
  private String id;
  private int role;
  private long counter;
  private Date lastHeartBeatTime;
  private boolean active;
  private boolean synchronizing;
  
  /**
   * Leaves role and counter at zero, which matches neither role constant, and both flags false
   * until the setters are called.
   */
  public ClusterNodeStatus()
  {
  }
  
  /**
   * Fields are read by the names used in FORMAT, so rec must carry that format or one with the
   * same field names.
   */
  public ClusterNodeStatus(DataRecord rec)
  {
    id = rec.getString("id");
    role = rec.getInt("role");
    counter = rec.getLong("counter");
    lastHeartBeatTime = rec.getDate("lastHeartBeatTime");
    active = rec.getBoolean("active");
    synchronizing = rec.getBoolean("synchronizing");
  }
  
  public DataTable toDataTable()
  {
    return new SimpleDataTable(FORMAT, id, role, counter, lastHeartBeatTime, active, synchronizing);
  }
  
  public String getId()
  {
    return id;
  }
  
  public void setId(String id)
  {
    this.id = id;
  }
  
  public int getRole()
  {
    return role;
  }
  
  public void setRole(int role)
  {
    this.role = role;
  }
  
  public long getCounter()
  {
    return counter;
  }
  
  public void setCounter(long counter)
  {
    this.counter = counter;
  }
  
  public Date getLastHeartBeatTime()
  {
    return lastHeartBeatTime;
  }
  
  public void setLastHeartBeatTime(Date lastHeartBeatTime)
  {
    this.lastHeartBeatTime = lastHeartBeatTime;
  }
  
  public boolean isActive()
  {
    return active;
  }
  
  public void setActive(boolean active)
  {
    this.active = active;
  }
  
  public boolean isSynchronizing()
  {
    return synchronizing;
  }
  
  public void setSynchronizing(boolean synchronizing)
  {
    this.synchronizing = synchronizing;
  }
  
  @Override
  public String toString()
  {
    // Example: id node1, role 1, counter 42 and active give "node1 (role 1, counter 42, active)";
    // the heartbeat time and the synchronizing flag are left out.
    return id + " (role " + role + ", counter " + counter + ", " + (active ? "active" : "inactive") + ")";
  }
}
