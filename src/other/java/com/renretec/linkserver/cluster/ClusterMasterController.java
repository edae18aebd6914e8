/*
 * Brings a master node into the cluster and then supervises failover nodes. connect() waits, in
 * 3000 ms polls, until no other active node's counter is still moving, then resets the stored
 * heartbeats and returns true. run() ticks this node's counter every UPDATE_PERIOD and keeps a
 * per-node last heartbeat time by comparing each read with the previously stored list. It raises
 * one administrator event when no failover node has beaten within the failure detection time.
 */
package com.renretec.linkserver.cluster;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.data.ClusterNodeStatus;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.dao.DaoException;
import com.renretec.linkserver.event.EventHelper;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Controls behavior of cluster master node. 
 * While connecting, it monitors statuses of other active nodes until their heart beat stops,
 * then resets the cluster heart beat.
 * While running, it checks whether failover nodes are active and notifies the administrator
 * if none are found.
 */
public class ClusterMasterController extends ClusterController {
  
  public ClusterMasterController() {
    super("ClusterMaster", true);
    getStatus().setRole(1);
  }
  
  @Override
  public boolean connect() throws AggreGateException {
    Logger.getLogger("ag.cluster").info("Initializing cluster master mode");
    
    List<ClusterNodeStatus> previous = readStatuses();
    boolean foundForeignHeartbeat;
    do {
      tickHeartBeat();
      
      try {
        sleep(3000L);
      } catch (InterruptedException ex) {
        interrupt();
      }
      
      List<ClusterNodeStatus> current = readStatuses();
      
      foundForeignHeartbeat = false;
      for (ClusterNodeStatus cur : current) {
        ClusterNodeStatus old = getStatus(previous, cur.getId());
        // A node counts as still beating if it is active, is not this node, and either was absent
        // from the previous read or its counter changed, for example 5 then 6; an unchanged 6 then
        // 6 ends the wait.
        if (cur.isActive() && !cur.getId().equals(getStatus().getId()) && !(old != null && old.getCounter() == cur.getCounter())) {
          foundForeignHeartbeat = true;
        }
      }
      
      previous = current;
    } while (foundForeignHeartbeat && !isInterrupted());
    
    getStatus().setActive(true);
    
    if (isInterrupted()) {
      return false;
    } else {
      // All nodes are inactive - resetting cluster
      LinkServer.getDaoFactory().getClusterDao().resetHeartbeat();
      
      return true;
    }
  }

  @Override
  public void run() {
    boolean noFailovers = false;
    
    do {
      // Heartbeat and status reads pause while the server restarts or stops; the failover check
      // below still runs.
      if (!LinkServer.isRestarting() && !LinkServer.isStopping()) {
        try {
          tickHeartBeat();
        } catch (Exception ex) {
          Logger.getLogger("ag.cluster").error("Error updating cluster master node status", ex);
        }
        
        try {
          List<ClusterNodeStatus> statuses = readStatuses();
          for (ClusterNodeStatus cur : statuses) {
            // Looks up the list stored on the previous pass, so times carry forward; a node not in
            // that list keeps whatever time the fresh read gave it.
            ClusterNodeStatus old = getStatus(cur.getId());
            
            if (old != null) {
              if (cur.getCounter() != old.getCounter()) {
                cur.setLastHeartBeatTime(new Date());
              } else {
                cur.setLastHeartBeatTime(old.getLastHeartBeatTime());
              }
            }
          }
          
          setStatuses(statuses);
          
        } catch (DaoException ex) {
          Logger.getLogger("ag.cluster").warn("Error reading cluster node statuses", ex);
        }  
      }
      
      if (!LinkServer.isStarting()) {
        // Checking for active failover nodes and notifying administrator if nothing is found
        noFailovers = detectInactiveFailovers(noFailovers);
      }
      
      try {
        sleep(UPDATE_PERIOD);
      } catch (InterruptedException ex) {
        interrupt();
      }
    } while (!isInterrupted());
  }
  
  private boolean detectInactiveFailovers(boolean noFailovers) {
    try {
      int activeFailovers = 0;
      for (ClusterNodeStatus cur : getStatuses()) {
        // Only role-2 nodes other than this one with a recorded heartbeat time younger than the
        // failure detection time are counted.
        if (!cur.getId().equals(getStatus().getId()) && cur.getRole() == 2 && 
            cur.getLastHeartBeatTime() != null && System.currentTimeMillis() - cur.getLastHeartBeatTime().getTime() < (LinkServer.getConfig()).getClusterFailureDetectionTime()) {
          activeFailovers++;
        }
      }
      
      if (activeFailovers == 0) {
        // The event fires only on the change into the no-failover state; noFailovers then
        // suppresses repeats until some failover is counted again.
        if (!noFailovers) {
          EventHelper.fireInfoEvent("administration", 3, Lsres.get().getString("clusterNoFailovers"));
        }
        noFailovers = true;
      } else {
        noFailovers = false;
      }
    } catch (Exception ex) {
      Logger.getLogger("ag.cluster").warn("Error analyzing inactive failover nodes", ex);
    }
    return noFailovers;
  }
}
