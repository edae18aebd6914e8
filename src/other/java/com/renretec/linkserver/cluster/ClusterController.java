package com.renretec.linkserver.cluster;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.data.ClusterNodeStatus;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.dao.DaoException;
import com.renretec.linkserver.security.LicenseManager;

import java.util.LinkedList;
import java.util.List;

/**
 * Provides basic functionality for cluster controllers
 */
public abstract class ClusterController extends Thread  {
  
  /**
   * Pause between heart beat ticks and status reads, in milliseconds; the master's connect loop
   * uses its own fixed 3000 ms instead.
   */
  public static final int UPDATE_PERIOD = 2000;
  
  private final ClusterNodeStatus status;
  
  private List<ClusterNodeStatus> statuses = new LinkedList<>();
  
  public ClusterController(String name, boolean master) {
    super(name);
    // Daemon thread, so a running controller loop never keeps the JVM alive on shutdown.
    this.setDaemon(true);
    
    status = new ClusterNodeStatus();
    // Node id is the role prefix plus the license key, so a master and a failover sharing a key
    // still get distinct ids.
    this.status.setId((master ? "Master" : "Failover") + "-" + LicenseManager.getKey());
  }

  /**
   * Connect to database cluster
   */
  public abstract boolean connect() throws AggreGateException;
  
  /**
   * Read statuses of cluster nodes
   */
  protected List<ClusterNodeStatus> readStatuses() throws DaoException {
    return LinkServer.getDaoFactory().getClusterDao().getNodeStatuses();
  }
  
  /**
   * Increase counter of this node's status and store it
   */
  protected void tickHeartBeat() throws DaoException {
    // Other nodes treat any change of this counter as a sign of life; its value has no meaning
    // beyond changing.
    status.setCounter(status.getCounter() + 1);
    LinkServer.getDaoFactory().getClusterDao().updateNoteStatus(status);
  }
  
  protected ClusterNodeStatus getStatus() {
    return status;
  }
  
  protected void setStatuses(List<ClusterNodeStatus> statuses) {
    this.statuses = statuses;
  }
  
  public List<ClusterNodeStatus> getStatuses() {
    return statuses;
  }
  
  /**
   * Get status from currently read statuses basing on node id
   */
  public ClusterNodeStatus getStatus(String nodeId) {
    return getStatus(this.statuses, nodeId);
  }
  
  /**
   * Get status from status list basing on node id
   */
  protected ClusterNodeStatus getStatus(List<ClusterNodeStatus> statuses, String nodeId) {
    // Returns the first match; null if the list is empty or holds no such id.
    for (ClusterNodeStatus cur : statuses) {
      if (nodeId.equals(cur.getId())) {
        return cur;
      }
    }
    
    return null;
  }
  
}
