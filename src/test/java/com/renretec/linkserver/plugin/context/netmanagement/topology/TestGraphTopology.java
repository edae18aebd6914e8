package com.renretec.linkserver.plugin.context.netmanagement.topology;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Link;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.widget.component.WGraph;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.List;

/**
 * A Graph widget's topology as its renderer asks utilities:topology for it, over devices whose
 * topology setting links them (one link typed l2, one l3): provider l2 gives the l2 link; custom,
 * the links of the widget's own topology expression, their ends described by the widget's node
 * expressions.
 */
public class TestGraphTopology extends ServerTestCase
{
  public TestGraphTopology()
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.netmanagement");
  }
  
  public void testGraphTopology() throws Exception
  {
    DefaultDeviceContext a = createVirtualDevice("a");
    DefaultDeviceContext b = createVirtualDevice("b");
    DefaultDeviceContext c = createVirtualDevice("c");
    // Only device a has a topology. It holds one l2 link and one l3 link.
    a.addVariableDefinition(new VariableDefinition("topology", Link.FORMAT, true, true, "Topology", "custom"));
    DataTable links = new SimpleDataTable(Link.FORMAT);
    links.addRecord().setValue("type", "l2").setValue("source", a.getPath()).setValue("target", b.getPath());
    links.addRecord().setValue("type", "l3").setValue("source", a.getPath()).setValue("target", c.getPath());
    a.setVariable("topology", getCallerController(), links);
    
    WGraph graph = new WGraph("graph");
    graph.setProvider("l2");
    // Provider l2 must leave out a's l3 link to c.
    List<Link> topology = topology(graph);
    assertEquals(1, topology.size());
    assertEquals("l2", topology.get(0).getType());
    assertEquals(a.getPath(), topology.get(0).getSource());
    assertEquals(b.getPath(), topology.get(0).getTarget());
    
    graph.setProvider("custom");
    // The expression builds a one-row table with the columns from, to and label. Only that row is
    // a link under provider custom; a's stored links are not.
    graph.setTopologyExpression("table(\"<<from><S>><<to><S>><<label><S>>\", \"" + b.getPath() + "\", \"" + c.getPath() + "\", \"uplink\")");
    graph.setSourceExpression("{from}");
    graph.setTargetExpression("{to}");
    graph.setLinkDescriptionExpression("{label}");
    topology = topology(graph);
    assertEquals(1, topology.size());
    assertEquals(b.getPath(), topology.get(0).getSource());
    assertEquals(c.getPath(), topology.get(0).getTarget());
    assertEquals("uplink", topology.get(0).getDescription());
    // The expressions give only paths, so the end descriptions are the devices' own descriptions.
    assertEquals(b.getDescription(), topology.get(0).getSourceDescription());
    assertEquals(c.getDescription(), topology.get(0).getTargetDescription());
  }
  
  /**
   * The links of the graph's topology, as GraphSwingRenderer.createGraph asks for and reads them.
   */
  private List<Link> topology(WGraph g) throws Exception
  {
    // The arguments are positional and must stay in this order, the order createGraph passes them
    // in.
    DataTable edges = getContextManager().get("utilities", getCallerController()).callFunction("topology", getCallerController(), g.getProvider(), g.getVertexMask(),
        g.getTopologyExpression(), g.getSourceExpression(), g.getTargetExpression(), g.getDescriptionExpression(), g.getColorExpression(), g.getTypeExpression(),
        g.getInterfaceExpression(), g.getDirectedExpression(), g.getWidthExpression(), g.getLinkDescriptionExpression(), g.getLinkColorExpression());
    return DataTableConversion.beansFromTable(edges, Link.class, Link.FORMAT, true);
  }
}
