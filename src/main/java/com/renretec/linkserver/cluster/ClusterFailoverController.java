/*
 * Failover side of the cluster. connect() blocks startup while a master keeps heartbeating and
 * returns once its counter has stayed unchanged for the configured failure-detection time, or at
 * once if no master is found. After the failover server has started, run() keeps watching, and the
 * first time it sees the master's counter move again it calls the restarter and ends the thread. A
 * master is any stored status with role 1.
 */
package com.renretec.linkserver.cluster;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.dao.ClusterNodeStatus;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.DaoFactory;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;

import java.util.Date;
import java.util.List;

public class ClusterFailoverController extends ClusterController{
  private final Runnable serverRestarter;
  
  public ClusterFailoverController(DaoFactory factory, Runnable serverRestarter) {
    super(factory, "ClusterFailover", false);
    this.serverRestarter = serverRestarter;
    
    // Role 2 marks this node as a failover; the master's failover check counts role-2 nodes.
    getStatus().setRole(2);
  }
  
  @Override
  public boolean connect() throws AggreGateException {
    Log.CLUSTER.info("Initializing cluster failover mode");
    
    // Outside service mode the failover refuses to connect, unless the server runs under test.
    if (!Server.getRuntimeConfig().isServiceMode() && !Server.isTesting())
      throw new AggreGateException(Lsres.get().getString("clusterNotServiceMode")); 
    // Allows up to 50 seconds for a master to appear before concluding there is none and starting
    // straight away.
    String masterNodeId = findMasterNodeId(50000L);
    if (masterNodeId == null) {
      Log.CLUSTER.info("Cluster master node not detected - starting failover server");
      
      return true;
    } 
    
    Date lastBeatTime = new Date();
    ClusterNodeStatus oldMasterStatus = null;
    // Example: with a detection time of 10000 ms and the master stuck at counter 7, lastBeatTime
    // stays put and the loop ends after about ten one-second rounds; any counter change resets the
    // clock. The first round only records a baseline, since oldMasterStatus is still null.
    do {
      tickHeartBeat();
      
      try {
        sleep(1000L);
      } catch (InterruptedException ex) {
        // Restoring the flag lets the loop condition see the interrupt and exit.
        interrupt();
      } 
      
      if (masterNodeId == null) {
        Log.CLUSTER.error("Cluster master node not detected");
        
        // In a do-while, continue jumps to the condition, so the blackout clock keeps running
        // while no master is known.
        continue;
      } 
      ClusterNodeStatus masterStatus = getStatus(readStatuses(), masterNodeId);
      if (masterStatus == null) {
        Log.CLUSTER.warn("Status of master node '" + masterNodeId + "' not detected");
        
        // The master's status has vanished, so a shorter 3-second search is made for any role-1
        // node.
        masterNodeId = findMasterNodeId(3000L);
        
        continue;
      } 
      if (oldMasterStatus != null && oldMasterStatus.getCounter() != masterStatus.getCounter()) {
        lastBeatTime = new Date();
        Server.setStartupStatus(Lsres.get().getString("clusterMonitoring"));
      } 
      
      oldMasterStatus = masterStatus;
    } while (System.currentTimeMillis() - lastBeatTime.getTime() < Server.getConfig().getClusterFailureDetectionTime() && !isInterrupted());
    
    // The node is marked active in both cases; the false return marks the interrupted case.
    getStatus().setActive(true);
    if (isInterrupted()) {
      return false;
    }
    
    Log.CLUSTER.info("Cluster master blackout - starting failover server");

    return true;
  }

  /**
   * Polls the statuses every 100 ms until a master id shows up or timeout ms pass; an interrupt
   * restores the flag and gives null, the same as a timeout.
   */
  private String findMasterNodeId(long timeout) throws DaoException {
    long startTime = System.currentTimeMillis();
    for (String id = null; System.currentTimeMillis() - startTime < timeout; ) {
      id = lookupMasterNodeId();
      if (id != null) {
        return id;
      }
      
      try {
        sleep(100L);
      } catch (InterruptedException ex) {
        interrupt();
        return null;
      } 
    } 
    
    return null;
  }
  
  private String lookupMasterNodeId() throws DaoException {
    List<ClusterNodeStatus> statuses = readStatuses();
    String masterNodeId = null;
    for (ClusterNodeStatus cur : statuses) {
      if (cur.getRole() == 1) {
        // With several role-1 nodes the error is logged and the last one in the list wins.
        if (masterNodeId != null)
          Log.CLUSTER.error("More than one master node detected in the cluster (" + masterNodeId + " and " + cur.getId() + ")"); 
        masterNodeId = cur.getId();
      } 
    } 
    
    return masterNodeId;
  }
  
  @Override
  public void run() {
    // Same counter-change test as connect(), but here a change means the master is back: any move
    // between two reads runs the restarter and the thread returns, so this fires at most once.
    ClusterNodeStatus oldMasterStatus = null;
    String masterNodeId = null;
    
    do {
      if (masterNodeId == null) {
        try {
          masterNodeId = findMasterNodeId(3000L);
        } catch (Exception ex) {
          Log.CLUSTER.error("Error detecting cluster master node ID", ex);
        } 
      }
      
      try {
        tickHeartBeat();
      } catch (Exception ex) {
        Log.CLUSTER.error("Error updating cluster failover node status", ex);
      } 
      
      try {
        List<ClusterNodeStatus> statuses = readStatuses();
        // While masterNodeId is null, Objects.equals only matches a status with a null id, so
        // usually the warning path is taken and the next round searches again for up to 3 seconds.
        ClusterNodeStatus masterStatus = getStatus(statuses, masterNodeId);
        if (masterStatus == null) {
          Log.CLUSTER.warn("Status of master node '" + masterNodeId + "' not detected");
          
          // continue skips the sleep and the status store and goes straight to the interrupt
          // check.
          continue;
        }
        
        if (oldMasterStatus != null && oldMasterStatus.getCounter() != masterStatus.getCounter()) {
          
          Log.CLUSTER.info("Master node heart beat detected - restarting failover node");
          
          this.serverRestarter.run();
          
          return;
        } 
        oldMasterStatus = masterStatus;
        // The stored list is replaced only after a read in which the master was found and its
        // counter had not moved.
        setStatuses(statuses);
      } catch (Exception ex) {
        Log.CLUSTER.error("Error detecting and processing master node status", ex);
      } 
      
      try {
        sleep(1000L);
      } catch (InterruptedException ex) {
        interrupt();
      } 
    } while (!isInterrupted());
  }
}
