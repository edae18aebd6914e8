/*
 * Builds the packet processing chain from the plugin's configuration variables and hands each
 * non-empty packet to its head. The head is held in a static volatile field shared by all
 * instances. Constructing any processor therefore replaces the chain that every packet goes to
 * from then on, whichever instance receives it.
 */
package com.renretec.linkserver.plugin.context.netflow.processors;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.netflow.NetFlowConfigurations;
import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;
import com.renretec.linkserver.plugin.context.netflow.NetFlowHelper;
import com.renretec.linkserver.plugin.context.netflow.interfaces.NetFlowPacketProcessor;
import com.renretec.linkserver.plugin.context.netflow.protocol.FlowPacket;

/**
 * Receives the parsed packets and feeds them to the processor chain, built from the plugin
 * configuration: the memory cache first, then one averaging level for each database storage table.
 * Storage record i (from 1) sets how long flows stay in table ag_netflow_i and how much of the
 * smallest traffic is dropped when they move on to the next table; the last table keeps what it
 * gets.
 */
public class NetFlowProcessor implements NetFlowPacketProcessor
{
  private static volatile CacheProcessor firstProcessor;
  
  private final ServerContext workingContext;
  
  public NetFlowProcessor(ServerContext workingContext) throws ContextException
  {
    this.workingContext = workingContext;
    // If building fails, the ContextException leaves the constructor before this assignment, so
    // the previous chain, if there is one, stays in use.
    firstProcessor = buildChain();
  }
  
  /**
   * The head of the processor chain, or null before a processor was made.
   */
  public static BaseProcessor getFirstProcessor()
  {
    return firstProcessor;
  }
  
  public ServerContext getWorkingContext()
  {
    return workingContext;
  }
  
  private static CacheProcessor buildChain() throws ContextException
  {
    DataTable storage = NetFlowConfigurations.getConfigContext().getVariable(NetFlowConfigurations.V_DATABASE_STORAGE_CONFIG, Server.getCallerController());
    
    // Built from the last table backwards, since each level is given its next one
    AveragingProcessor next = new AveragingProcessor(NetFlowHelper.makeTableNameWithPrefixAG(storage.getRecordCount() + 1), null, null, null);
    // With two storage records, the chain is the cache, then table 1 (record 0), then table 2
    // (record 1), then table 3. Table 3 is the end level made above, with no period, no discard
    // share and no next processor.
    for (int i = storage.getRecordCount() - 1; i >= 0; i--)
    {
      DataRecord rec = storage.getRecord(i);
      next = new AveragingProcessor(NetFlowHelper.makeTableNameWithPrefixAG(i + 1), rec.getLong(NetFlowConfigurations.VF_DATABASE_STORAGE_CONFIG_PERIOD),
          rec.getFloat(NetFlowConfigurations.VF_DATABASE_STORAGE_CONFIG_DISCARDED_TRAFFIC_VOLUME), next);
    }
    
    // Only the first record of the memory cache variable is read.
    DataRecord cache = NetFlowConfigurations.getConfigContext().getVariable(NetFlowConfigurations.V_MEMORY_CACHE_CONFIG, Server.getCallerController()).rec();
    
    return new CacheProcessor(cache.getLong(NetFlowConfigurations.VF_MEMORY_CACHE_CONFIG_PERIOD), cache.getLong(NetFlowConfigurations.VF_MEMORY_CACHE_CONFIG_MAX_SIZE),
        cache.getFloat(NetFlowConfigurations.VF_MEMORY_CACHE_CONFIG_DISCARDED_TRAFFIC_VOLUME), next);
  }
  
  @Override
  public void process(FlowPacket flowPacket)
  {
    // Null and empty packets are dropped before the chain is looked at.
    if (flowPacket == null || flowPacket.isEmpty())
    {
      return;
    }
    
    // The head is read into a local once, so a chain replaced by another constructor during this
    // call cannot change between the null check and the add.
    CacheProcessor processor = firstProcessor;
    if (processor == null)
    {
      NetFlowContextPlugin.LOGGER.debug("No flow processor chain, packet dropped");
      return;
    }
    processor.add(flowPacket);
  }
}
