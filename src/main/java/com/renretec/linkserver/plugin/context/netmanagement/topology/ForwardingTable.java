/*
 * Groups the MAC addresses of a BRIDGE-MIB forwarding table by bridge port. The constructor keeps
 * only rows with dot1dTpFdbStatus 3 (learned), a port and a non-empty address; removeMac later
 * deletes an address from the port lists.
 */
package com.renretec.linkserver.plugin.context.netmanagement.topology;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ForwardingTable {
  /**
   * Maps each port number to its addresses in table order; getContent returns this map itself, so
   * removeMac changes are visible through it.
   */
  private final Map<Integer, List<String>> content = new Hashtable<>();

  public ForwardingTable(final DataTable data) {
    for (final DataRecord rec : data) {
      final Integer status = rec.getInt("dot1dTpFdbStatus");
      if (status != null && status == 3) {
        final Integer port = rec.getInt("dot1dTpFdbPort");

        if (port == null) {
          continue;
        }

        final String mac = rec.getString("dot1dTpFdbAddress");

        if (mac == null || mac.length() == 0) {
          continue;
        }

        List<String> macs = content.get(port);

        if (macs == null) {
          macs = new LinkedList<>();
          content.put(port, macs);
        }

        macs.add(mac);
      }
    }
  }

  public Map<Integer, List<String>> getContent() {
    return content;
  }

  public void removeMac(final String mac) {
    for (final List<String> macs : content.values()) {
      // List.remove deletes only the first equal entry per port.
      macs.remove(mac);
    }
  }
}
