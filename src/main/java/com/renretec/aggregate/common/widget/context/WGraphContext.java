/*
 * Declares a graph widget's properties and its node click event on top of the topology
 * definitions. The layout, mode and edge-shape formats are created empty and filled in the static
 * block from WGraph constants. Their labels are localized, except the algorithm names, which are
 * kept as literals. The numeric tuning formats are declared inline. createVariableDefinitions
 * chains to the topology definitions, registers each property under the literal name used in its
 * format string, and then adds the event. All formats and the event definition are static and
 * shared by every graph context.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WGraph;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Context of a graph: the topology variables plus the mask of the nodes, the layout, the shape of
 * the edges and the parameters of the layout algorithms.
 */
public class WGraphContext extends WTopologyContext<WComponentContext, WGraph>
{
  /**
   * Event name given to ED_NODE_CLICK; its data record has a single node field.
   */
  public static final String E_NODE_CLICK = "nodeClick";
  
  public static final String EF_NODE = "node";
  
  public static final TableFormat VFT_VERTEX_MASK = new TableFormat(1, 1, "<vertexMask><S><F=N><E=contextmask>");
  public static final TableFormat VFT_LAYOUT = new TableFormat(1, 1);
  public static final TableFormat VFT_MODE = new TableFormat(1, 1);
  public static final TableFormat VFT_EDGE_SHAPE = new TableFormat(1, 1);
  /**
   * updatePeriod is a long field whose E= entry is period; the A= entry is 0.
   */
  public static final TableFormat VFT_UPDATE_PERIOD = new TableFormat(1, 1, "<updatePeriod><L><A=0><E=period>");
  public static final TableFormat VFT_ATTRACTION = new TableFormat(1, 1, "<attraction><E><A=0.75>");
  public static final TableFormat VFT_REPULSION = new TableFormat(1, 1, "<repulsion><E><A=0.75>");
  public static final TableFormat VFT_ADJUST_FOR_GRAVITY = new TableFormat(1, 1, "<adjustForGravity><B><A=1>");
  public static final TableFormat VFT_DISCONNECTED_MULTIPLIER = new TableFormat(1, 1, "<disconnectedMultiplier><E><A=0.5>");
  public static final TableFormat VFT_EXCHANGE_VERTICES = new TableFormat(1, 1, "<exchangeVertices><B><A=1>");
  public static final TableFormat VFT_LENGTH_FACTOR = new TableFormat(1, 1, "<lengthFactor><E><A=0.9>");
  
  /**
   * Must stay declared above ED_NODE_CLICK, because static initializers run in textual order and
   * the event definition is built from this format.
   */
  public static final TableFormat EFT_NODE_CLICK = new TableFormat(1, 1, "<" + EF_NODE + "><S><F=N>");
  
  /**
   * Built once during class initialization, so its Res description lookup also happens only once.
   */
  public static final EventDefinition ED_NODE_CLICK = new EventDefinition(E_NODE_CLICK, EFT_NODE_CLICK, Res.get().getString("wNodeClick"), "default");
  
  static
  {
    // The A= entry is LAYOUT_FR, which is also one of the keys below, in second place.
    FieldFormat<Integer> layout = FieldFormat.create("<layout><I><A=" + WGraph.LAYOUT_FR + ">");
    Map<Integer, String> layouts = new LinkedHashMap<Integer, String>();
    // The algorithm names are literal and not localized, unlike the circle entry, which goes
    // through Res.
    layouts.put(WGraph.LAYOUT_KK, "Kamada-Kawai");
    layouts.put(WGraph.LAYOUT_FR, "Fruchterman-Reingold");
    layouts.put(WGraph.LAYOUT_CIRCLE, Res.get().getString("wCircle"));
    layouts.put(WGraph.LAYOUT_ISOM, "ISOM");
    layout.setSelectionValues(layouts);
    VFT_LAYOUT.addField(layout);
    
    // The field name "mode" must match the property name registered in createVariableDefinitions.
    FieldFormat<Integer> mode = FieldFormat.create("<mode><I><A=" + WGraph.MODE_TRANSFORMING + ">");
    Map<Integer, String> modes = new LinkedHashMap<Integer, String>();
    modes.put(WGraph.MODE_TRANSFORMING, Res.get().getString("wTransforming"));
    modes.put(WGraph.MODE_PICKING, Res.get().getString("wPicking"));
    mode.setSelectionValues(modes);
    VFT_MODE.addField(mode);
    
    FieldFormat<Integer> shape = FieldFormat.create("<edgeShape><I><A=" + WGraph.EDGE_SHAPE_LINE + ">");
    Map<Integer, String> shapes = new LinkedHashMap<Integer, String>();
    shapes.put(WGraph.EDGE_SHAPE_LINE, Res.get().getString("wLine"));
    shapes.put(WGraph.EDGE_SHAPE_WEDGE, Res.get().getString("wWedge"));
    shapes.put(WGraph.EDGE_SHAPE_QUAD_CURVE, Res.get().getString("wQuadCurve"));
    shapes.put(WGraph.EDGE_SHAPE_CUBIC_CURVE, Res.get().getString("wCubicCurve"));
    shape.setSelectionValues(shapes);
    VFT_EDGE_SHAPE.addField(shape);
  }
  
  public WGraphContext(WGraph component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    // Property names here are literals and must stay equal to the field names in the formats
    // above; for example, "layout" appears both in the FieldFormat string and in this call.
    addComponentPropertyDefinition("vertexMask", Res.get().getString("wVertexMask"), VFT_VERTEX_MASK);
    addComponentPropertyDefinition("layout", Res.get().getString("wLayout"), VFT_LAYOUT);
    addComponentPropertyDefinition("mode", Res.get().getString("wMode"), VFT_MODE);
    addComponentPropertyDefinition("edgeShape", Res.get().getString("wEdgeShape"), VFT_EDGE_SHAPE);
    addComponentPropertyDefinition("updatePeriod", Res.get().getString("wUpdatePeriod"), VFT_UPDATE_PERIOD);
    addComponentPropertyDefinition("attraction", Res.get().getString("wAttraction"), VFT_ATTRACTION);
    addComponentPropertyDefinition("repulsion", Res.get().getString("wRepulsion"), VFT_REPULSION);
    addComponentPropertyDefinition("adjustForGravity", Res.get().getString("wAdjustForGravity"), VFT_ADJUST_FOR_GRAVITY);
    addComponentPropertyDefinition("disconnectedMultiplier", Res.get().getString("wDisconnectedMultiplier"), VFT_DISCONNECTED_MULTIPLIER);
    addComponentPropertyDefinition("exchangeVertices", Res.get().getString("wExchangeVertices"), VFT_EXCHANGE_VERTICES);
    addComponentPropertyDefinition("lengthFactor", Res.get().getString("wLengthFactor"), VFT_LENGTH_FACTOR);
    // Registered after the properties; every graph context adds the same static definition object.
    addEventDefinition(ED_NODE_CLICK);
  }
}
