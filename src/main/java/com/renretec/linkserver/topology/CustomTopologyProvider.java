/*
 * Builds a topology graph from expressions stored in the parameters table. getLinks evaluates a
 * topology expression to a table, evaluates a link expression against it, and turns each link row
 * into a NetworkLinkData keyed to that row. getNodes then either evaluates a node expression
 * against the same topology table or, when none is given, makes one node per link endpoint. The
 * topology table and the link map are kept in fields between the two calls, so getLinks must run
 * before getNodes takes the expression path.
 */
package com.renretec.linkserver.topology;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.topology.AggreGateGraphNode;
import com.renretec.aggregate.common.topology.NetworkLinkData;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Lsres;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CustomTopologyProvider extends TopologyProvider {
  /**
   * Result of the topology expression from the last getLinks call that got past evaluation;
   * prepareNodesFromExpression evaluates the node expression against it.
   */
  private DataTable topologyData;
  private DataTable linkData;
  /**
   * Links from the last getLinks call with rows left, or the links last passed to getNodes;
   * prepareNodesFromLinks reads this field.
   */
  private HashMap<NetworkLinkData, DataTable> links;

  @Override
  public HashMap<NetworkLinkData, DataTable> getLinks() throws TopologyException {
    try {
      // All five expression texts and the mode flag are read from the first parameters record; a
      // failure here or anywhere below is rethrown as a TopologyException carrying the cause's
      // message.
      Expression topologyExpression = new Expression(parameters.rec().getString("topologyExpression"));
      Expression linkExpression = new Expression(parameters.rec().getString("linkExpression"));
      Expression linkIdExpression = new Expression(parameters.rec().getString("linkIdExpression"));
      Expression sourceExpression = new Expression(parameters.rec().getString("sourceExpression"));
      Expression targetExpression = new Expression(parameters.rec().getString("targetExpression"));
      boolean contextMode = parameters.rec().getBoolean("contextMode");

      Evaluator evaluator = new Evaluator(cm, null, null, caller);
      // The default context is set only when the field exists and names a non-empty path;
      // otherwise expressions are evaluated without one.
      if (parameters.rec().hasField("defaultContext")) {
        String defaultContextName = parameters.rec().getString("defaultContext");
        if (defaultContextName != null && !defaultContextName.isEmpty()) {
          Context defaultContext = cm.get(defaultContextName, caller);
          evaluator.setDefaultContext(defaultContext);
        }
      }

      try {
        topologyData = evaluator.evaluateToDataTable(topologyExpression);
      } catch(Exception ex) {
        // This exception is itself caught by the outer handler below and wrapped once more with
        // its own message.
        throw new TopologyException(Lsres.get().getString("topoNotTable")+ex);
      }

      // An empty topology returns a fresh empty map and leaves the links field as it was.
      if (topologyData.getRecordCount() == 0) {
        return new LinkedHashMap<NetworkLinkData, DataTable>();
      }

      // Each evaluation runs against the table from the step before: link rows are computed from
      // the topology table, and endpoints are read per row of the link table.
      evaluator.setDefaultTable(topologyData);
      linkData = evaluator.evaluateToDataTable(linkExpression);

      evaluator.setDefaultTable(linkData);
      links = new LinkedHashMap<NetworkLinkData, DataTable>();
      for (int i=0; i<linkData.getRecordCount(); i++) {
        // Moving the default row makes the three per-link expressions read from row i; a null
        // result becomes the text "null".
        evaluator.getDefaultResolver().setDefaultRow(i);
        String source = String.valueOf(evaluator.evaluate(sourceExpression));
        String target = String.valueOf(evaluator.evaluate(targetExpression));
        String linkId = String.valueOf(evaluator.evaluate(linkIdExpression));

        NetworkLinkData link;
        if(contextMode)
        {
          link = new NetworkLinkData("custom", source, target);
        }
        else
        {
          link = new NetworkLinkData("custom", source, target);
          link.setLinkId(String.valueOf(i));
        }

        // For every row the link id is taken from the link id expression.
        link.setLinkId(linkId);
        // LinkedHashMap keeps links in row order, and a link equal to an earlier key replaces that
        // key's row; each value is the row wrapped as a table.
        links.put(link, linkData.getRecord(i).wrap());
      }
      return links;
    } catch (Exception ex) {
      throw new TopologyException(ex.getMessage(), ex);
    }
  }

  @Override
  public HashMap<String, AggreGateGraphNode> getNodes(Map<NetworkLinkData, DataTable> links) throws TopologyException {
    try {

      Expression nodeExpression = new Expression(parameters.rec().getString("nodeExpression"));
      Expression nodeIdExpression = new Expression(parameters.rec().getString("nodeIdExpression"));
      Evaluator evaluator = new Evaluator(cm, null, null, caller);

      // With no node expression the nodes come only from the passed links, which are copied into
      // the field first because prepareNodesFromLinks reads the field, not the argument.
      if (nodeExpression.getText() == null || nodeExpression.getText().isEmpty()) {
        this.links = new LinkedHashMap<NetworkLinkData, DataTable>(links);
        return prepareNodesFromLinks();
      } else {
        return prepareNodesFromExpression(evaluator, nodeExpression, nodeIdExpression);
      }
    } catch (Exception ex) {
      throw new TopologyException(ex.getMessage(), ex);
    }
  }

  /**
   * Each row of the node table becomes a node keyed by the node id expression evaluated on that
   * row; a later row with the same id replaces the earlier node.
   */
  private HashMap<String, AggreGateGraphNode> prepareNodesFromExpression(Evaluator evaluator, Expression nodeExpression, Expression nodeIdExpression) throws SyntaxErrorException, EvaluationException {
    HashMap<String, AggreGateGraphNode> nodes = new HashMap<String, AggreGateGraphNode>();
    evaluator.setDefaultTable(topologyData);
    DataTable nodeData = evaluator.evaluateToDataTable(nodeExpression);
    evaluator.setDefaultTable(nodeData);
    for (int i=0; i<nodeData.getRecordCount(); i++) {
      AggreGateGraphNode node = new AggreGateGraphNode();
      evaluator.getDefaultResolver().setDefaultRow(i);
      String id = String.valueOf(evaluator.evaluate(nodeIdExpression));
      node.setSource(id);
      node.setProperties(nodeData.getRecord(i).wrap());
      nodes.put(id, node);
    }
    return nodes;
  }

  /**
   * Each link adds its source and target as nodes without properties, so an endpoint shared by
   * several links ends up as one entry; links A to B and B to C give nodes A, B and C.
   */
  private HashMap<String, AggreGateGraphNode> prepareNodesFromLinks() {
    HashMap<String, AggreGateGraphNode> nodes = new HashMap<String, AggreGateGraphNode>();
    for (NetworkLinkData link : links.keySet()) {
      AggreGateGraphNode node = new AggreGateGraphNode();
      node.setSource(link.getSource());
      nodes.put(link.getSource(), node);
      node = new AggreGateGraphNode();
      node.setSource(link.getTarget());
      nodes.put(link.getTarget(), node);
    }
    return nodes;
  }

}
