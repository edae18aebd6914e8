/*
 * Base for cluster node threads. Each node keeps its own status record, bumps its counter and
 * writes it through the cluster DAO on each heartbeat, and reads every node's status back, so
 * peers can tell a live node by a changing counter. Subclasses implement connect() and a run loop
 * on top of these helpers, storing the latest read list with setStatuses, which getStatus(nodeId)
 * then searches.
 */
package com.renretec.linkserver.cluster;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.dao.ClusterNodeStatus;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.DaoFactory;
import com.renretec.linkserver.security.LicenseManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public abstract class ClusterController extends Thread {
  public static final int UPDATE_PERIOD = 1000;
  
  private final ClusterNodeStatus status = new ClusterNodeStatus();
  
  private List<ClusterNodeStatus> statuses = new LinkedList<>();
  
  private DaoFactory factory;
  
  public ClusterController(DaoFactory factory, String name, boolean master) {
    super(name);
    
    this.factory = factory;
    
    // As a daemon the thread never keeps the JVM alive by itself; this must be set before start().
    setDaemon(true);
    
    // The id is Master- or Failover- joined to the license key, so a master and a failover under
    // the same key still get distinct ids.
    getStatus().setId((master ? "Master" : "Failover") + "-" + LicenseManager.getKey());
    setPriority(10);
  }
  
  public abstract boolean connect() throws AggreGateException;
  
  public String getNodeId() {
    return getStatus().getId();
  }
  
  public List<ClusterNodeStatus> getStatuses() {
    return this.statuses;
  }
  
  public void setSynchronizingDatabase(boolean synchronizing) throws DaoException {
    getStatus().setSynchronizing(synchronizing);
    
    this.factory.getClusterDao().updateNoteStatus(getStatus());
  }
  
  public ClusterNodeStatus getStatus(String nodeId) {
    return getStatus(this.statuses, nodeId);
  }
  
  protected List<ClusterNodeStatus> readStatuses() throws DaoException {
    return this.factory.getClusterDao().getNodeStatuses();
  }
  
  protected void tickHeartBeat() throws DaoException {
    // Peers only look at whether the counter changed between two reads, not at its value.
    getStatus().setCounter(getStatus().getCounter() + 1);
    
    this.factory.getClusterDao().updateNoteStatus(getStatus());
  }
  
  protected ClusterNodeStatus getStatus() {
    return this.status;
  }
  
  protected void setStatuses(List<ClusterNodeStatus> statuses) {
    this.statuses = statuses;
  }
  
  /**
   * Linear scan returning the first match or null; Objects.equals lets a null nodeId match a
   * status whose id is null.
   */
  protected ClusterNodeStatus getStatus(List<ClusterNodeStatus> statusList, String nodeId) {
    for (ClusterNodeStatus cur : statusList) {
      if (Objects.equals(nodeId, cur.getId())) {
        return cur;
      }
    } 
    return null;
  }
}
