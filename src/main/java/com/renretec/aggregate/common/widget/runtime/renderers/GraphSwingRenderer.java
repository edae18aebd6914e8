/*
 * Shows a graph widget as an interactive JUNG diagram inside a Swing panel, which starts out
 * holding a loading label. Once the panel is shown or sized, a task on the engine's executor calls
 * the server's utilities context for the topology, turns the returned rows into links and a
 * multigraph, and then on the event thread builds the viewer and swaps it into the panel. A timer
 * then rebuilds the graph every update period and puts a fresh layout on that viewer until stop()
 * cancels it. Display property changes are applied to the live viewer, and a provider change
 * renders again. A right click or hover on a vertex acts on the server context behind that vertex.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.client.shapes.ShapeManager;
import com.renretec.aggregate.client.util.AncestorAdapter;
import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Link;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.component.WGraph;
import com.renretec.aggregate.common.widget.context.WGraphContext;
import com.renretec.aggregate.common.widget.engine.WidgetEngine;
import com.renretec.aggregate.common.widget.graph.Edge;
import com.renretec.aggregate.common.widget.graph.Vertex;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.util.ObjectClickHelper;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import edu.uci.ics.jung.algorithms.layout.CircleLayout;
import edu.uci.ics.jung.algorithms.layout.FRLayout2;
import edu.uci.ics.jung.algorithms.layout.GraphElementAccessor;
import edu.uci.ics.jung.algorithms.layout.ISOMLayout;
import edu.uci.ics.jung.algorithms.layout.KKLayout;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.SparseMultigraph;
import edu.uci.ics.jung.graph.util.EdgeType;
import edu.uci.ics.jung.visualization.DefaultVisualizationModel;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.AbstractGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.AbstractModalGraphMouse;
import edu.uci.ics.jung.visualization.control.DefaultModalGraphMouse;
import edu.uci.ics.jung.visualization.control.ModalGraphMouse;
import edu.uci.ics.jung.visualization.decorators.AbstractVertexShapeTransformer;
import edu.uci.ics.jung.visualization.decorators.GradientEdgePaintTransformer;
import edu.uci.ics.jung.visualization.decorators.ToStringLabeller;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.functors.ConstantTransformer;

public class GraphSwingRenderer extends DefaultSwingComponentRenderer<WGraph, WGraphContext, JPanel, SwingRendererSupport>
{
  /**
   * Assigned on the event thread by each completed render and null before the first one, a case
   * the property handlers check before touching it.
   */
  private VisualizationViewer viewer;
  /**
   * Also tells a provider change whether a render has already started while the viewer is still
   * null.
   */
  private boolean rendered;
  /**
   * Runs the periodic refresh of the latest render: each render cancels it and, with an update
   * period set, makes a new one. stop() releases it, and no refresh is made after that.
   */
  private Timer updateTimer = new Timer();
  
  public GraphSwingRenderer(WGraphContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JPanel createRender()
  {
    JPanel mainPanel = new JPanel(new BorderLayout());
    // This label stays until the render task replaces the panel's main component with the viewer
    // or with an error label.
    JLabel label = new JLabel(Cres.get().getString("wLoading"));
    label.setHorizontalAlignment(SwingConstants.CENTER);
    mainPanel.add(label, BorderLayout.CENTER);
    
    // Either the first ancestor-added event of a laid-out panel or the first resize triggers the
    // one render of each new panel. The rendered flag makes sure the later of the two does nothing.
    rendered = false;
    mainPanel.addAncestorListener(new AncestorAdapter()
    {
      @Override
      public void ancestorAdded(AncestorEvent e)
      {
        // A panel not laid out yet (0x0) is rendered by the resize that lays it out
        if (!rendered && e.getComponent().getWidth() > 0 && e.getComponent().getHeight() > 0)
        {
          rendered = true;
          renderGraph(e.getComponent().getSize());
        }
      }
    });
    
    mainPanel.addComponentListener(new ComponentAdapter()
    {
      @Override
      public void componentResized(ComponentEvent e)
      {
        if (!rendered)
        {
          rendered = true;
          renderGraph(e.getComponent().getSize());
        }
      }
    });
    
    return mainPanel;
  }

  @Override
  public synchronized void stop()
  {
    if (updateTimer != null)
    {
      updateTimer.cancel();
      updateTimer = null;
    }

    super.stop();
  }

  @Override
  public void componentPropertyChanged(String property)
  {
    // Layout, edge shape, force parameters and mode are applied to the current viewer in place;
    // before a render has set the viewer, that render reads them when it creates the viewer.
    // Only a provider change goes on to rebuild the graph from the server.
    if (processGraphPropertyChange(viewer, getComponent(), property))
    {
      return;
    }
    
    if ("provider".equals(property))
    {
      // Rebuilds at the size of a finished render's viewer. Before the first render has set the
      // viewer, the render still to come reads the new provider itself, and one already running may
      // have read the old one, so the graph is rendered again at the panel's size.
      if (viewer != null)
      {
        renderGraph(viewer.getGraphLayout().getSize());
      } else if (rendered)
      {
        renderGraph(getRender().getSize());
      }
      return;
    }
    
    super.componentPropertyChanged(property);
  }
  
  /**
   * Applies a change to one of the graph display properties to the given viewer and returns true
   * if the property is one of them, so the caller stops there. With a null viewer nothing changes
   * but true is still returned. Any other name returns false.
   */
  public static boolean processGraphPropertyChange(VisualizationViewer viewer, WGraph component, String property)
  {
    if ("layout".equals(property))
    {
      if (viewer != null)
      {
        // A new layout object replaces the old one for the same graph, so vertex positions are
        // computed anew.
        viewer.setGraphLayout(createLayout(component, viewer.getGraphLayout().getGraph()));
      }
      return true;
    } else if ("edgeShape".equals(property))
    {
      if (viewer != null)
      {
        viewer.getRenderContext().setEdgeShapeTransformer(createEdgeShape(component));
      }
      return true;
    } else if ("attraction".equals(property) || "repulsion".equals(property) || "adjustForGravity".equals(property) || "disconnectedMultiplier".equals(property) || 
        "exchangeVertices".equals(property) || "lengthFactor".equals(property)) 
    {
      // Force parameters are read only when a layout is created, so changing any of them rebuilds
      // the whole layout. This happens even when the current layout type ignores that parameter:
      // FR reads only attraction and repulsion, KK the other four, and circle and ISOM none.
      if (viewer != null)
      {
        viewer.setGraphLayout(createLayout(component, viewer.getGraphLayout().getGraph()));
      }
      return true;
    } else if ("mode".equals(property))
    {
      if (viewer != null)
      {
        // The cast holds for viewers made by createGraphViewer, which install a
        // DefaultModalGraphMouse.
        AbstractModalGraphMouse gm = (AbstractModalGraphMouse) viewer.getGraphMouse();
        gm.setMode(getMode(component));
      }
      return true;
    }
    
    return false;
  }

  /**
   * Builds a viewer for a graph that is already built. The layout is chosen from the widget
   * settings and given the passed size when there is one. Transformers set labels, tooltips, edge
   * shape, stroke and colours, and vertex shape and fill from each vertex's and link's data. The
   * mouse gets the widget's mode plus the right-click and hover plugin, which reports to the given
   * engine and context.
   */
  public static VisualizationViewer createGraphViewer(WidgetEngine engine, WGraph component, WGraphContext context, Graph<Vertex, Edge> graph, Dimension size)
  {
    Layout layout = createLayout(component, graph);
    if (size != null)
    {
      layout.setSize(size);
    }
    
    DefaultVisualizationModel model = new DefaultVisualizationModel(layout);
    final VisualizationViewer viewer = new VisualizationViewer(model);
    // Each vertex is labelled with its toString() text.
    viewer.getRenderContext().setVertexLabelTransformer(new ToStringLabeller());
    viewer.setBackground(component.getBackground());
    viewer.setEdgeToolTipTransformer(new Transformer<Edge, String>()
    {
      @Override
      public String transform(Edge edge)
      {
        // Edges without a link get no tooltip.
        return edge.getLink() != null ? edge.getLink().getDescription() : null;
      }
    });
    
    viewer.getRenderContext().setEdgeShapeTransformer(createEdgeShape(component));
    viewer.getRenderContext().setVertexFillPaintTransformer(new Transformer<Vertex, Paint>()
    {
      @Override
      public Paint transform(Vertex vertex)
      {
        return vertex.getColor();
      }
    });
    
    viewer.getRenderContext().setEdgeStrokeTransformer(new Transformer<Edge, Stroke>() {
      @Override
      public Stroke transform(Edge edge)
      {
        Link l = edge.getLink();
        // Stroke width comes from the link: no link gives the default one-pixel stroke, width 0
        // gives a dotted line, and width 3, for example, gives a solid 3-pixel line.
        if (l == null)
        {
          return new BasicStroke();
        } else
        {
          if (l.getWidth() == 0)
          {
            return RenderContext.DOTTED;
          } else
          {
            return new BasicStroke(l.getWidth());
          }
        }
      }
    });
    
    viewer.getRenderContext().setEdgeDrawPaintTransformer(new GradientPickedEdgePaintFunction(viewer)); 
    viewer.getRenderContext().setVertexShapeTransformer(new VertexShaper());
    // A null draw paint leaves vertex outlines undrawn, so only the fill colour shows.
    viewer.getRenderContext().setVertexDrawPaintTransformer(new ConstantTransformer(null));
    
    // Each zoom step scales the view by 1/1.1, about 0.91, in one direction or by 1.1 in the
    // other.
    DefaultModalGraphMouse gm = new DefaultModalGraphMouse(1/1.1f, 1.1f);
    gm.setMode(getMode(component));
    gm.add(new NodeDashboardOpener(engine, context));
    viewer.setGraphMouse(gm);
    return viewer;
  }
  
  /**
   * Creates a fresh layout of the widget's layout type for the graph and copies in only the
   * parameters that type uses. KK, circle and ISOM start from LayoutInitializer positions, and FR
   * from its own defaults. An unknown layout constant throws a RuntimeException.
   */
  private static Layout createLayout(WGraph component, Graph graph) {
    switch (component.getLayout())
    {
      case WGraph.LAYOUT_KK:
        KKLayout kkl = new KKLayout(graph); 
        kkl.setAdjustForGravity(component.isAdjustForGravity());
        kkl.setDisconnectedDistanceMultiplier(component.getDisconnectedMultiplier());
        kkl.setExchangeVertices(component.isExchangeVertices());
        kkl.setLengthFactor(component.getLengthFactor());
        kkl.setInitializer(new LayoutInitializer());
        return kkl;
      case WGraph.LAYOUT_FR:
        FRLayout2 frl = new FRLayout2(graph);
        frl.setAttractionMultiplier(component.getAttraction());
        frl.setRepulsionMultiplier(component.getRepulsion());
        return frl;
      case WGraph.LAYOUT_CIRCLE:
        CircleLayout cl = new CircleLayout(graph);
        cl.setInitializer(new LayoutInitializer());
        return cl;
      case WGraph.LAYOUT_ISOM:
        ISOMLayout isoml = new ISOMLayout(graph);
        isoml.setInitializer(new LayoutInitializer());
        return isoml;
      default:
        throw new RuntimeException("Unknown graph layout type: " + component.getLayout());
    }
  }

  /**
   * Maps the widget's edge shape constant to a JUNG edge shape; the wedge is 5 pixels wide at its
   * base. Unknown values throw.
   */
  private static Transformer createEdgeShape(WGraph component)
  {
    switch (component.getEdgeShape())
    {
      case WGraph.EDGE_SHAPE_LINE:
        return new edu.uci.ics.jung.visualization.decorators.EdgeShape.Line();
      case WGraph.EDGE_SHAPE_WEDGE:
        return new edu.uci.ics.jung.visualization.decorators.EdgeShape.Wedge(5);
      case WGraph.EDGE_SHAPE_QUAD_CURVE:
        return new edu.uci.ics.jung.visualization.decorators.EdgeShape.QuadCurve();
      case WGraph.EDGE_SHAPE_CUBIC_CURVE: 
        return new edu.uci.ics.jung.visualization.decorators.EdgeShape.CubicCurve();
      default:
        throw new RuntimeException("Unknown edge shape type: " + component.getEdgeShape());
    }
  }

  /**
   * Maps the widget mode to the JUNG mouse mode. Transforming pans and zooms the view, while
   * picking selects and drags vertices.
   */
  private static ModalGraphMouse.Mode getMode(WGraph component)
  {
    switch (component.getMode())
    {
      case WGraph.MODE_TRANSFORMING:
        return ModalGraphMouse.Mode.TRANSFORMING;
      case WGraph.MODE_PICKING:
        return ModalGraphMouse.Mode.PICKING;
      default:
        throw new RuntimeException("Unknown graph mode: " + component.getMode());
    }
  }

  private void renderGraph(Dimension size)
  {
    // The server call and graph building run on the engine's executor, so the event thread is not
    // blocked while the topology is fetched.
    getEngine().getExecutorService().submit(new RenderingThread(size));
  }

  /**
   * Task that fetches and builds the graph off the event thread, hands viewer creation to the
   * event thread, then reschedules the refresh timer. A failure while fetching or building the
   * graph is logged and shown in the panel in place of the graph.
   */
  private final class RenderingThread extends Thread
  {
    /**
     * Size the new layout gets: the panel's size for the first render, or the previous layout's
     * size for a provider change.
     */
    private final Dimension size;
    
    public RenderingThread(Dimension size)
    {
      setName("GraphRenderer: " + getComponentName());
      this.size = size; 
    }
    
    @Override
    public void run()
    {
      try
      {
        final Graph<Vertex, Edge> graph = createGraph();
        
        // The viewer is a Swing component, so it is built and swapped in on the event thread; the
        // timer step below does not wait for this.
        SwingUtilities.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            viewer = createGraphViewer(getEngine(), getComponent(), getComponentContext(), graph, size);
            WidgetComponentRendererUtilities.replaceMainComponent(getRender(), viewer);
          }
        });
        
        // A period of zero or less disables periodic refresh. Otherwise the first refresh runs one
        // period after the render, and the refresh of an earlier render is cancelled, so one runs.
        synchronized (GraphSwingRenderer.this)
        {
          if (updateTimer != null)
          {
            updateTimer.cancel();
            if (getComponent().getUpdatePeriod() > 0)
            {
              updateTimer = new Timer();
              updateTimer.schedule(new UpdateTask(), getComponent().getUpdatePeriod(), getComponent().getUpdatePeriod());
            }
          }
        }
      } catch (Throwable ex)
      {
        processGraphRenderingError(ex);
      }
    }
  }  
  /**
   * Fetches the topology from the server. The utilities context's topology function is passed the
   * provider, the vertex mask and the widget's expressions, and its result rows are converted into
   * Link beans. Throws AggreGateException when the utilities context is not available to the
   * caller.
   */
  private Graph<Vertex, Edge> createGraph() throws AggreGateException, ContextException, DataTableException {
    Context utilsContext = getEngine().getServerContextManager().get("utilities", getEngine().getCallerController());
    if (utilsContext == null)
    {
      throw new AggreGateException(Cres.get().getString("conNotAvail") + "utilities");
    }

    WGraph g = getComponent();
    String provider = g.getProvider();
    String verticesMask = g.getVertexMask();
    List<Context> vertices = ContextUtils.expandMaskToContexts(verticesMask, getEngine().getServerContextManager(), getEngine().getCallerController());

    // Arguments are positional, so their order here is the order in which the function receives
    // them.
    DataTable edgesData = utilsContext.callFunction(
          "topology", 
          getEngine().getCallerController(),
          provider, 
          verticesMask, 
          g.getTopologyExpression(), 
          g.getSourceExpression(),
          g.getTargetExpression(), 
          g.getDescriptionExpression(), 
          g.getColorExpression(), 
          g.getTypeExpression(), 
          g.getInterfaceExpression(),
          g.getDirectedExpression(),
          g.getWidthExpression(),
          g.getLinkDescriptionExpression(),
          g.getLinkColorExpression()
        );
    
    List<Link> edges = DataTableConversion.beansFromTable(edgesData, Link.class, Link.FORMAT, true);
    return buildGraph(vertices, edges);
  }

  /**
   * Builds a multigraph with one edge for each link whose source and target paths both resolve to
   * contexts; links with an unresolved end are dropped. Each vertex starts dark grey and takes the
   * link's source or target colour when set. It also carries the context, type and description
   * taken from the link. Vertices come only from links, so a context with no resolved link does
   * not appear.
   */
  private Graph buildGraph(List<Context> vertices, List<Link> edges)
  {
    // A multigraph allows several parallel edges, for example two links joining the same pair of
    // contexts.
    Graph<Vertex, Edge> g = new SparseMultigraph();
    Set<Vertex> vertexSet = new LinkedHashSet();

    for (Link edge : edges)
    {
      Context source = getEngine().getServerContextManager().get(edge.getSource(), getEngine().getCallerController());
      Context target = getEngine().getServerContextManager().get(edge.getTarget(), getEngine().getCallerController());

      if (source != null && target != null)
      {
        Vertex sourceVertex = new Vertex(source.getPath(), Color.DARK_GRAY);
        sourceVertex.setNode(source);
        sourceVertex.setType(edge.getSourceType());
        sourceVertex.setDescription(edge.getSourceDescription());
        
        if (edge.getSourceColor() != null)
        {
          sourceVertex.setColor(edge.getSourceColor());
        }

        Vertex targetVertex = new Vertex(target.getPath(), Color.DARK_GRAY);
        targetVertex.setNode(target);
        targetVertex.setType(edge.getTargetType());
        targetVertex.setDescription(edge.getTargetDescription());
      
        if (edge.getTargetColor() != null)
        {
          targetVertex.setColor(edge.getTargetColor());
        }
        
        // addEdge also adds both endpoint vertices if the graph lacks them. The edge is named by
        // the link's toString().
        g.addEdge(new Edge(edge.toString(), edge), sourceVertex, targetVertex, edge.isDirected() ? EdgeType.DIRECTED : EdgeType.UNDIRECTED);
        vertexSet.add(sourceVertex);
        vertexSet.add(targetVertex);
      }
    }
    
    // Adds each collected vertex again; adding a vertex the graph already holds leaves the graph
    // unchanged.
    for (Vertex vertex : vertexSet)
    {
      g.addVertex(vertex);
    }
    
    return g;
  }

  /**
   * Edge paint runs from getColor1 at the source end to getColor2 at the target end. The overrides
   * replace the white and black passed to super. A link colour wins at both ends and gives a solid
   * edge. Otherwise each end takes its vertex colour from the link, or black when unset. For
   * example, with no link colour, a red source and an unset target, the edge fades from red to
   * black.
   */
  private static class GradientPickedEdgePaintFunction extends GradientEdgePaintTransformer<Vertex, Edge>
  {
    public GradientPickedEdgePaintFunction(VisualizationViewer<Vertex, Edge> vv)
    {
      super(Color.WHITE, Color.BLACK, vv);
    }

    @Override
    protected Color getColor1(Edge e)
    {
      return e.getLink() != null ? (e.getLink().getColor() != null ? e.getLink().getColor() : e.getLink().getSourceColor() != null ? e.getLink().getSourceColor() : Color.BLACK) : Color.BLACK;
    }

    @Override
    protected Color getColor2(Edge e)
    {
      return e.getLink() != null ? (e.getLink().getColor() != null ? e.getLink().getColor() : e.getLink().getTargetColor() != null ? e.getLink().getTargetColor() : Color.BLACK) : Color.BLACK;
    }
  }
  
  /**
   * Runs on the render task's thread. It logs the error there, then on the event thread shows a
   * label with the message, or with toString() when the message is null, as for a bare
   * NullPointerException.
   */
  private void processGraphRenderingError(Throwable ex)
  {
    Log.WIDGETS.warn("Graph rendering error: " + ex.getMessage(), ex);
    
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        setMessage(ex.getMessage() != null ? ex.getMessage() : ex.toString());
      }
    });
  }
  
  private void setMessage(String message)
  {
    WidgetComponentRendererUtilities.replaceMainComponent(getRender(), new JLabel(message));
  }
  
  /**
   * Mouse plugin for the viewer. A right click on a vertex passes its context to the click helper
   * with the widget's preferred action. Pointer movement fires hover events on the widget context
   * and switches the cursor.
   */
  private static class NodeDashboardOpener extends AbstractGraphMousePlugin implements MouseListener, MouseMotionListener
  {
    private final WidgetEngine widgetEngine;
    /**
     * Vertex under the pointer at the last move, or null; it lets hover fire only when the vertex
     * under the pointer changes.
     */
    private Vertex previousVertex;
    private final WGraphContext context;
    
    public NodeDashboardOpener(WidgetEngine engine, WGraphContext context)
    {
      // Right mouse button modifier mask
      super(4);
      this.widgetEngine = engine;
      this.context = context;
    }

    @Override
    public void mouseClicked(final MouseEvent e)
    {
      // Only the right button acts. A click away from any vertex, or with no pick support, does
      // nothing.
      if (e.getButton() == MouseEvent.BUTTON3)
      {
        VisualizationViewer<Vertex, Edge> vv = (VisualizationViewer) e.getSource();
        GraphElementAccessor<Vertex, Edge> pickSupport = vv.getPickSupport();
        if (pickSupport != null)
        {
          Layout<Vertex, Edge> layout = vv.getGraphLayout();
          Point2D ip = e.getPoint();
          Vertex pv = pickSupport.getVertex(layout, ip.getX(), ip.getY());
          
          if (pv != null)
          {
            ObjectClickHelper.processClick(pv.getNode(), widgetEngine.getConnector(), context.getComponent().getPreferredAction());
          }
        }
      }
    }

    @Override
    public void mousePressed(MouseEvent me)
    {
    }

    @Override
    public void mouseReleased(MouseEvent me)
    {
    }

    @Override
    public void mouseEntered(MouseEvent me)
    {
    }

    @Override
    public void mouseExited(MouseEvent me)
    {
    }

    @Override
    public void mouseDragged(MouseEvent me)
    {
    }

    @Override
    public void mouseMoved(MouseEvent e)
    {
      VisualizationViewer<Vertex, Edge> vv = (VisualizationViewer) e.getSource();
      GraphElementAccessor<Vertex, Edge> pickSupport = vv.getPickSupport();
      if (pickSupport != null)
      {
        Layout<Vertex, Edge> layout = vv.getGraphLayout();
        Point2D ip = e.getPoint();
        Vertex pv = pickSupport.getVertex(layout, ip.getX(), ip.getY());
        // Entering a vertex, or moving straight from one vertex to another, fires hover with the
        // new path. Leaving all vertices fires hover with null once, and moving within the same
        // vertex fires nothing. A vertex without a node fires nothing on entry but still becomes
        // the previous vertex.
        if (pv != null && pv != previousVertex)
        {
          if (pv.getNode() != null)
          {
            context.fireEvent("hover", new Object[] {pv.getNode().getPath()});
          }
        } else if (pv == null && previousVertex != null)
        {
          context.fireEvent("hover", new Object[] {null});
        }
        
        previousVertex = pv;
        
        JComponent c = (JComponent) e.getSource();
        // The hand cursor shows over any vertex, including those without a node.
        c.setCursor(pv != null ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
    }
  }
  
  /**
   * Picks a vertex shape by type. No type gives a 20-pixel circle centred on the vertex position,
   * a type ShapeManager knows gives its shape, and any other type gives a 20-pixel square.
   */
  private static class VertexShaper extends AbstractVertexShapeTransformer<Vertex>
  {
    public VertexShaper()
    {
    }

    @Override
    public Shape transform(Vertex v)
    {
      String type = v.getType();
      
      if (type == null)
      {
        return new Ellipse2D.Float(-10, -10, 20, 20);
      }
      
      Shape shape = ShapeManager.getShape(type);
      
      if (shape != null)
      {
        return shape;
      }
      
      return new Rectangle2D.Float(-10, -10, 20, 20);
    }
  }

  // Derives a stable initial position from the node path, random if there is no node
  private static class LayoutInitializer implements Transformer<Vertex, Point2D>
  {
    @Override
    public Point2D transform(Vertex vertex)
    {
      // Raw hash codes, anywhere in the int range, are used as coordinates as they are, and the
      // reversed path gives y a different hash from x. Without a node, each coordinate is a random
      // value in [0, 1).
      double x = vertex.getNode() != null ? vertex.getNode().getPath().hashCode() : Math.random();
      double y = vertex.getNode() != null ? new StringBuffer(vertex.getNode().getPath()).reverse().toString().hashCode() : Math.random();
      return new Point2D.Double(x, y);
    }
  }

  /**
   * Periodic refresh on the timer thread: fetches and builds the graph again and gives the viewer
   * a new layout for it. A failure is reported as an exception event on the component context and
   * leaves the current view in place.
   */
  private class UpdateTask extends TimerTask
  {
    @Override
    public void run()
    {
      try
      {
        Graph<Vertex, Edge> graph = createGraph();
        final Layout layout = createLayout(getComponent(), graph);
        
        // The graph is built on the timer thread; the layout, replaced even if the graph is
        // unchanged, is set on the event thread, which sets the viewer.
        SwingUtilities.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            viewer.setGraphLayout(layout);
          }
        });
      } catch (Exception ex)
      {
        getComponentContext().fireExceptionEvent(Res.get().getString("errUpdatingGraph") + ": " + ex.getMessage(), ex);
      }
    }    
  }  
}
