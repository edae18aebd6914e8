/*
 * Master side of the cluster. connect() holds off startup while any other active node is still
 * heartbeating, then resets the stored heartbeats so this master can take over. Its run loop keeps
 * beating, stamps each node with the time its counter last moved, and raises a warning event when
 * no failover node has beaten within the failure-detection time.
 */
package com.renretec.linkserver.cluster;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.dao.ClusterNodeStatus;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.DaoFactory;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.event.EventHelper;

import java.util.Date;
import java.util.List;

public class ClusterMasterController extends ClusterController {
  private DaoFactory factory;
  
  public ClusterMasterController(DaoFactory factory) {
    super(factory, "ClusterMaster", true);
    
    this.factory = factory;
    
    // Role 1 is what failover nodes search for when looking up the master.
    getStatus().setRole(1);
  }
  
  @Override
  public boolean connect() throws AggreGateException {
    Log.CLUSTER.info("Initializing cluster master mode");
    
    // Baseline read; each round compares the new read with the one before it.
    List<ClusterNodeStatus> previous = readStatuses();
    
    boolean foundForeignHeartbeat;
    do {
      tickHeartBeat();
      
      try {
        sleep(1500L);
      } catch (InterruptedException ex) {
        interrupt();
      } 
      
      List<ClusterNodeStatus> current = readStatuses();
      
      foundForeignHeartbeat = false;
      
      for (ClusterNodeStatus cur : current) {
        ClusterNodeStatus old = getStatus(previous, cur.getId());
        // A node counts as a foreign heartbeat if it is active, is not this node, and is either
        // new since the last read or shows a changed counter. For example, another node going from
        // counter 5 to 6 over one 1.5-second round keeps this loop waiting.
        if (!cur.isActive() || cur.getId().equals(getStatus().getId()) || (old != null && old.getCounter() == cur.getCounter()))
          continue; 
        foundForeignHeartbeat = true;
      } 
      previous = current;
    } while (foundForeignHeartbeat && !isInterrupted());
    
    getStatus().setActive(true);
    // An interrupted wait returns false after marking the node active, without resetting
    // heartbeats.
    if (isInterrupted()) {
      return false;
    }
    
    // Heartbeats are reset only after a full round in which no other active node beat.
    this.factory.getClusterDao().resetHeartbeat();
    
    return true;
  }
  
  @Override
  public void run() {
    boolean noFailovers = false;
    do {
      // Beating and reading pause while the server restarts or stops, but the failover check below
      // still runs unless the server is starting.
      if (!Server.isRestarting() && !Server.isStopping()) {
        try {
          tickHeartBeat();
        } catch (Exception ex) {
          Log.CLUSTER.error("Error updating cluster master node status", ex);
        } 
        
        try {
          List<ClusterNodeStatus> statuses = readStatuses();
          
          for (ClusterNodeStatus cur : statuses) {
            // Compares with the previously stored list: a moved counter stamps the current time,
            // an unchanged one keeps the old stamp, and a node not seen before keeps the time as
            // read.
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
          Log.CLUSTER.warn("Error reading cluster node statuses", ex);
        } 
      } 

      if (!Server.isStarting())
        noFailovers = detectInactiveFailovers(noFailovers); 
      try {
        sleep(1000L);
      } catch (InterruptedException ex) {
        interrupt();
      } 
    } while (!isInterrupted());
    
    Log.CLUSTER.debug("Stopping failover master controller");
  }
  
  private boolean detectInactiveFailovers(boolean noFailovers) {
    try {
      int activeFailovers = 0;
      
      for (ClusterNodeStatus cur : getStatuses()) {
        // Counts other role-2 nodes whose counter last moved within the detection time; with a
        // 30000 ms setting, a failover last stamped 31 s ago is not counted, nor is one with no
        // stamp.
        if (!cur.getId().equals(getStatus().getId()) && cur.getRole() == 2 && cur.getLastHeartBeatTime() != null && System.currentTimeMillis() - cur.getLastHeartBeatTime().getTime() < Server.getConfig().getClusterFailureDetectionTime())
          activeFailovers++; 
      } 
      if (activeFailovers == 0) {
        if (!noFailovers)
          EventHelper.fireInfoEvent("administration", EventLevel.WARNING, Lsres.get().getString("clusterNoFailovers")); 
        noFailovers = true;
      } else {
        
        noFailovers = false;
      } 
    } catch (Exception ex) {
      // On error the flag passed in is returned unchanged.
      Log.CLUSTER.warn("Error analyzing inactive failover nodes", ex);
    } 
    return noFailovers;
  }
}
