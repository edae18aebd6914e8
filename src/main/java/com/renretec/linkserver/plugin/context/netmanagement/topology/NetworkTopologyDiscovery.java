/*
 * Builds a network topology from bridge-MIB and IP-MIB tables read off device contexts: it
 * collects device contexts by path mask, then derives links in four passes. The passes run in a
 * fixed order: switch-to-switch L2 links, L2 links toward devices not reporting themselves as
 * non-forwarding, L3 links from indirect routes, and finally L2-to-endpoint links. A per-device
 * link map, filled by the first three passes, lets later passes skip interfaces already used by
 * earlier links. Endpoint discovery repeatedly consumes MACs from ForwardingTable objects until a
 * round finds nothing new.
 */
package com.renretec.linkserver.plugin.context.netmanagement.topology;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Link;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.util.Pair;
import com.renretec.aggregate.common.util.Util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public class NetworkTopologyDiscovery {

  /**
   * Expands a device context path mask with a wildcard in both positions into the matching
   * contexts, using cc for the lookup.
   */
  public static List<Context> findAllNodes(ContextManager cm, CallerController cc) throws ContextException {
    String mask = ContextUtils.deviceContextPath("*", "*");
    
    return ContextUtils.expandMaskToContexts(mask, cm, cc);
  }
  
  public static Collection<Link> findAllLinks(List<Context> nodes, CallerController cc) throws ContextException {
    // A LinkedHashSet keeps links in the order the passes find them.
    Collection<Link> links = new LinkedHashSet<Link>();
    // Maps each device to the links it originated in the L2 and L3 passes; isAlreadyLinked reads
    // it to avoid reusing an interface.
    Map<Context, Collection<Link>> deviceLinks = new Hashtable<Context, Collection<Link>>();
    // Pre-seeding every device means the get(device) calls below never return null; a Hashtable
    // also rejects a null context as key.
    for (Context device : nodes) {
      deviceLinks.put(device, new LinkedHashSet<Link>());
    }
    
    // Discover L2 links between switches
    for (Context device : nodes) {
      // The switch pass runs for all devices before the toLevel3 pass, so ports already used by
      // switch-to-switch links are recorded and skipped there.
      Collection<Link> l2Links = findLevel2OutgoingLinks(device, nodes, deviceLinks, cc, false);
      links.addAll(l2Links);
      deviceLinks.get(device).addAll(l2Links);
    }

    // Discover L2 links to L3 devices
    for (Context device : nodes) {
      Collection<Link> l2Links = findLevel2OutgoingLinks(device, nodes, deviceLinks, cc, true);
      links.addAll(l2Links);
      deviceLinks.get(device).addAll(l2Links);
    }
    
    // Discover L3 links
    for (Context device : nodes) {
      // Runs after both L2 passes, so a route whose outgoing interface already carries an L2 link
      // is not turned into an L3 link.
      Collection<Link> l3Links = findLevel3OutgoingLinks(device, nodes, deviceLinks, cc);
      links.addAll(l3Links);
      deviceLinks.get(device).addAll(l3Links);
    }

    // Discover L2-to-endpoint links
    Collection<Link> l2EndpointLinks = findLevel2ToEndpointLinks(nodes, cc);
    links.addAll(l2EndpointLinks);
    
    return links; 
  }
    
  /**
   * Works off ARP data (MAC to IPs) and per-device forwarding tables; each round links ports that
   * learned exactly one MAC and, failing that, falls back to the multi-MAC port with the fewest
   * MACs.
   */
  private static Collection<Link> findLevel2ToEndpointLinks(List<Context> nodes, CallerController cc) throws ContextException {
    Collection<Link> res = new LinkedHashSet<Link>();
    
    Map<String, Set<String>> mediaToNet = buildMediaToNetMap(nodes, cc);
    Map<Context, ForwardingTable> forwardingTables = getForwardingTables(nodes, cc);
    
    boolean found;
    // Repeats while a round produces a link; a linked MAC is removed from every table, which can
    // leave other ports with a single MAC for the next round.
    do {
      found = false;

      // Tracks the port with the fewest MACs above one. Example: ports with 3 and 2 MACs give the
      // 2-MAC port; on a tie the strict less-than keeps the first one seen.
      Pair<Context, Pair<Integer, List<String>>> smallest = null;
      for (Map.Entry<Context, ForwardingTable> entry : forwardingTables.entrySet()) {
        for (Map.Entry<Integer, List<String>> fe : entry.getValue().getContent().entrySet()) {
          int aftSize = fe.getValue().size();
          if (aftSize > 1 && (smallest == null || aftSize < smallest.getSecond().getSecond().size())) {
            // The MAC list is copied so that removeMac calls made later in this round do not
            // change the list the hub fallback walks.
            smallest = new Pair<Context, Pair<Integer, List<String>>>(entry.getKey(), new Pair<Integer, List<String>>(aftSize, new LinkedList<String>(fe.getValue())));
          }
          
          // A port that learned exactly one MAC is treated as directly attached to that endpoint.
          if (aftSize == 1) {
            String mac = fe.getValue().get(0);
            if (createEndpointLinkForMac(mac, nodes, res, mediaToNet, forwardingTables, entry.getKey(), fe.getKey(), false, cc)) {
              found = true;
            }
          }
        }
      }
      
      // No single-MAC ports left: treat the port with the fewest MACs as a hub
      if (!found && smallest != null) {
        for (String mac : smallest.getSecond().getSecond()) {
          if (createEndpointLinkForMac(mac, nodes, res, mediaToNet, forwardingTables, smallest.getFirst(), smallest.getSecond().getFirst(), true, cc)) {
            found = true;
          }
        }
      }
      
    } while (found);    
    
    return res;
  }
  
  /**
   * Resolves the MAC to IPs through the ARP map and each IP to a device by address, adding an "l2"
   * link from the bridge port's ifIndex with no target interface. Returns true if at least one
   * link was added. Example: a MAC mapped to two known IPs yields two links.
   */
  private static boolean createEndpointLinkForMac(String mac, List<Context> nodes, Collection<Link> res, Map<String, Set<String>> mediaToNet, Map<Context, ForwardingTable> forwardingTables, Context node, Integer port, boolean hub, CallerController cc) throws ContextException {
    boolean found = false;
    
    Set<String> ips = mediaToNet.get(mac);
    // A MAC absent from every ARP table yields no link and stays in the forwarding tables.
    if (ips == null) {
      return false;
    }
    
    for (String ip : ips) {
      Context target = findNode(nodes, ip);
      if (target == null) {
        Logger.getLogger("ag.netmanagement").debug("Device with IP address '"+ip+"' was not found");
        continue;
      }

      Integer sourceInterface = getInterfaceForPort(node, port, cc);
      Link link = new Link("l2", node.getPath(), target.getPath(), sourceInterface, null, false);
      res.add(link);
      Logger.getLogger("ag.netmanagement").debug("Found new L2-to-endpoint link" + (hub ? " via hub" : "") + ": " + link);

      // Removing the linked MAC everywhere stops other switches' ports from linking to the same
      // endpoint again.
      for (ForwardingTable ft : forwardingTables.values()) {
        ft.removeMac(mac);
      }

      found = true;
    }
    
    return found;
  }
  
  /**
   * For each bridge port of the source, gathers the MACs learned on it; a target owning one of
   * them is reachable through that port. In switch mode a link also needs a target bridge port
   * that learned one of the source's own MACs, which supplies both interface indexes; in toLevel3
   * mode the one-sided match is enough.
   */
  private static Collection<Link> findLevel2OutgoingLinks(Context source, List<Context> targets, Map<Context, Collection<Link>> deviceLinks, CallerController cc, boolean toLevel3) throws ContextException {
    Collection<Link> res = new LinkedHashSet<Link>();
    
    // Without both the FDB and the base port table the source cannot be a bridge, so no L2 links
    // start here.
    if (source.getVariableDefinition("dot1dTpFdbTable", cc) == null || source.getVariableDefinition("dot1dBasePortTable", cc) == null) {
      return res;
    }
    
    Logger.getLogger("ag.netmanagement").debug("Finding L2 outgoing links for " + source);
    
    // Read once, outside the port loop, since it is only needed for the reverse match.
    Set<String> sourceOwnedMacs = getOwnedMacs(source, cc);
    
    DataTable sourcePortTable = source.getVariable("dot1dBasePortTable", cc);
    for (DataRecord sourcePortRec : sourcePortTable) {
      // The port number comes from dot1dBasePort, a bridge port, and is used in the FDB match and
      // mapped to ifIndex by getInterfaceForPort.
      Integer sourcePort = sourcePortRec.getInt("dot1dBasePort");
      if (sourcePort == null) {
        continue;
      }
      Set<String> sourceInterfaceLearnedMacs = getLearnedMacs(source, sourcePort, cc);
      for (Context target : targets) {
        // A target without ifTable has no owned MACs to match.
        if (target.equals(source) || target.getVariableDefinition("ifTable", cc) == null) {
          continue;
        }
        
        Set<String> targetOwnedMacs = getOwnedMacs(target, cc);
        if (CollectionUtils.containsAny(sourceInterfaceLearnedMacs, targetOwnedMacs)) {
          Integer sourceInterface = getInterfaceForPort(source, sourcePort, cc);
          
          if (toLevel3) {
            // If "toLevel3" is set, targets whose "ipForwarding" value is present and not equal to 1 are skipped
            if (target.getVariableDefinition("ipForwarding", cc) != null) {
              DataTable ipf = target.getVariable("ipForwarding", cc);
              // In IP-MIB ipForwarding is 1 for forwarding; an empty table or null value does not
              // cause a skip.
              if (ipf.getRecordCount() > 0 && ipf.rec().getInt("ipForwarding") != null && ipf.rec().getInt("ipForwarding") != 1) {
                // Target device is not forwarding so skip it
                continue;
              }
            }
            
            // With a null interface the check is bypassed and the link is still created.
            if (sourceInterface != null && isAlreadyLinked(source, sourceInterface, deviceLinks)) {
              continue;
            }
            
            Link link = new Link("l2", source.getPath(), target.getPath(), sourceInterface, null, false);
            Logger.getLogger("ag.netmanagement").debug("Found new L2 to L3 link: " + link);
            res.add(link);
            
            // We don't want to do anything else in case of level2ToLevel3 mode 
            continue;
          }
          
          if (target.getVariableDefinition("dot1dBasePortTable", cc) == null) {
            continue;
          }
          
          DataTable targetPortTable = target.getVariable("dot1dBasePortTable", cc);
          // Each target port that learned a source MAC adds its own link, so several ports can
          // yield several links.
          for (DataRecord targetPortRec : targetPortTable) {
            Integer targetPort = targetPortRec.getInt("dot1dBasePort");
            if (targetPort == null) {
              continue;
            }
            Set<String> targetInterfaceLearnedMacs = getLearnedMacs(target, targetPort, cc);
            
            if (CollectionUtils.containsAny(targetInterfaceLearnedMacs, sourceOwnedMacs)) {
              Link link = new Link("l2", source.getPath(), target.getPath(), sourceInterface, getInterfaceForPort(target, targetPort, cc), false);
              Logger.getLogger("ag.netmanagement").debug("Found new L2 link: " + link);
              res.add(link);
            }
          }          
        }
      }
    }
    
    return res;
  }

  /**
   * Turns indirect routes into "l3" links by matching the next hop against each target's
   * ipAddrTable or, lacking that table, its device address.
   */
  private static Collection<Link> findLevel3OutgoingLinks(Context source, List<Context> targets, Map<Context, Collection<Link>> deviceLinks, CallerController cc) throws ContextException {
    Collection<Link> res = new LinkedHashSet<Link>();
    
    if (source.getVariableDefinition("ipRouteTable", cc) == null) {
      return res;
    }
    
    Logger.getLogger("ag.netmanagement").debug("Finding L3 outgoing links for " + source);
    
    DataTable ipRouteTable = source.getVariable("ipRouteTable", cc);
    
    // Without ipRouteIfIndex no route can be tied to a source interface.
    if (!ipRouteTable.getFormat().hasField("ipRouteIfIndex")) {
      return res;
    }
    
    for (DataRecord ipRouteRec : ipRouteTable) {
      Integer type = ipRouteRec.getInt("ipRouteType");
      
      // Only indirect routes (type 4) are considered
      if (type == null || type != 4) {
        continue;
      }
      
      String nextHop = ipRouteRec.getString("ipRouteNextHop");
      
      if (!isValidIp(nextHop)) {
        continue;
      }
      
      Integer sourceInterface = ipRouteRec.getInt("ipRouteIfIndex");
      if (sourceInterface == null) {
        continue;
      }

      // Skips routes leaving through an interface that already carries a link recorded for this
      // source, including L2 links.
      if (isAlreadyLinked(source, sourceInterface, deviceLinks)) {
        continue;
      }
      
      for (Context target : targets) {
        if (target.getVariableDefinition("ipAddrTable", cc) == null) {
          // No address table, so match the next hop against the device address
          if (target instanceof DeviceContext) {
            DeviceContext deviceContext = (DeviceContext)target;
            if (Util.equals(nextHop, deviceContext.getAddress())) {
              // No address table means no target interface is known, so it is left null.
              Link link = new Link("l3", source.getPath(), target.getPath(), sourceInterface, null, true);
              Logger.getLogger("ag.netmanagement").debug("Found new L3 link (method 1): " + link);
              res.add(link); 
            }
          }
          continue;
        }
        
        DataTable ipAddrTable = target.getVariable("ipAddrTable", cc);
        
        for (DataRecord ipAddrRec : ipAddrTable) {
          String address = ipAddrRec.getString("ipAdEntAddr");
          
          if (Util.equals(nextHop, address)) {
            Integer targetInterface = ipAddrRec.getInt("ipAdEntIfIndex");
            
            if (targetInterface == null) {
              continue;
            }
            
            // Checked against the target's own recorded links, so a target interface used by an
            // earlier L2 link is not reused.
            if (isAlreadyLinked(target, targetInterface, deviceLinks)) {
              continue;
            }
            
            Link link = new Link("l3", source.getPath(), target.getPath(), sourceInterface, targetInterface, true);
            Logger.getLogger("ag.netmanagement").debug("Found new L3 link (method 2): " + link);
            res.add(link);
          }
        }        
      }      
    }
    
    return res;
  }

  /**
   * Maps a bridge port number to its ifIndex through dot1dBasePortTable; null when the port is
   * null, the table is absent or no row has that port.
   */
  private static Integer getInterfaceForPort(Context node, Integer sourcePort, CallerController cc) throws ContextException {
    if (sourcePort == null) {
      return null;
    }
    
    if (node.getVariableDefinition("dot1dBasePortTable", cc) == null) {
      return null;
    }
     
    DataTable portTable = node.getVariable("dot1dBasePortTable", cc);
    DataRecord portRec = portTable.select("dot1dBasePort", sourcePort);
    
    return portRec != null ? portRec.getInt("dot1dBasePortIfIndex") : null;
  }
  
  /**
   * Collects valid MACs from learned FDB entries on one port, or on all ports when sourcePort is
   * null. Example: (port 5, status 3, A), (port 5, status 4, B), (port 7, status 3, C) give {A}
   * for port 5.
   */
  private static Set<String> getLearnedMacs(Context node, Integer sourcePort, CallerController cc) throws ContextException {
    Set<String> macs = new LinkedHashSet<String>();
    
    if (node.getVariableDefinition("dot1dTpFdbTable", cc) == null) {
      return macs;
    }
    
    DataTable fdbTable = node.getVariable("dot1dTpFdbTable", cc);
    for (DataRecord fdbRec : fdbTable) {
      Integer status = fdbRec.getInt("dot1dTpFdbStatus");
      // Only learned entries (status 3) are used
      if (status == null || status != 3) {
        continue;
      }

      if (sourcePort == null || Util.equals(sourcePort, fdbRec.getInt("dot1dTpFdbPort"))) {
        String cachedMac = fdbRec.getString("dot1dTpFdbAddress");
        if (!isValidMac(cachedMac)) {
          continue;
        }
        macs.add(cachedMac);
      }
    }
    
    return macs;
  }
  
  /**
   * Owned MACs are the interface physical addresses after invalid and repeated values are filtered
   * out.
   */
  private static Set<String> getOwnedMacs(Context node, CallerController cc) throws ContextException {
    Set<String> macs = new LinkedHashSet<String>();
    
    if (node.getVariableDefinition("ifTable", cc) == null) {
      return macs;
    }
    
    DataTable interfaceTable = filterInterfaceTable(node.getVariable("ifTable", cc));
    for (DataRecord interfaceRec : interfaceTable) {
      String mac = interfaceRec.getString("ifPhysAddress");
      if (mac == null) {
        continue;
      }

      macs.add(mac);
    }
    
    return macs;    
  }
  
  /**
   * Looks only in the node's own entry; true if a link uses iface on the node as source or as
   * target. A link with a null interface on that side never matches.
   */
  private static boolean isAlreadyLinked(Context node, int iface, Map<Context, Collection<Link>> deviceLinks) throws ContextException {
    Collection<Link> links = deviceLinks.get(node);
    
    if (links == null) {
      return false;
    }
    
    for (Link link : links) {
      if (Util.equals(node.getPath(), link.getSource()) && Util.equals(iface, link.getSourceInterface())) {
        return true;
      }
      if (Util.equals(node.getPath(), link.getTarget()) && Util.equals(iface, link.getTargetInterface())) {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Works on the result of clone(), removing records with an invalid MAC or a MAC already seen, so
   * the first record for each MAC is kept.
   */
  private static DataTable filterInterfaceTable(DataTable interfaceTable) {
    DataTable result = interfaceTable.clone();
    
    Set<String> macs = new HashSet<String>();
    
    Iterator<DataRecord> iterator = result.iterator();
    while (iterator.hasNext()) {
      DataRecord rec = iterator.next();
      
      String mac = rec.getString("ifPhysAddress");
      if (!isValidMac(mac) || macs.contains(mac)) {
        iterator.remove();
        continue;
      }
      
      macs.add(mac);      
    }    
    
    return result;
  }
  
  /**
   * Only devices with an FDB table get a ForwardingTable, so endpoint discovery considers only
   * those.
   */
  private static Map<Context, ForwardingTable> getForwardingTables(List<Context> nodes, CallerController cc) throws ContextException {
    Map<Context, ForwardingTable> forwardingTables = new Hashtable<Context, ForwardingTable>();
    
    for (Context device : nodes) {
      if (device.getVariableDefinition("dot1dTpFdbTable", cc) == null) {
        continue;
      }
      
      forwardingTables.put(device, new ForwardingTable(device.getVariable("dot1dTpFdbTable", cc)));
    }
    
    return forwardingTables;
  }
  
  /**
   * Merges every device's ARP table into MAC to IPs; a MAC seen by several devices collects all
   * distinct IPs in insertion order. MAC strings are compared exactly, so differing case gives
   * separate keys.
   */
  private static Map<String, Set<String>> buildMediaToNetMap(List<Context> nodes, CallerController cc) throws ContextException {
    Map<String, Set<String>> mediaToNet = new Hashtable<String, Set<String>>();
    
    for (Context device : nodes) {
      if (device.getVariableDefinition("ipNetToMediaTable", cc) == null) {
        continue;
      }
      
      DataTable netToMediaTable = device.getVariable("ipNetToMediaTable", cc);
      
      for (DataRecord rec : netToMediaTable) {
        String mac = rec.getString("ipNetToMediaPhysAddress");
        if (!isValidMac(mac)) {
          continue;
        }
        
        String ip = rec.getString("ipNetToMediaNetAddress");
        if (!isValidIp(ip)) {
          continue;
        }
        
        Set<String> ips = mediaToNet.get(mac);
        if (ips == null) {
          ips = new LinkedHashSet<String>();
          mediaToNet.put(mac, ips);
        }        
        ips.add(ip);
      }
    }
    
    return mediaToNet;
  }

  /**
   * Linear scan returning the first DeviceContext whose address equals the given one; address must
   * not be null.
   */
  private static Context findNode(List<Context> nodes, String address) {
    for (Context node : nodes) {
      if (!(node instanceof DeviceContext)) {
        continue;
      }
      
      DeviceContext device = (DeviceContext) node;
      if (address.equals(device.getAddress())) {
        return device;
      }
    }
    
    return null;
  }

  private static boolean isValidIp(String ip) {
    if (ip == null || ip.length() == 0 || "0.0.0.0".equals(ip) || "127.0.0.1".equals(ip)) {
      return false;
    }
    return true;
  }
  
  private static boolean isValidMac(String mac) {
    // The broadcast check upper-cases the MAC so lower-case input is rejected too; other notations
    // are not recognised as zero or broadcast.
    if (mac == null || mac.length() == 0 || "00:00:00:00:00:00".equals(mac) || "FF:FF:FF:FF:FF:FF".equals(mac.toUpperCase())) {
      return false;
    }
    return true;
    
  }
  
}
