/*
 * Base for topology sources: init stores the node mask, parameters table, context manager and
 * caller, which subclasses use when building the links map in getLinks and the nodes map in
 * getNodes. init must be called first, because the shown subclass reads parameters, cm and caller
 * in both methods.
 */
package com.renretec.linkserver.topology;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.topology.AggreGateGraphNode;
import com.renretec.aggregate.common.topology.NetworkLinkData;

import java.util.HashMap;
import java.util.Map;

public abstract class TopologyProvider {

  protected String nodeMask;
  protected DataTable parameters;
  protected ContextManager cm;
  protected CallerController caller;

  public void init(String nodeMask, DataTable parameters, ContextManager cm, CallerController caller) {
    this.nodeMask = nodeMask;
    this.parameters = parameters;
    this.cm = cm;
    this.caller = caller;
  }

  public abstract HashMap<NetworkLinkData, DataTable> getLinks() throws TopologyException;

  public abstract HashMap<String, AggreGateGraphNode> getNodes(Map<NetworkLinkData, DataTable> links) throws TopologyException;
}
