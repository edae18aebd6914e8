/*
 * Decides when a failover node takes over and when it yields back. connect() first locates the
 * role-1 node, then keeps ticking its own heartbeat every UPDATE_PERIOD while comparing the
 * master's counter between polls. It returns true once no change has been seen for the configured
 * failure detection time. run() then keeps ticking and polling, restarting the server as soon as
 * the master's counter moves again. Interrupting the thread ends either loop.
 */
package com.renretec.linkserver.cluster;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.data.ClusterNodeStatus;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.dao.DaoException;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Controls behavior of cluster failover node.
 * While connecting, it monitors the master node's heart beat and waits until the master node's activity
 * stops for cluster failure detection time, after which the failover server is started.
 * While running, it restarts the server when the master node's heart beat is detected again.
 */
public class ClusterFailoverController extends ClusterController {

  public ClusterFailoverController() {
    super("ClusterFailover", false);
    getStatus().setRole(2);
  }
  
  @Override
  public boolean connect() throws AggreGateException {
    Logger.getLogger("ag.cluster").info("Initializing cluster failover mode");

    // Checking if service mode is set
    if (!LinkServer.getRuntimeConfig().isServiceMode()) {
      throw new AggreGateException(Lsres.get().getString("clusterNotServiceMode"));
    }
    
    String masterNodeId = findMasterNodeId();
    if (masterNodeId == null) {
      throw new AggreGateException(Lsres.get().getString("clusterNoMasterNode"));
    }
    
    // The clock starts at entry, so even an already silent master is waited on for the full
    // detection time; with a 10000 ms detection time and the 2000 ms period that is about five
    // polls.
    Date lastBeatTime = new Date();
    ClusterNodeStatus oldMasterStatus = null;
    
    do {
      tickHeartBeat();
      
      try {
        sleep(UPDATE_PERIOD);
      } catch (InterruptedException ex) {
        // Catching the exception clears the interrupt flag; setting it again lets the loop
        // condition see it and exit.
        interrupt();
      }
      
      if (masterNodeId == null) {
        Logger.getLogger("ag.cluster").error("Cluster master node not detected");
      } else {
        ClusterNodeStatus masterStatus = getStatus(readStatuses(), masterNodeId);
        if (masterStatus == null) {
          Logger.getLogger("ag.cluster").warn("Status of master node '" + masterNodeId + "' not detected");
          masterNodeId = findMasterNodeId();
        } else {
          // The first reading only seeds oldMasterStatus; the wait is restarted only when two
          // consecutive readings differ, for example counter 41 then 42.
          if (oldMasterStatus != null && oldMasterStatus.getCounter() != masterStatus.getCounter()) {
            lastBeatTime = new Date();
            LinkServer.setStartupStatus(Lsres.get().getString("clusterMonitoring"));
          } 
          
          oldMasterStatus = masterStatus;
        }
      }
    } while ((System.currentTimeMillis() - lastBeatTime.getTime() < (LinkServer.getConfig()).getClusterFailureDetectionTime()) && !isInterrupted());
    
    // Set before the interrupt check, so the flag is true on both outcomes; it reaches storage
    // with the next heartbeat tick.
    getStatus().setActive(true);
    
    if (isInterrupted()) {
      return false;
    } else {
      Logger.getLogger("ag.cluster").info("Cluster master blackout - starting failover server");
      return true;
    }
  }
  
  /**
   * Returns the ID of the last role-1 status read, or null when there is none; several role-1
   * nodes are logged but do not stop the scan.
   */
  private String findMasterNodeId() throws DaoException {
    List<ClusterNodeStatus> statuses = readStatuses();
    String masterNodeId = null;
    for (ClusterNodeStatus cur : statuses) {
      if (cur.getRole() == 1) {
        if (masterNodeId != null) {
          Logger.getLogger("ag.cluster").error("More than one master node detected in the cluster (" + masterNodeId + " and " + cur.getId() + ")");
        }
        
        masterNodeId = cur.getId();
      }
    }
    
    return masterNodeId;
  }
  
  @Override
  public void run() {
    ClusterNodeStatus oldMasterStatus = null;
    String masterNodeId = null;
    
    do {
      // Searching for master node status
      if (masterNodeId == null) {
        try {
          masterNodeId = findMasterNodeId();
        } catch (Exception ex) {
          Logger.getLogger("ag.cluster").error("Error detecting cluster master node ID", ex);
        }
      }
      
      try {
        tickHeartBeat();
      } catch (Exception ex) {
        Logger.getLogger("ag.cluster").error("Error updating cluster failover node status", ex);
      }
      
      try {
        List<ClusterNodeStatus> statuses = readStatuses();
        ClusterNodeStatus masterStatus = getStatus(statuses, masterNodeId);
        if (masterStatus == null) {
          Logger.getLogger("ag.cluster").warn("Status of master node '" + masterNodeId + "' not detected");
        } else {
          if (oldMasterStatus != null && oldMasterStatus.getCounter() != masterStatus.getCounter()) {
            Logger.getLogger("ag.cluster").info("Master node heart beat detected - restarting failover node");
            // Any change between two successive readings counts as the master being back, so a
            // single resumed tick triggers the restart.
            LinkServer.restart();
          }
          
          oldMasterStatus = masterStatus;
          
          // Only stored when the master status was found, so getStatuses() keeps the previous list
          // otherwise.
          setStatuses(statuses);
        }
      } catch (Exception ex) {
        Logger.getLogger("ag.cluster").error("Error detecting and processing master node status", ex);
      }
      
      try {
        sleep(UPDATE_PERIOD);
      } catch (InterruptedException ex) {
        interrupt();
      }
    } while (!isInterrupted());
  }
  
}
