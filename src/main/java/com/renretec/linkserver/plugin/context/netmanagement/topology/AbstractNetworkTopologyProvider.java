/*
 * Builds a network graph from the "topology" tables of the contexts matched by a node mask.
 * getTopology turns each table into Link beans and drops some links by status or type. For each
 * link whose target context is found, it adds interface colours, a width derived from interface
 * speeds, and an HTML description. getLinks keys those links by NetworkLinkData with an id built
 * from both ends, and getNodes derives one graph node per distinct end.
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
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.topology.AggreGateGraphNode;
import com.renretec.aggregate.common.topology.NetworkLinkData;
import com.renretec.linkserver.topology.TopologyException;
import com.renretec.linkserver.topology.TopologyProvider;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AbstractNetworkTopologyProvider extends TopologyProvider {

  /**
   * Link type to keep, compared with equals against Link.getType; null disables the filter.
   */
  private final String linkType;

  public AbstractNetworkTopologyProvider(final String linkType) {
    this.linkType = linkType;
  }

  /**
   * The links of the nodes given to init(), each with its description as its data.
   */
  @Override
  public HashMap<NetworkLinkData, DataTable> getLinks() throws TopologyException {
    // LinkedHashMap keeps the order from getTopology, which follows the mask expansion and then
    // each table's row order.
    final HashMap<NetworkLinkData, DataTable> res = new LinkedHashMap<>();
    for (final Link link : getTopology(nodeMask, parameters, cm, caller).keySet()) {
      final NetworkLinkData data = new NetworkLinkData(link.getType(), link.getSource(), link.getTarget());
      // The id joins both ends and their interface indices; for example, source "dev1", interface
      // 3, target "dev2", interface 7 gives "dev1:3-dev2:7".
      data.setLinkId(link.getSource() + ":" + link.getSourceInterface() + "-" + link.getTarget() + ":" + link.getTargetInterface());
      try {
        // The value is the enriched link bean converted back to a table, so its description
        // carries the HTML built in getTopology.
        res.put(data, DataTableConversion.beanToTable(link, Link.FORMAT, true, true));
      } catch (final ContextException ex) {
        throw new TopologyException(ex);
      }
    }
    return res;
  }

  /**
   * The ends of the links, one node per context path.
   */
  @Override
  public HashMap<String, AggreGateGraphNode> getNodes(final Map<NetworkLinkData, DataTable> links) throws TopologyException {
    final HashMap<String, AggreGateGraphNode> nodes = new LinkedHashMap<>();
    for (final NetworkLinkData link : links.keySet()) {
      for (final String end : new String[] { link.getSource(), link.getTarget() }) {
        // Null ends are skipped, and an end seen before keeps its first node, so a device joined
        // by several links appears once.
        if (end != null && !nodes.containsKey(end)) {
          final AggreGateGraphNode node = new AggreGateGraphNode();
          node.setSource(end);
          nodes.put(end, node);
        }
      }
    }
    return nodes;
  }

  public Map<Link, DataTable> getTopology(final String nodeMask, final DataTable parameters, final ContextManager cm,
      final CallerController caller)
      throws TopologyException {
    try {
      final Map<Link, DataTable> res = new LinkedHashMap<>();
      // Contexts without a "topology" variable definition are skipped; any ContextException in the
      // loop aborts the whole result as a TopologyException.
      final List<Context> nodes = ContextUtils.expandMaskToContexts(nodeMask, cm, caller);

      for (final Context source : nodes) {
        if (source.getVariableDefinition("topology", caller) == null) {
          continue;
        }

        final DataTable topologyTable = source
            .getVariable("topology", caller);

        final List<Link> links = DataTableConversion.beansFromTable(topologyTable, Link.class, Link.FORMAT, true);

        final Iterator<Link> iterator = links.iterator();

        while (iterator.hasNext()) {
          final Link link = iterator.next();

          // Links with status 2 are removed through the iterator, so the copy loop below never
          // sees them.
          if (link.getStatus() == 2) {
            iterator.remove();

            continue;
          }

          // With a filter set, a link whose type differs or is null is removed.
          if (linkType != null && !linkType.equals(link.getType())) {
            iterator.remove();

            continue;
          }

          // The target path is resolved through the source's context manager; if no context is
          // found, the link is still returned, with its fields as read from the table and no
          // colours, width or HTML description.
          final Context target = source.getContextManager().get(link.getTarget(), caller);

          if (target == null) {
            continue;
          }

          // Either record may be null (missing index, missing ifTable or a lookup error), which
          // getLinkColor and getLinkSpeed treat as unknown.
          final DataRecord srcIfRec = getInterfaceRecord(source, link.getSourceInterface(), caller);
          final DataRecord tgtIfRec = getInterfaceRecord(target, link.getTargetInterface(), caller);

          // The source is rewritten to the path of the context the table came from.
          link.setSource(source.getPath());
          link.setSourceColor(getLinkColor(srcIfRec));
          link.setTargetColor(getLinkColor(tgtIfRec));

          final Long srcSpeed = getLinkSpeed(srcIfRec);
          final Long tgtSpeed = getLinkSpeed(tgtIfRec);

          link.setWidth(getLinkWidth(srcSpeed, tgtSpeed));

          // The HTML text gives source and target, each with interface description and index when
          // known, joined by an escaped "<->", followed by the table's own description in
          // parentheses.
          String description = "<html>";
          description += source.toString()
              + (srcIfRec != null ? " / " + srcIfRec.getString("ifDescr") + ", "
                  + link.getSourceInterface() : "");
          description += " &lt;-&gt; ";
          description += target.toString()
              + (tgtIfRec != null ? " / " + tgtIfRec.getString("ifDescr") + ", "
                  + link.getTargetInterface() : "");
          description += link.getDescription() != null ? " (" + link.getDescription() + ")" : "";
          link.setDescription(description);
        }

        for (final Link link : links) {
          // Values are null here; getLinks builds the real data tables.
          res.put(link, null);
        }
      }

      return res;
    } catch (final ContextException ex) {
      throw new TopologyException(ex);
    }
  }

  private DataRecord getInterfaceRecord(final Context node, final Integer ifIndex, final CallerController caller) {
    try {
      if (node == null) {
        return null;
      }
      if (ifIndex == null) {
        return null;
      }

      if (node.getVariableDefinition("ifTable", caller) == null) {
        return null;
      }

      final DataTable ifTable = node.getVariable("ifTable", caller);
      // Looks up the interface row by its ifIndex column.
      return ifTable.select("ifIndex", ifIndex);
    } catch (final Exception ex) {
      // Any failure is logged and reported as no record, so one bad interface does not abort the
      // topology.
      Logger.getLogger("ag.netmanagement")
          .warn("Error getting information about interface " + ifIndex + " of " + node, ex);
      return null;
    }
  }

  /**
   * Colours follow the IF-MIB status values, where 1 means up: gray when the interface is unknown,
   * red when it is not operationally up, yellow when it is operationally up but not
   * administratively up, and green when both are up.
   */
  private Color getLinkColor(final DataRecord interfaceRecord) {
    if (interfaceRecord == null) {
      return Color.GRAY;
    } else if (interfaceRecord.getInt("ifOperStatus") != 1) {
      return Color.RED;
    } else if (interfaceRecord.getInt("ifAdminStatus") != 1) {
      return Color.YELLOW;
    } else {
      return Color.GREEN;
    }
  }

  private Long getLinkSpeed(final DataRecord interfaceRecord) {
    if (interfaceRecord == null) {
      return null;
    }

    return interfaceRecord.getLong("ifSpeed");
  }

  /**
   * The width comes from the lower of the two known non-zero speeds in bits per second, and a zero
   * speed defers to the other end. For example, 100000000 and 1000000000 give 100000000, which is
   * at least 5e7 and so gives width 2; with no usable speed, the width is 0.
   */
  private float getLinkWidth(final Long srcSpeed, final Long tgtSpeed) {
    long minSpeed = 0;

    if (srcSpeed != null & tgtSpeed != null) {
      if (srcSpeed != 0 && tgtSpeed != 0) {
        minSpeed = Math.min(srcSpeed, tgtSpeed);
      } else {
        minSpeed = srcSpeed != 0 ? srcSpeed : tgtSpeed;
      }
    } else if (srcSpeed != null) {
      minSpeed = srcSpeed;
    } else if (tgtSpeed != null) {
      minSpeed = tgtSpeed;
    }

    if (minSpeed == 0) {
      return 0;
    }
    // Thresholds fall by a factor of ten per step, from width 6 at 5 Gbit/s down to 0.25 below 500
    // kbit/s.
    if (minSpeed >= (long) 5e9) {
      return 6;
    }
    if (minSpeed >= 5e8) {
      return 4;
    }
    if (minSpeed >= 5e7) {
      return 2;
    }
    if (minSpeed >= 5e6) {
      return 1;
    }
    if (minSpeed >= 5e5) {
      return 0.5f;
    }

    return 0.25f;
  }

}
