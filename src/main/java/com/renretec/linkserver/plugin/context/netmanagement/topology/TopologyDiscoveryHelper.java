/*
 * Registers a topology-discovery function on a network-management context and, when it runs,
 * stores the discovered links on each device. A call first lists all device contexts, computes the
 * link graph from them, and groups the links by the context their source path resolves to. For
 * each group it reads that context's "topology" variable, merges old and new links, and writes the
 * merged set back. Discovery uses the context manager's own caller controller, while reading,
 * writing and feedback use the caller passed to execute.
 */
package com.renretec.linkserver.plugin.context.netmanagement.topology;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Link;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.NetManagementContext;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TopologyDiscoveryHelper {
  
  /**
   * Name under which install registers the function on the target context.
   */
  public static final String F_DISCOVER_TOPOLOGY = "discoverTopology";
  
  public static final String A_DISCOVER_TOPOLOGY = "discoverTopology";

  public static final String JOB_DISCOVER_TOPOLOGY = "discoverTopology";
  /**
   * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
   */
  public static final long TOPOLOGY_DISCOVERY_PERIOD = 5 * 60 * 1000;

  /**
   * The function takes and returns the empty format. The implementation keeps a reference to
   * target and uses its context manager on every call, so target must stay registered with a
   * manager.
   */
  public static void install(final NetManagementContext target) {
    FunctionDefinition fd = new FunctionDefinition(F_DISCOVER_TOPOLOGY, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, Lres.get().getString("topologyDiscovery"));
    fd.setImplementation(new FunctionImplementation() {
      
      @Override
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        
        // Feedback is sent before discovery starts because the link passes can take a long time on
        // large networks.
        caller.sendFeedback(0, Lres.get().getString("topologyDiscoveryStarted"));
        
        List<Context> nodes = NetworkTopologyDiscovery.findAllNodes(target.getContextManager(), target.getContextManager().getCallerController());
        Collection<Link> links = NetworkTopologyDiscovery.findAllLinks(nodes, target.getContextManager().getCallerController());
        
        // Every node gets a group, even with no links, and groups follow the node order, with any
        // extra link sources after them.
        Map<Context, Collection<Link>> groupedLinks = groupBySource(nodes, links, target.getContextManager(), caller);
        
        // The count is the total of discovered links, before merging drops any that existing links
        // override.
        caller.sendFeedback(0, MessageFormat.format(Lres.get().getString("topologyUpdatingDatabase"), links.size()));
        
        for (Map.Entry<Context, Collection<Link>> entry : groupedLinks.entrySet()) {
          VariableDefinition topologyDefinition = entry.getKey().getVariableDefinition("topology", caller);
          
          if (topologyDefinition == null) {
            // A node with no topology variable and no links is skipped without a warning.
            if (entry.getValue().size() > 0) {
              Logger.getLogger("ag.netmanagement").warn("Link source context has no available topology database: " + entry.getKey());
            }
            continue;
          }
          
          // The existing links are read, merged and written back as a whole for each source
          // context. Contexts that no longer produce links still get their stored set rewritten.
          List<Link> existingLinks = DataTableConversion.beansFromTable(entry.getKey().getVariable("topology", caller), Link.class, topologyDefinition.getFormat(), true);
          
          // Merging happens per source, so an existing link only affects discovered links stored
          // under the same context.
          Collection<Link> finalLinks = mergeTopologyInformation(existingLinks, entry.getValue());
          
          DataTable topology = DataTableConversion.beansToTable(finalLinks, topologyDefinition.getFormat(), true);
          
          entry.getKey().setVariable("topology", caller, topology);
        }
        
        // Returns null, not an empty table, even though the output format is EMPTY_FORMAT.
        return null;
      }
    });
    
    target.addFunctionDefinition(fd);
    
  }

  /**
   * Merges discovered links with existing links: existing links with status 0 or 2 are kept, and discovered links
   * whose target is already covered by such a link are dropped.
   */
  private static Collection<Link> mergeTopologyInformation(Collection<Link> existingLinks, Collection<Link> discoveredLinks) {
    Collection<Link> res = new LinkedHashSet<Link>();
    
    for (Link existing : existingLinks) {
      if (existing.getStatus() == 0 || existing.getStatus() == 2) {
        res.add(existing);
      }
    }
    
    for (Link discovered : discoveredLinks) {
      // Example: an existing link to X with status 2 keeps its place and a discovered link to X is
      // dropped; if the existing link had status 1, it is dropped and the discovered link is added
      // instead.
      boolean notOverriden = true;
      for (Link existing : existingLinks) {
        // Only the target is compared, so a discovered link to the same target through a different
        // interface or of a different type is also overridden.
        if (Util.equals(discovered.getTarget(), existing.getTarget())) {
          if (existing.getStatus() == 0 || existing.getStatus() == 2) {
            notOverriden = false;
          }            
        }
      }
      if (notOverriden) {
        res.add(discovered);
      }
    }
    
    return res;
  }
  
  /**
   * Each link source path is looked up through cm with cc, so what the caller controller can see
   * decides which links are grouped.
   */
  public static Map<Context, Collection<Link>> groupBySource(List<Context> nodes, Collection<Link> links, ContextManager cm, CallerController cc) {
    Map<Context, Collection<Link>> res = new LinkedHashMap<Context, Collection<Link>>();
    
    for (Context node : nodes) {
      res.put(node, new LinkedHashSet<Link>());
    }
    
    for (Link link : links) {
      Context source = cm.get(link.getSource(), cc);
      // A link whose source cannot be resolved is logged and left out of every group, so it is
      // never stored.
      if (source == null) {
        Logger.getLogger("ag.netmanagement").warn("Link source context not available: " + link.getSource());
        continue;
      }
      
      // A link source that is not among the nodes still gets its own group.
      if (!res.containsKey(source)) {
        res.put(source, new LinkedHashSet<Link>());
      }
      res.get(source).add(link);
    }
    
    return res;
  }
  
}
