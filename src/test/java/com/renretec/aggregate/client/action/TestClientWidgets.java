/*
 * Runs end-to-end checks of the desktop client against a full server on a real display. Before
 * each test, setUp builds a two-component template, saves it on the server as widget w1, connects
 * a logged-in client controller, and registers the action executors. Each test then invokes
 * "editTemplate" or "launch" on a client-side widget context and polls the resulting Swing windows
 * until the expected state appears. The shared helpers poll rather than sleep: find scans showing
 * windows, waitForValue reads variables, waitForSavedTemplate reads the server copy, and
 * recordWarnings captures log output. clientPort must be chosen in patchConfig before setUp reads
 * it, and tearDown disposes every window so that find cannot pick up a window left by an earlier
 * test.
 */
package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.guibuilder.ComponentTransferHelper;
import com.renretec.aggregate.client.guibuilder.GBWorkPane;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.SwingWidgetComponent;
import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel;
import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;
import com.renretec.aggregate.client.guibuilder.renderers.ContainerGridEditableComponent;
import com.renretec.aggregate.client.operation.InvokeActionOperation;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Link;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.aggregate.common.widget.ImageData;
import com.renretec.aggregate.common.widget.TemplateComponent;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetComponentUtils;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WGauge;
import com.renretec.aggregate.common.widget.chart.category.WBarChart;
import com.renretec.aggregate.common.widget.chart.mixed.WMixedCategoryChart;
import com.renretec.aggregate.common.widget.chart.mixed.WMixedXYChart;
import com.renretec.aggregate.common.widget.chart.xy.WBubbleChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYLineChart;
import com.renretec.aggregate.common.widget.component.WComboBox;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WDataTableEditor;
import com.renretec.aggregate.common.widget.component.WDateTimePicker;
import com.renretec.aggregate.common.widget.component.WEventLog;
import com.renretec.aggregate.common.widget.component.WGraph;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.component.WLedDisplay;
import com.renretec.aggregate.common.widget.component.WList;
import com.renretec.aggregate.common.widget.component.WRadioButton;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.component.WVectorDrawing;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.gauge.WRadialGauge;
import com.renretec.aggregate.common.widget.gauge.WSimpleGauge;
import com.renretec.aggregate.common.widget.graph.Edge;
import com.renretec.aggregate.common.widget.graph.Vertex;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingViewer;
import com.renretec.aggregate.common.widget.runtime.renderers.VectorDrawingRendererHelper;
import com.renretec.aggregate.common.widget.runtime.util.JVectorDrawingCanvas;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.eventlog.EventLog;
import com.renretec.aggregate.component.eventlog.EventsTableModel;
import com.renretec.aggregate.component.propertieseditor.ClientPropertyInfo;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditor;
import com.renretec.aggregate.resource.Resource;
import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.tests.ServerTestCase;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.visualization.VisualizationModel;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import eu.hansolo.steelseries.gauges.Radial;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.apache.batik.util.RunnableQueue;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.labels.StandardXYZToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.data.category.CategoryDataset;

/**
 * A widget of the server edited and launched from the desktop client through its action executors
 * (needs a display): the GUI builder opens on its template, adds a component and saves, and a click
 * on a component selects it and shows its properties, with no binding error logged; the launched
 * widget shows its components, and its vector drawing (a red circle) is painted; an event log with
 * empty filter parameters launches and opens in the builder, as does a template with a property
 * the builder cannot read; a tabbed panel added there with a label on its tab is saved and opens
 * again; a formatted text field's validation mode enables its mask and disables its regular
 * expression.
 */
public class TestClientWidgets extends ServerTestCase
{
  /**
   * Passed as the first argument of every TestUtils.wait poll; the second argument (100, 50 or
   * 200) is the pause between checks.
   */
  private static final int TIMEOUT = 60000;
  
  /**
   * A 100 by 100 drawing with a filled red circle of radius 40 at (50, 50). The centre pixel
   * therefore lies well inside the circle, which is what testVectorDrawingPaints samples.
   */
  private static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"100\"><circle cx=\"50\" cy=\"50\" r=\"40\" fill=\"red\"/></svg>";
  
  /**
   * Filled in by patchConfig and read by setUp when the client connects, so the two must agree on
   * one port.
   */
  private int clientPort;
  
  private RemoteServerController client;
  
  /**
   * The client-side context of widget w1. Actions are invoked on it, while waitForSavedTemplate
   * reads the server-side copy of the same widget.
   */
  private Context widget;
  
  /**
   * Kept so testTemplateWithUnknownPropertyOpensInBuilder can splice an extra element into the
   * same XML that w1 was created from.
   */
  private String templateXml;
  
  public TestClientWidgets()
  {
    super(SetupType.FULL);
  }
  
  @Override
  protected void patchConfig(DefaultServerConfig config)
  {
    // Port 0 lets the operating system pick a free port. The socket is closed by
    // try-with-resources before the server is configured, so the server can bind that number
    // itself.
    try (ServerSocket socket = new ServerSocket(0))
    {
      clientPort = socket.getLocalPort();
    }
    catch (Exception ex)
    {
      // patchConfig declares no checked exceptions, so a failure to get a port is rethrown
      // unchecked and stops the setup.
      throw new IllegalStateException(ex);
    }
    config.setClientPort(clientPort);
    // Only the non-secure client mode is switched off here. The controller built in setUp must
    // connect with these settings, or createWidget times out waiting for the context tree.
    config.setNonSecureClientCommunicationEnabled(false);
  }
  
  @Override
  protected void setUp() throws Exception
  {
    // Must run first: createWidget relies on the context manager and caller controller that the
    // base setup provides.
    super.setUp();
    ResourceManager.initialize(ComponentHelper.getCustomizationUrl(), Resource.class);
    
    // w1's template is a 420 by 300 root panel holding label1 and drawing1. Tests that drop a
    // component use grid row 2, below these two.
    WidgetTemplate template = new WidgetTemplate();
    template.setRootPanel(new WRootPanel());
    template.getRootPanel().setWidth(420);
    template.getRootPanel().setHeight(300);
    WLabel label = new WLabel("label1");
    label.setText("Hello widget");
    template.getRootPanel().add(label);
    WVectorDrawing drawing = new WVectorDrawing("drawing1");
    drawing.setDrawing(new ImageData(SVG.getBytes(StandardCharsets.UTF_8)));
    template.getRootPanel().add(drawing);
    
    // connect and login must both finish before createWidget, which polls this client's context
    // manager for the new widget.
    client = new RemoteServerController(new RemoteServer("localhost", clientPort, DEFAULT_OWNER, DEFAULT_OWNER), true);
    client.connect();
    client.login();
    // The XML is exported once and reused. Both w1 and the variant in
    // testTemplateWithUnknownPropertyOpensInBuilder start from it.
    templateXml = WidgetExport.exportToXML(template);
    widget = createWidget("w1", templateXml);
    
    // The "editTemplate" and "launch" names passed to InvokeActionOperation.invoke in the tests
    // are served by the executors registered here.
    DefaultExecutors.registerAll();
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    // Windows are disposed first. Because find scans every showing window, a builder or viewer
    // left open would be found by the next test in place of its own.
    disposeWindows();
    // client stays null if setUp failed before it was assigned, so disconnect is skipped in that
    // case.
    if (client != null)
    {
      client.disconnect();
    }
    super.tearDown();
  }
  
  public void testGuiBuilderAddsComponentAndSaves() throws Exception
  {
    // Opens the GUI builder on w1. find then blocks until a GBWorkPane is showing and hands over
    // its builder.
    InvokeActionOperation.invoke("editTemplate", widget, client, null);
    
    final GUIBuilder builder = find(GBWorkPane.class).getGuiBuilder();
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        // as a button dropped from the palette on the free cell under the drawing
        WGridConstraints cell = new WGridConstraints();
        // The node is added inside invokeAndWait, on the event thread, so the tree model is
        // changed there and done() below runs only after the drop has completed.
        cell.setGridy(2);
        builder.getResourcesFrame().getResTree().getTreeModel().addNode("", "button", cell, true);
      }
    });
    // done() starts the save, but the server copy changes later. waitForSavedTemplate polls for
    // resourceID="button1", the ID that the first button added to the template receives.
    builder.done();
    
    waitForSavedTemplate("button1");
  }
  
  public void testTabbedPanelWithLabelSavedAndOpenedAgain() throws Exception
  {
    InvokeActionOperation.invoke("editTemplate", widget, client, null);
    
    final GUIBuilder builder = find(GBWorkPane.class).getGuiBuilder();
    // Kept in a local so the runnable and the assertions after it use the same tree model.
    final TemplateResourcesTreeModel tree = builder.getResourcesFrame().getResTree().getTreeModel();
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        // a tabbed panel dropped from the palette under the drawing, and a label dropped on its tab
        WGridConstraints cell = new WGridConstraints();
        cell.setGridy(2);
        // The first argument of addNode is the parent resource ID: "" is the root panel, and
        // "tab1" in the next call puts the label inside the tabbed panel's tab.
        tree.addNode("", "tabbedPanel", cell, true);
        tree.addNode("tab1", "label", new WGridConstraints(), true);
      }
    });
    // the tab is a panel of its own in the tree and on the work form, its page showing the label
    assertEquals("tab1", ((TemplateResourceNode) tree.searchNodeByResource(null, "label2").getParent()).getResource().getID());
    // The new label becomes label2 because label1 already exists. Its tree parent is tab1, and
    // tab1's editable component must sit inside tab 0 of the JTabbedPane without being that tab
    // component itself, so the tab is wrapped.
    JComponent page = builder.getComponentRenderer("tab1").getEditableComponent();
    JTabbedPane tabs = find(builder.getComponentRenderer("tabbedPanel1").getEditableComponent(), JTabbedPane.class);
    assertTrue(SwingUtilities.isDescendingFrom(page, tabs.getComponentAt(0)) && page != tabs.getComponentAt(0));
    assertTrue(SwingUtilities.isDescendingFrom(builder.getComponentRenderer("label2").getEditableComponent(), page));
    // The builder is closed through done(), and the test then waits until the saved server
    // template mentions label2.
    builder.done();
    
    waitForSavedTemplate("label2");
    // The first builder is disposed so that the find after the second editTemplate reaches the
    // reopened builder rather than the old one.
    disposeWindows();
    
    InvokeActionOperation.invoke("editTemplate", widget, client, null);
    WidgetTemplate opened = find(GBWorkPane.class).getGuiBuilder().getWidget();
    // The reopened template must still name tab1 as label2's container, which proves the nesting
    // survived the save.
    assertEquals("tab1", WidgetComponentUtils.getComponentParent(WidgetComponentUtils.getComponentByName(opened, "label2"), opened).getName());
  }
  
  public void testEventLogFilterParametersLoadAndSurviveSaveToFile() throws Exception
  {
    InvokeActionOperation.invoke("editTemplate", widget, client, null);
    
    final GUIBuilder builder = find(GBWorkPane.class).getGuiBuilder();
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        // as an event log dropped from the palette on the free cell under the drawing
        WGridConstraints cell = new WGridConstraints();
        cell.setGridy(2);
        builder.getResourcesFrame().getResTree().getTreeModel().addNode("", "eventLog", cell, true);
      }
    });
    
    // its filter parameters (no format, no value) load into an editor that the mode's bindings disable once
    final ClientPropertyInfo[] params = new ClientPropertyInfo[1];
    // Polls until the properties window shows a PropertiesEditor whose filterParameters entry has
    // an editor, and until that editor's model has turned read-only. The one-element array carries
    // the info out of the anonymous Condition.
    TestUtils.wait(TIMEOUT, 100, "the event log's filter parameters loaded", new Condition()
    {
      public boolean check()
      {
        Object pe = builder.getPropsWindow().getMainComponent();
        params[0] = pe instanceof PropertiesEditor ? ((PropertiesEditor) pe).getModel().getPropertyInfo("filterParameters") : null;
        return params[0] != null && params[0].getEditor() != null && params[0].getEditor().getModel().isReadOnly();
      }
    });
    Component table = params[0].getEditor().getTable();
    // After a one-second pause the editor must still return the same table instance. If the editor
    // were rebuilt repeatedly, a new table would replace the first one.
    Thread.sleep(1000);
    assertSame("the editor is built again and again", table, params[0].getEditor().getTable());
    
    // The event log's component context comes from the builder's viewer, so the value set here is
    // what export reads from builder.getWidget().
    WComponentContext log = builder.getViewer().getComponentContextByName("eventLog1");
    // A one-field table holding severity 3. After the export to a file and the import back, the
    // first record must still give 3.
    log.setVariable("filterParameters", new SimpleDataTable(new TableFormat(1, 1, "<severity><I>"), new Object[] { 3 }));
    // A temporary file is used for the round trip and is deleted in the finally block even when an
    // assertion fails.
    File file = File.createTempFile("widget", ".xml");
    try
    {
      WidgetExport.exportToFile(file, builder.getWidget());
      WEventLog imported = (WEventLog) WidgetComponentUtils.getComponentByName(WidgetExport.importWidget(file), "eventLog1");
      assertEquals(3, imported.getFilterParameters().rec().getInt("severity").intValue());
    }
    finally
    {
      file.delete();
    }
  }
  
  public void testFormattedTextFieldValidationModeEnablesMaskOrRegEx() throws Exception
  {
    InvokeActionOperation.invoke("editTemplate", widget, client, null);
    
    final GUIBuilder builder = find(GBWorkPane.class).getGuiBuilder();
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        // as a formatted text field dropped from the palette on the free cell under the drawing
        WGridConstraints cell = new WGridConstraints();
        cell.setGridy(2);
        builder.getResourcesFrame().getResTree().getTreeModel().addNode("", "formattedTextField", cell, true);
      }
    });
    
    // its validation mode, a mask by default, enables the mask property and disables the regular expression
    TestUtils.wait(TIMEOUT, 100, "the mask enabled and the regular expression disabled", new Condition()
    {
      public boolean check()
      {
        // Either property info may still be null while the editor for the newly dropped field
        // loads, so the check waits until both exist and both have editors before comparing their
        // read-only flags.
        Object pe = builder.getPropsWindow().getMainComponent();
        ClientPropertyInfo mask = pe instanceof PropertiesEditor ? ((PropertiesEditor) pe).getModel().getPropertyInfo("mask") : null;
        ClientPropertyInfo regEx = pe instanceof PropertiesEditor ? ((PropertiesEditor) pe).getModel().getPropertyInfo("regEx") : null;
        return mask != null && regEx != null && mask.getEditor() != null && regEx.getEditor() != null && !mask.getEditor().getModel().isReadOnly()
            && regEx.getEditor().getModel().isReadOnly();
      }
    });
  }
  
  public void testClickOnComponentSelectsIt() throws Exception
  {
    // A CopyOnWriteArrayList is used because log events can be appended from threads other than
    // the test thread.
    final List<String> bindingErrors = new CopyOnWriteArrayList<String>();
    AbstractAppender appender = new AbstractAppender("bindingErrors", null, null, true, Property.EMPTY_ARRAY)
    {
      @Override
      public void append(LogEvent event)
      {
        // Only events of the ag.bindings logger are kept. The appender is attached at WARN, so the
        // list ends up holding warnings and errors of bindings only.
        if ("ag.bindings".equals(event.getLoggerName()))
        {
          bindingErrors.add(event.getMessage().getFormattedMessage());
        }
      }
    };
    appender.start();
    LoggerContext logging = (LoggerContext) LogManager.getContext(false);
    logging.getConfiguration().getRootLogger().addAppender(appender, Level.WARN, null);
    // updateLoggers applies the changed root logger configuration, so the new appender starts
    // receiving events.
    logging.updateLoggers();
    
    InvokeActionOperation.invoke("editTemplate", widget, client, null);
    
    final GUIBuilder builder = find(GBWorkPane.class).getGuiBuilder();
    final Point[] center = new Point[1];
    // Polls until label1 is showing with a non-zero height. The check computes the label's screen
    // centre on the event thread; for example, a label at (100, 200) of size 80 by 20 gives (140,
    // 210). An exception from invokeAndWait counts as not yet ready.
    TestUtils.wait(TIMEOUT, 100, "the label shown on the work form", new Condition()
    {
      public boolean check()
      {
        try
        {
          SwingUtilities.invokeAndWait(new Runnable()
          {
            public void run()
            {
              WComponentContext label = builder.getViewer().getComponentContextByName("label1");
              JComponent view = builder.getComponentRenderer(label).getEditableComponent();
              // isShowing is checked first because getLocationOnScreen throws for a component that
              // is not on screen.
              center[0] = view.isShowing() && view.getHeight() > 0 ? new Point(view.getLocationOnScreen().x + view.getWidth() / 2, view.getLocationOnScreen().y + view.getHeight() / 2) : null;
            }
          });
        }
        catch (Exception ex)
        {
          return false;
        }
        return center[0] != null;
      }
    });
    
    // Robot moves and presses the real mouse, so this test needs an actual display and a free
    // pointer.
    Robot robot = new Robot();
    robot.mouseMove(center[0].x, center[0].y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    
    // Exactly one node must be selected, and that node must be label1's resource; a selection that
    // also kept the root panel fails.
    TestUtils.wait(TIMEOUT, 100, "the clicked label selected", new Condition()
    {
      public boolean check()
      {
        Set<TemplateResourceNode> selected = builder.getWorkPane().getSelectedNodes();
        return selected.size() == 1 && "label1".equals(selected.iterator().next().getResource().getID());
      }
    });
    
    // the click comes as the root panel's properties end loading: the label's load follows, and the
    // root panel's queued binding writes are not replayed on the label's properties
    TestUtils.wait(TIMEOUT, 100, "the clicked label's properties shown", new Condition()
    {
      // The editor must belong to label1 and list its text property, so a properties editor still
      // showing the root panel does not pass.
      public boolean check()
      {
        Object pe = builder.getPropsWindow().getMainComponent();
        return pe instanceof PropertiesEditor && ((PropertiesEditor) pe).getModel().getContext().getName().equals("label1")
            && ((PropertiesEditor) pe).getModel().getPropertyInfo("text") != null;
      }
    });
    // The appender is removed by the name given at creation. The list must then print as "[]",
    // meaning no binding message was logged during the click.
    logging.getConfiguration().getRootLogger().removeAppender("bindingErrors");
    logging.updateLoggers();
    assertEquals("[]", bindingErrors.toString());
  }
  
  public void testEventLogWithEmptyFilterParametersLaunchesAndReopens() throws Exception
  {
    WidgetTemplate template = new WidgetTemplate();
    template.setRootPanel(new WRootPanel());
    WEventLog log = new WEventLog("eventLog1");
    // A DataTable built with no format. The assertion on the XML confirms that it is written as an
    // empty-format filterParameters element, which is the case under test.
    log.setFilterParameters(new DataTable());
    template.getRootPanel().add(log);
    String xml = WidgetExport.exportToXML(template);
    assertTrue(xml, xml.contains("<filterParameters format=\"\"/>"));
    // A separate widget w2 is used so that w1's template is left untouched.
    Context logWidget = createWidget("w2", xml);
    
    InvokeActionOperation.invoke("launch", logWidget, client, null);
    // The event log is searched for inside the launched widget's component, because the component
    // can appear before its contents are built.
    final SwingWidgetComponent shown = find(SwingWidgetComponent.class);
    TestUtils.wait(TIMEOUT, 100, "the event log shown in the launched widget", new Condition()
    {
      public boolean check()
      {
        return find(shown, EventLog.class) != null;
      }
    });
    
    // The same widget is opened in the builder after the launch. The builder's template must still
    // contain eventLog1.
    InvokeActionOperation.invoke("editTemplate", logWidget, client, null);
    final GUIBuilder builder = find(GBWorkPane.class).getGuiBuilder();
    assertNotNull(WidgetComponentUtils.getComponentByName(builder.getWidget(), "eventLog1"));
  }
  
  public void testTemplateWithUnknownPropertyOpensInBuilder() throws Exception
  {
    // a label property that this version does not know, as in a template of a later one
    String xml = templateXml.replaceFirst("(<label [^>]*>)", "$1<glowRadius>4</glowRadius>");
    // replaceFirst inserts the element right after the first label start tag, with $1 standing for
    // the matched tag; "<label a=\"x\">" becomes "<label a=\"x\"><glowRadius>4</glowRadius>". If
    // no label tag matched, the XML would be unchanged, and this assertion catches that.
    assertTrue(xml, xml.contains("<glowRadius>"));
    Context later = createWidget("w3", xml);
    
    InvokeActionOperation.invoke("editTemplate", later, client, null);
    
    final GUIBuilder builder = find(GBWorkPane.class).getGuiBuilder();
    // The label's text must still load from the template despite the element the builder cannot
    // read.
    WLabel label = (WLabel) WidgetComponentUtils.getComponentByName(builder.getWidget(), "label1");
    assertEquals("Hello widget", label.getText());
  }
  
  public void testLaunchedWidgetShowsComponents() throws Exception
  {
    InvokeActionOperation.invoke("launch", widget, client, null);
    
    final SwingWidgetComponent shown = find(SwingWidgetComponent.class);
    TestUtils.wait(TIMEOUT, 100, "the widget's label laid out in the launched frame", new Condition()
    {
      public boolean check()
      {
        // find returns the first JLabel in a depth-first search of the launched component. It must
        // carry the template text, be showing and have a non-zero width, so a label that exists
        // but has not been laid out yet does not pass.
        JLabel label = find(shown, JLabel.class);
        return label != null && "Hello widget".equals(label.getText()) && label.isShowing() && label.getWidth() > 0;
      }
    });
  }
  
  public void testVectorDrawingPaints() throws Exception
  {
    InvokeActionOperation.invoke("launch", widget, client, null);
    
    final JVectorDrawingCanvas canvas = find(JVectorDrawingCanvas.class);
    TestUtils.wait(TIMEOUT, 200, "the red circle painted", new Condition()
    {
      public boolean check()
      {
        // BufferedImage rejects a zero width or height, so a canvas not yet laid out still gets a
        // 1 by 1 image. In that case the check simply fails and is retried.
        final BufferedImage image = new BufferedImage(Math.max(canvas.getWidth(), 1), Math.max(canvas.getHeight(), 1), BufferedImage.TYPE_INT_RGB);
        try
        {
          SwingUtilities.invokeAndWait(new Runnable()
          {
            public void run()
            {
              // The canvas is painted on the event thread into the off-screen image rather than
              // read from the screen.
              canvas.paint(image.getGraphics());
            }
          });
        }
        catch (Exception ex)
        {
          return false;
        }
        // Samples the centre pixel of the image. Both TYPE_INT_RGB's getRGB and Color.RED.getRGB
        // carry full alpha, so an exact match means red was painted there.
        return image.getRGB(image.getWidth() / 2, image.getHeight() / 2) == Color.RED.getRGB();
      }
    });
  }
  
  public void testVectorDrawingTurnedAroundNewCentreWhenResizedWithUpdatesIdle() throws Exception
  {
    WidgetTemplate template = new WidgetTemplate();
    template.setRootPanel(new WRootPanel());
    WVectorDrawing drawing = new WVectorDrawing("drawing1");
    drawing.setDrawing(new ImageData(SVG.getBytes(StandardCharsets.UTF_8)));
    // A quarter turn. isTurnedAroundCentre expects exactly this rotation about the canvas centre.
    drawing.setRotation(90);
    template.getRootPanel().add(drawing);
    // The widget is launched from a template holding only the rotated drawing, under a widget name
    // of its own.
    InvokeActionOperation.invoke("launch", createWidget("w8", WidgetExport.exportToXML(template)), client, null);
    
    final JVectorDrawingCanvas canvas = find(JVectorDrawingCanvas.class);
    TestUtils.wait(TIMEOUT, 100, "the drawing turned a quarter round the centre of the canvas", new Condition()
    {
      public boolean check()
      {
        // Polls until the canvas has been laid out and rendered with the quarter turn, before the
        // resize part starts.
        return isTurnedAroundCentre(canvas);
      }
    });
    final Boolean[] turned = new Boolean[1];
    TestUtils.wait(TIMEOUT, 100, "the drawing resized while its update queue is idle", new Condition()
    {
      public boolean check()
      {
        try
        {
          SwingUtilities.invokeAndWait(new Runnable()
          {
            public void run()
            {
              // The queue's iterator lock is held while checking and resizing, so no update can be
              // queued between finding the queue empty and resizing. When the queue is busy,
              // turned stays null and the poll retries.
              RunnableQueue queue = canvas.getUpdateManager().getUpdateRunnableQueue();
              synchronized (queue.getIteratorLock())
              {
                if (!queue.iterator().hasNext())
                {
                  // the drawing's resize listener takes the resize before the canvas's own one
                  // queues its rendering
                  canvas.setSize(canvas.getWidth() + 40, canvas.getHeight());
                  // Only listeners whose enclosing class is VectorDrawingRendererHelper are called
                  // by hand, so the drawing's own listener sees the new size before the canvas's
                  // own listener queues a rendering. For example, a 200-pixel-wide canvas becomes
                  // 240 wide, and its centre moves from x 100 to x 120.
                  for (ComponentListener listener : canvas.getComponentListeners())
                  {
                    if (listener.getClass().getEnclosingClass() == VectorDrawingRendererHelper.class)
                    {
                      listener.componentResized(new ComponentEvent(canvas, ComponentEvent.COMPONENT_RESIZED));
                    }
                  }
                  // Checked while the lock is still held, so the transform read is the one set by
                  // the drawing's listener and not by a later queued update.
                  turned[0] = isTurnedAroundCentre(canvas);
                }
              }
            }
          });
        }
        catch (Exception ex)
        {
          return false;
        }
        return turned[0] != null;
      }
    });
    // turned is non-null once the poll ends, and it must be true: the rotation now centres on the
    // widened canvas.
    assertTrue(turned[0]);
  }
  
  private static boolean isTurnedAroundCentre(JVectorDrawingCanvas canvas)
  {
    // For a rotation by θ the transform's m10 (shearY) is sin θ, so 1 within 1e-9 means a +90°
    // turn with no scaling. A rotation about the centre maps the centre onto itself; for a 200 by
    // 100 canvas, (100, 50) must land within one pixel of (100, 50).
    AffineTransform transform = canvas.getRenderingTransform();
    Point2D centre = new Point2D.Double(canvas.getWidth() / 2.0, canvas.getHeight() / 2.0);
    return canvas.getWidth() > 0 && Math.abs(transform.getShearY() - 1) < 1e-9 && transform.transform(centre, null).distance(centre) < 1;
  }
  
  public void testEventLogShowsEventRaisedAfterLaunch() throws Exception
  {
    DefaultDeviceContext device = createVirtualDevice(DEFAULT_OWNER, "dev");
    // The first event is raised before the launch, so it can reach the log only through history
    // preloading.
    device.callFunction("generateEvent", getCallerController(), "event1", EventLevel.INFO, "first", 1, new Date());
    
    WidgetTemplate template = new WidgetTemplate();
    template.setRootPanel(new WRootPanel());
    WEventLog log = new WEventLog("eventLog1");
    // Lists the device's event1 events and asks for their history to be preloaded when the log
    // starts.
    log.setEvents(new EntityList(device.getPath(), "event1"));
    log.setPreloadHistory(true);
    template.getRootPanel().add(log);
    InvokeActionOperation.invoke("launch", createWidget("w5", WidgetExport.exportToXML(template)), client, null);
    
    final EventLog shown = find(EventLog.class);
    // "first" must show in the history section. "second" is raised only afterwards and must show
    // in the realtime section, which proves the log is subscribed after launch.
    waitForRow(shown.getHistory(), "first");
    device.callFunction("generateEvent", getCallerController(), "event1", EventLevel.INFO, "second", 2, new Date());
    waitForRow(shown.getRealtime(), "second");
  }
  
  public void testEventsClearedOnWorkerThreadNotifyTableOnEventThread() throws Exception
  {
    // The model is built with a null argument and is not attached to any log; only its change
    // notifications are observed.
    EventsTableModel model = new EventsTableModel(null);
    final List<Boolean> onEventThread = new CopyOnWriteArrayList<Boolean>();
    model.addTableModelListener(new TableModelListener()
    {
      public void tableChanged(TableModelEvent e)
      {
        onEventThread.add(SwingUtilities.isEventDispatchThread());
      }
    });
    // as a filter activation clears them on the event log's worker thread
    model.clearAllEvents();
    // clearAllEvents runs on the test thread, not the event thread. This empty invokeAndWait
    // drains the event queue, so any notification posted from there has run before the check.
    // "[true]" means one notification, delivered on the event thread.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
      }
    });
    assertEquals("[true]", onEventThread.toString());
  }
  
  private static void waitForRow(final Component section, final String text)
  {
    TestUtils.wait(TIMEOUT, 100, "an event with '" + text + "' in the event log", new Condition()
    {
      public boolean check()
      {
        // Takes the first JTable in the section and scans every cell. String.valueOf turns a null
        // cell into the text "null", so no cell is skipped.
        JTable table = find(section, JTable.class);
        for (int row = 0; row < table.getRowCount(); row++)
        {
          for (int col = 0; col < table.getColumnCount(); col++)
          {
            if (String.valueOf(table.getValueAt(row, col)).contains(text))
            {
              return true;
            }
          }
        }
        return false;
      }
    });
  }
  
  public void testPaletteComponentsSavedAndLaunched() throws Exception
  {
    // Recording starts before the device and widget exist, so warnings from startup are caught
    // too.
    final List<String> warnings = recordWarnings();
    final DefaultDeviceContext device = createVirtualDevice("v1");
    // The device starts at int 2, normal "b" and float 12.5. These values drive the radio
    // selection, the combo box options and selection, and the gauge.
    device.setVariableField("int", "int", 2, getCallerController());
    device.setVariableField("normal", "string", "b", getCallerController());
    device.setVariableField("float", "float", 12.5f, getCallerController());
    
    // two radio buttons of the default group and a list, as dropped from the palette, with a combo
    // box whose options are set at start, a date-time picker, a LED display, a bubble chart, a mixed
    // chart with a chart inside and a steel gauge
    WidgetTemplate template = new WidgetTemplate();
    template.setRootPanel(new WRootPanel());
    template.getRootPanel().setWidth(600);
    template.getRootPanel().setHeight(500);
    // The radio values 1 and 2 are what buttonGroup1's selectedValue reads and writes through the
    // int field.
    WRadioButton one = new WRadioButton("radio1");
    one.setText("One");
    one.setValue(1);
    WRadioButton two = new WRadioButton("radio2");
    two.setText("Two");
    two.setValue(2);
    WList list = new WList("list1");
    // A LinkedHashMap keeps Valve X at index 0 and Valve Y at index 1, which is the cell clicked
    // later.
    Map<String, Object> valves = new LinkedHashMap<String, Object>();
    valves.put("Valve X", "valveX");
    valves.put("Valve Y", "valveY");
    list.setListItems(valves);
    list.setSelectedItems(new LinkedList<Object>());
    WBubbleChart bubble = new WBubbleChart("bubbleChart1");
    // The format string "{3} at {1}" is asserted later on the bubble chart's context variable.
    bubble.setXYZBaseToolTipGenerator(new StandardXYZToolTipGenerator("{3} at {1}", new DecimalFormat("0.0"), new DecimalFormat("0.0"), new DecimalFormat("0.00")));
    WMixedXYChart mixed = new WMixedXYChart("mixedXYChart1");
    WXYLineChart inner = new WXYLineChart("xyLineChart1");
    mixed.add(inner);
    // a property that the mixed chart gives the charts inside it
    inner.setPointCount(25);
    // the gauge holds the value when its render is made, as when the binding comes first
    WRadialGauge radial = new WRadialGauge("radialGauge1");
    radial.setValue(12.5);
    // Components 0 to 5 go down column 0; the charts and the gauge at indexes 6 to 8 are sized 240
    // by 120.
    WComponent[] components = { one, two, list, new WComboBox("combo1"), new WDateTimePicker("picker1"), new WLedDisplay("led1"), bubble, mixed, radial };
    for (int i = 0; i < components.length; i++)
    {
      WGridConstraints cell = new WGridConstraints();
      // the charts and the gauge, small, beside the rows not clicked
      if (i >= 6)
      {
        components[i].setSize(new Point(240, 120));
      }
      // i / 6 puts indexes 0 to 5 in column 0 and 6 to 8 in column 1. i - 3 maps 6, 7 and 8 to
      // rows 3, 4 and 5, leaving column 1 empty beside radio1, radio2 and list1, which are
      // clicked: bubbleChart1 goes to (1, 3), mixedXYChart1 to (1, 4) and radialGauge1 to (1, 5).
      cell.setGridx(i / 6);
      cell.setGridy(i < 6 ? i : i - 3);
      template.getRootPanel().add(components[i], cell);
    }
    String v1 = "users.admin.devices.v1";
    // Bindings whose target is a form component read from the device, and those whose target is a
    // device field write back from the form; the EvaluationOptions flags differ between the two
    // kinds.
    template.addBinding(new Binding("form/picker1:date", "{" + v1 + ":date$date}"), new EvaluationOptions(true, true));
    template.addBinding(new Binding("form/led1:text", "{" + v1 + ":int$int}"), new EvaluationOptions(true, true));
    template.addBinding(new Binding("form/buttonGroup1:selectedValue", "{" + v1 + ":int$int}"), new EvaluationOptions(true, true));
    template.addBinding(new Binding(v1 + ":int$int", "{form/buttonGroup1:selectedValue}"), new EvaluationOptions(false, true));
    template.addBinding(new Binding(v1 + ":string$string", "{form/list1:selectedItems$value}"), new EvaluationOptions(false, true));
    // The options table has two rows. The second description is "Valve B" followed by the int
    // field: int 2 gives "Valve B2", and after the radio click sets 1 it becomes "Valve B1". Both
    // texts are what the combo box is expected to show.
    template.addBinding(new Binding("form/combo1:options", "table(\"<<value><S>><<description><S>>\", \"a\", \"Valve A\", \"b\", \"Valve B\" + {" + v1 + ":int$int})"), new EvaluationOptions(true, true));
    // The combo box selection and the normal field are bound both ways. The final check that
    // normal is still "b" shows that resetting the options wrote no selection back.
    template.addBinding(new Binding("form/combo1:selectedItem", "{" + v1 + ":normal$string}"), new EvaluationOptions(true, true));
    template.addBinding(new Binding(v1 + ":normal$string", "{form/combo1:selectedItem$selectedItem}"), new EvaluationOptions(false, true));
    template.addBinding("form/radialGauge1:value", "{" + v1 + ":float$float}", true, true);
    String xml = WidgetExport.exportToXML(template);
    Context palette = createWidget("w4", xml);
    // The server's stored template must equal the exported XML exactly, so nothing is rewritten on
    // creation.
    assertEquals(xml, getServerContext(ContextUtils.widgetContextPath(DEFAULT_OWNER, "w4")).getVariable("childInfo", getCallerController()).rec().getString("template"));
    
    InvokeActionOperation.invoke("launch", palette, client, null);
    final SwingWidgetComponent shown = find(SwingWidgetComponent.class);
    TestUtils.wait(TIMEOUT, 100, "the radio button of the device's value selected and the combo box showing its option", new Condition()
    {
      public boolean check()
      {
        JComboBox combo = find(shown, JComboBox.class);
        // "Two" is found by its exact text. It must be selected and "One" not, because int is 2;
        // the combo box must show the option whose value is b.
        return button(shown, "Two") != null && button(shown, "Two").isSelected() && !button(shown, "One").isSelected() && combo != null && "Valve B2".equals(combo.getSelectedItem());
      }
    });
    final Radial gauge = find(Radial.class);
    TestUtils.wait(TIMEOUT, 100, "the gauge's pointer and display showing 12.5", new Condition()
    {
      public boolean check()
      {
        // The steel gauge's pointer value and its LCD value must both reach 12.5.
        return gauge.getValue() == 12.5 && gauge.getLcdValue() == 12.5;
      }
    });
    AbstractSwingViewer viewer = shown.getEngine().getViewer();
    // The tooltip generator set on the bubble chart must reach its runtime context with its format
    // string unchanged.
    assertEquals("{3} at {1}", viewer.getComponentContextByName("bubbleChart1").getVariable(WBubbleChart.V_XYZ_BASE_TOOL_TIP_GENERATOR).rec().getString("formatString"));
    // the chart inside draws on the mixed chart's second domain axis
    assertEquals(2, viewer.getComponentContextByName("xyLineChart1").getVariable("domainAxisIndex").rec().getInt(0).intValue());
    // The point count set on the inner chart must still be 25 on its runtime component.
    assertEquals(25, ((WXYLineChart) viewer.getComponentContextByName("xyLineChart1").getComponent()).getPointCount());
    
    // a radio button clicked writes its value, which comes back equal and starts no new round, and
    // sets the combo box's options again
    final AbstractButton radio = button(shown, "One");
    // Clicks the centre of the "One" button. The area is a one-pixel rectangle at the button's
    // middle.
    click(radio, new Rectangle(radio.getWidth() / 2, radio.getHeight() / 2, 1, 1));
    // The click must write 1 into the int field; the equal value coming back must leave "One"
    // selected.
    waitForValue(device, "int", "int", 1);
    assertTrue(button(shown, "One").isSelected());
    TestUtils.wait(TIMEOUT, 100, "the combo box showing its option anew", new Condition()
    {
      public boolean check()
      {
        return "Valve B1".equals(find(shown, JComboBox.class).getSelectedItem());
      }
    });
    
    // a list item clicked is written and shown selected
    final JList items = find(shown, JList.class);
    // getCellBounds(1, 1) gives the row of Valve Y. Its value "valveY" must arrive in the string
    // field through the selectedItems binding.
    click(items, items.getCellBounds(1, 1));
    waitForValue(device, "string", "string", "valveY");
    TestUtils.wait(TIMEOUT, 100, "the clicked list item shown selected", new Condition()
    {
      public boolean check()
      {
        JList shownList = find(shown, JList.class);
        return shownList != null && "Valve Y".equals(shownList.getSelectedValue());
      }
    });
    
    // the options set select none of their own
    assertEquals("b", device.getVariable("normal", getCallerController()).rec().getString("string"));
    // Recording is stopped before the assertion, so the appender is gone even if the list is not
    // empty.
    stopRecording();
    assertEquals("[]", warnings.toString());
  }
  
  public void testDataTableEditorCellEditReachesServer() throws Exception
  {
    DefaultDeviceContext device = createVirtualDevice("v1");
    // Rows use the format of the device's table variable. The loop writes row1/11, row2/22 and
    // row3/33.
    DataTable rows = new DataTable(device.getVariableDefinition("table").getFormat());
    for (int i = 1; i <= 3; i++)
    {
      rows.addRecord().setValue("string", "row" + i).setValue("int", i * 11);
    }
    device.setVariable("table", getCallerController(), rows);
    
    WidgetTemplate template = new WidgetTemplate();
    template.setRootPanel(new WRootPanel());
    template.getRootPanel().add(new WDataTableEditor("editor1"));
    String v1 = "users.admin.devices.v1";
    // The first binding shows the device table in the editor; the second writes the editor's table
    // back to the device.
    template.addBinding(new Binding("form/editor1:dataTable", "{" + v1 + ":table}"), new EvaluationOptions(true, false));
    template.addBinding(new Binding(v1 + ":table", "{form/editor1:dataTable$dataTable}"), new EvaluationOptions(false, true));
    Context editorWidget = createWidget("w5", WidgetExport.exportToXML(template));
    
    InvokeActionOperation.invoke("launch", editorWidget, client, null);
    final SwingWidgetComponent shown = find(SwingWidgetComponent.class);
    TestUtils.wait(TIMEOUT, 100, "the device's table shown in the editor", new Condition()
    {
      public boolean check()
      {
        DataTableEditor editor = find(shown, DataTableEditor.class);
        return editor != null && editor.getTable().getRowCount() == 3;
      }
    });
    
    // "99" typed into the first row's integer cell
    SwingUtilities.invokeAndWait(new Runnable()
    {
      // The edit runs on the event thread, as Swing requires for JTable editing.
      public void run()
      {
        JTable table = find(shown, DataTableEditor.class).getTable();
        int column = 0;
        // Scans the headers from left to right for the localized "integer" name and stops at the
        // first match.
        while (!Cres.get().getString("integer").equals(table.getColumnName(column)))
        {
          column++;
        }
        // editCellAt opens the cell editor, the text field inside it receives "99", and
        // stopCellEditing commits the value into the table model.
        table.editCellAt(0, column);
        find(table.getEditorComponent(), JTextField.class).setText("99");
        table.getCellEditor().stopCellEditing();
      }
    });
    
    // waitForValue reads the first record through rec(), which is the row edited; its int field
    // must become the Integer 99.
    waitForValue(device, "table", "int", 99);
  }
  
  private Context createWidget(String name, String template) throws Exception
  {
    // The bean carries only the name and the template XML. It is turned into a DataTable for the
    // server's "create" function.
    Widget bean = new Widget();
    bean.setName(name);
    bean.setTemplate(template);
    // Creation goes through the server's widgets context for the default owner, using the caller
    // controller.
    getContextManager().get(ContextUtils.widgetsContextPath(DEFAULT_OWNER), getCallerController()).callFunction("create", getCallerController(), bean.toDataTable());
    final String path = ContextUtils.widgetContextPath(DEFAULT_OWNER, name);
    // The client learns of the new widget later, so this polls the client's context manager until
    // the path resolves. The client-side context is returned, because actions are invoked on it.
    TestUtils.wait(TIMEOUT, 100, "the widget " + name + " in the client's tree", new Condition()
    {
      public boolean check()
      {
        return client.getContextManager().get(path) != null;
      }
    });
    return client.getContextManager().get(path);
  }
  
  /**
   * Waits for the template of the widget w1 saved with the component of the resource ID.
   */
  private void waitForSavedTemplate(final String resourceId)
  {
    // Reads the server copy of w1's template. An exception, for example while the variable is
    // being rewritten, counts as not yet saved.
    TestUtils.wait(TIMEOUT, 100, "the template saved with " + resourceId, new Condition()
    {
      public boolean check()
      {
        try
        {
          return getServerContext(ContextUtils.widgetContextPath(DEFAULT_OWNER, "w1")).getVariable("childInfo", getCallerController()).rec().getString("template").contains("resourceID=\"" + resourceId + "\"");
        }
        catch (Exception ex)
        {
          return false;
        }
      }
    });
  }
  
  private static void disposeWindows() throws Exception
  {
    // Every window, showing or not, is disposed on the event thread, and the call returns only
    // when that is done.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        for (Window window : Window.getWindows())
        {
          window.dispose();
        }
      }
    });
  }
  
  /**
   * Waits for a showing component of the type in a window.
   */
  private static <T extends Component> T find(final Class<T> type) throws Exception
  {
    // Only showing windows are searched, and the first depth-first match wins. A one-element array
    // carries the result out of the Condition.
    final Object[] found = new Object[1];
    TestUtils.wait(TIMEOUT, 100, "a " + type.getSimpleName() + " shown", new Condition()
    {
      public boolean check()
      {
        for (Window window : Window.getWindows())
        {
          found[0] = window.isShowing() ? find(window, type) : null;
          if (found[0] != null)
          {
            return true;
          }
        }
        return false;
      }
    });
    // The match is cast back to the requested type; a timeout in the wait ends the test before
    // this line.
    return type.cast(found[0]);
  }
  
  /**
   * Depth-first and pre-order: the component itself is checked before its children, and null means
   * no match anywhere below it.
   */
  private static <T> T find(Component component, Class<T> type)
  {
    if (type.isInstance(component))
    {
      return type.cast(component);
    }
    if (component instanceof Container)
    {
      for (Component child : ((Container) component).getComponents())
      {
        T found = find(child, type);
        if (found != null)
        {
          return found;
        }
      }
    }
    return null;
  }
  
  /**
   * Reads the first record of the variable and compares the field with equals, so the value's type
   * must match. Passing 1 compares an Integer, and the comparison fails against any other numeric
   * type.
   */
  private static void waitForValue(final Context context, final String variable, final String field, final Object value)
  {
    TestUtils.wait(TIMEOUT, 100, variable + " of " + context.getName() + " set to " + value, new Condition()
    {
      public boolean check()
      {
        try
        {
          // A null caller controller is passed here. Any exception while reading counts as not yet
          // set.
          return value.equals(context.getVariable(variable, null).rec().getValue(field));
        }
        catch (Exception ex)
        {
          return false;
        }
      }
    });
  }
  
  /**
   * Matches exact button text. Like find, it returns the first match in depth-first order, or
   * null.
   */
  private static AbstractButton button(Component component, String text)
  {
    if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText()))
    {
      return (AbstractButton) component;
    }
    if (component instanceof Container)
    {
      for (Component child : ((Container) component).getComponents())
      {
        AbstractButton found = button(child, text);
        if (found != null)
        {
          return found;
        }
      }
    }
    return null;
  }
  
  /**
   * Clicks the middle of an area of a showing component with the mouse.
   */
  private static void click(final Component component, final Rectangle area) throws Exception
  {
    // Polls until the component is showing, then converts the area's middle to screen coordinates
    // on the event thread. For example, a component at (300, 400) with an area of (0, 18, 120, 18)
    // gives (360, 427).
    final Point[] point = new Point[1];
    TestUtils.wait(TIMEOUT, 100, "the " + component.getClass().getSimpleName() + " shown", new Condition()
    {
      public boolean check()
      {
        try
        {
          SwingUtilities.invokeAndWait(new Runnable()
          {
            public void run()
            {
              // isShowing and a non-zero height are checked before getLocationOnScreen, which
              // throws for a component that is off screen.
              point[0] = component.isShowing() && component.getHeight() > 0 ? new Point(component.getLocationOnScreen().x + area.x + area.width / 2, component.getLocationOnScreen().y + area.y + area.height / 2) : null;
            }
          });
        }
        catch (Exception ex)
        {
          return false;
        }
        return point[0] != null;
      }
    });
    // The click is a real press and release of the left button at that point, so whatever is on
    // top of the screen there receives it.
    Robot robot = new Robot();
    robot.mouseMove(point[0].x, point[0].y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
  }
  
  /**
   * Records the warnings and errors of the widgets and their bindings until stopRecording.
   */
  private static List<String> recordWarnings()
  {
    // Thread-safe list, because the appender receives events from whichever thread logs them.
    final List<String> warnings = new CopyOnWriteArrayList<String>();
    AbstractAppender appender = new AbstractAppender("widgetWarnings", null, null, true, Property.EMPTY_ARRAY)
    {
      @Override
      public void append(LogEvent event)
      {
        // Both the widget and the binding loggers are kept. A thrown exception is appended after
        // ": ", so a failing message shows its cause.
        if ("ag.widgets".equals(event.getLoggerName()) || "ag.bindings".equals(event.getLoggerName()))
        {
          warnings.add(event.getMessage().getFormattedMessage() + (event.getThrown() != null ? ": " + event.getThrown() : ""));
        }
      }
    };
    appender.start();
    LoggerContext logging = (LoggerContext) LogManager.getContext(false);
    // Attached to the root logger at WARN, so only warnings and errors reach the list.
    logging.getConfiguration().getRootLogger().addAppender(appender, Level.WARN, null);
    logging.updateLoggers();
    return warnings;
  }
  
  private static void stopRecording()
  {
    // Removes the appender by the name "widgetWarnings" given in recordWarnings. Without this call
    // it would keep collecting into a list no test reads.
    LoggerContext logging = (LoggerContext) LogManager.getContext(false);
    logging.getConfiguration().getRootLogger().removeAppender("widgetWarnings");
    logging.updateLoggers();
  }
  
  public void testLaunchedGraphPlacesNodesApart() throws Exception
  {
    // three devices linked by their topology settings, one link l2, one l3
    DefaultDeviceContext a = createVirtualDevice("a");
    // Devices a, b and c give the graph three nodes. The topology variable on a holds the two
    // links.
    DefaultDeviceContext b = createVirtualDevice("b");
    DefaultDeviceContext c = createVirtualDevice("c");
    // The topology variable is added to a with the Link format, so a's links can be stored in it.
    a.addVariableDefinition(new VariableDefinition("topology", Link.FORMAT, true, true, "Topology", "custom"));
    DataTable links = new SimpleDataTable(Link.FORMAT);
    links.addRecord().setValue("type", "l2").setValue("source", a.getPath()).setValue("target", b.getPath());
    links.addRecord().setValue("type", "l3").setValue("source", a.getPath()).setValue("target", c.getPath());
    // Link l2 goes from a to b and link l3 from a to c, two edges in all.
    a.setVariable("topology", getCallerController(), links);
    
    WidgetTemplate template = new WidgetTemplate();
    template.setRootPanel(new WRootPanel());
    WGraph graph = new WGraph("graph1");
    graph.setProvider("network");
    template.getRootPanel().add(graph);
    InvokeActionOperation.invoke("launch", createWidget("w6", WidgetExport.exportToXML(template)), client, null);
    
    // Waits for the JUNG viewer that the launched graph renders into.
    final VisualizationViewer<Vertex, Edge> viewer = find(VisualizationViewer.class);
    TestUtils.wait(TIMEOUT, 100, "the three nodes and two links of the graph apart within its laid-out size", new Condition()
    {
      public boolean check()
      {
        Layout<Vertex, Edge> layout = viewer.getGraphLayout();
        Dimension size = layout.getSize();
        // The layout must hold all three nodes and both links, and its size must be non-zero and
        // equal the viewer parent's size, so the check runs on the final layout.
        if (layout.getGraph().getVertexCount() != 3 || layout.getGraph().getEdgeCount() != 2 || size.width == 0 || !size.equals(viewer.getParent().getSize()))
        {
          return false;
        }
        // Each node must be at least 20 units from every node placed before it and inside the
        // range 0 to width by 0 to height.
        List<Point2D> points = new LinkedList<Point2D>();
        for (Vertex vertex : layout.getGraph().getVertices())
        {
          Point2D point = layout.transform(vertex);
          for (Point2D other : points)
          {
            if (point.distance(other) < 20)
            {
              return false;
            }
          }
          points.add(point);
          if (point.getX() < 0 || point.getY() < 0 || point.getX() > size.width || point.getY() > size.height)
          {
            return false;
          }
        }
        return true;
      }
    });
  }
  
  public void testGraphModeBoundAtStartupTakenByFirstRender() throws Exception
  {
    final List<String> warnings = recordWarnings();
    WidgetTemplate template = new WidgetTemplate();
    template.setRootPanel(new WRootPanel());
    WGraph graph = new WGraph("graph1");
    graph.setProvider("network");
    template.getRootPanel().add(graph);
    // Binds the graph's mode to the constant 1. The binding is evaluated at startup, before the
    // first render.
    template.addBinding("form/graph1:mode", "1", true, false);
    InvokeActionOperation.invoke("launch", createWidget("w9", WidgetExport.exportToXML(template)), client, null);
    
    // the mode set before the first render has made the viewer is read by that render
    find(VisualizationViewer.class);
    // Once the viewer exists, the first render has run; recording stops, and the list must be
    // empty.
    stopRecording();
    assertEquals("[]", warnings.toString());
  }
  
  public void testGraphRenderedAgainAfterBoundPeriodChange() throws Exception
  {
    DefaultDeviceContext device = createVirtualDevice("v1");
    device.setVariableField("int", "int", 0, getCallerController());
    WidgetTemplate template = new WidgetTemplate();
    template.setRootPanel(new WRootPanel());
    WGraph graph = new WGraph("graph1");
    graph.setProvider("network");
    template.getRootPanel().add(graph);
    // The update period follows the device's int field, which starts at 0.
    template.addBinding("form/graph1:updatePeriod", "{users.admin.devices.v1:int$int}", true, true);
    InvokeActionOperation.invoke("launch", createWidget("w10", WidgetExport.exportToXML(template)), client, null);
    
    final SwingWidgetComponent shown = find(SwingWidgetComponent.class);
    final VisualizationViewer first = find(VisualizationViewer.class);
    // Changing the period to 3600000 makes the graph render again into a new panel.
    device.setVariableField("int", "int", 3600000, getCallerController());
    
    // the panel made again for the new period shows a graph of its own, not "Loading"
    TestUtils.wait(TIMEOUT, 100, "the graph rendered again in its new panel", new Condition()
    {
      // The new viewer must be a different instance from the first one and be showing.
      public boolean check()
      {
        VisualizationViewer viewer = find(shown, VisualizationViewer.class);
        return viewer != null && viewer != first && viewer.isShowing();
      }
    });
  }
  
  public void testGraphRefreshedOncePerPeriodOnEventThreadAfterProviderChanges() throws Exception
  {
    DefaultDeviceContext device = createVirtualDevice("v1");
    device.setVariableField("string", "string", "network", getCallerController());
    WidgetTemplate template = new WidgetTemplate();
    template.setRootPanel(new WRootPanel());
    WGraph graph = new WGraph("graph1");
    graph.setProvider("network");
    graph.setLayout(WGraph.LAYOUT_CIRCLE);
    // The 250 update period is the basis of the refresh bound checked at the end.
    graph.setUpdatePeriod(250);
    template.getRootPanel().add(graph);
    template.addBinding("form/graph1:provider", "{users.admin.devices.v1:string$string}", true, true);
    InvokeActionOperation.invoke("launch", createWidget("w11", WidgetExport.exportToXML(template)), client, null);
    
    final SwingWidgetComponent shown = find(SwingWidgetComponent.class);
    VisualizationViewer viewer = find(VisualizationViewer.class);
    // each provider change renders the graph again, into a viewer of its own
    for (String provider : new String[] { "l2", "network" })
    {
      // Each value is set in turn and waited on before the next, so each provider change is seen
      // as its own render.
      device.setVariableField("string", "string", provider, getCallerController());
      final VisualizationViewer previous = viewer;
      TestUtils.wait(TIMEOUT, 50, "the graph rendered again for " + provider, new Condition()
      {
        public boolean check()
        {
          VisualizationViewer current = find(shown, VisualizationViewer.class);
          return current != null && current != previous && current.isShowing();
        }
      });
      // The viewer found after each wait becomes the reference for the next round, and after the
      // loop it is the one being watched.
      viewer = find(shown, VisualizationViewer.class);
    }
    final VisualizationModel model = viewer.getModel();
    // An identity set counts distinct layout objects rather than change events, so several events
    // for one refresh count once. It is synchronized because the listener may run on any thread.
    final Set<Object> layouts = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
    final List<Boolean> onEventThread = new CopyOnWriteArrayList<Boolean>();
    model.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        if (layouts.add(model.getGraphLayout()))
        {
          // The thread is recorded only for a layout not seen before, that is, once per refresh.
          onEventThread.add(SwingUtilities.isEventDispatchThread());
        }
      }
    });
    // 2.5 seconds cover about ten 250 periods. At most 12 distinct layouts leaves room for timing
    // slack, and any refresh set off the event thread shows as false.
    Thread.sleep(2500);
    // one refresh each 250 ms period, not one for each render, and each set on the event thread
    assertTrue(layouts.size() + " refreshes in 2.5 s", layouts.size() > 0 && layouts.size() <= 12);
    assertFalse(onEventThread.toString(), onEventThread.contains(false));
  }
  
  public void testMixedChartRedrawnAfterBoundValueChange() throws Exception
  {
    DefaultDeviceContext device = createVirtualDevice("v1");
    device.setVariableField("int", "int", 20, getCallerController());
    
    WidgetTemplate template = new WidgetTemplate();
    template.setRootPanel(new WRootPanel());
    WMixedCategoryChart mixed = new WMixedCategoryChart("mixedCategoryChart1");
    mixed.add(new WBarChart("barChart1"));
    template.getRootPanel().add(mixed);
    // A one-row source table, series s and category c, whose value is the device's int field: 20
    // at first, then 57.
    template.addBinding(new Binding("form/barChart1:sourceData", "table(\"<<series><S>><<category><S>><<value><F>>\", \"s\", \"c\", {users.admin.devices.v1:int$int})"), new EvaluationOptions(true, true));
    InvokeActionOperation.invoke("launch", createWidget("w7", WidgetExport.exportToXML(template)), client, null);
    
    final SwingWidgetComponent shown = find(SwingWidgetComponent.class);
    // The bar must show 20 first. After the field changes, the same chart must be redrawn with 57.
    waitForBar(shown, 20);
    device.setVariableField("int", "int", 57, getCallerController());
    waitForBar(shown, 57);
  }
  
  /**
   * Waits for the chart inside the widget's mixed chart drawn with a bar of the value, and no
   * "Loading" shown in its place.
   */
  private static void waitForBar(final Component shown, final double value)
  {
    TestUtils.wait(TIMEOUT, 100, "the inner chart's bar of " + value + " drawn", new Condition()
    {
      public boolean check()
      {
        ChartPanel panel = find(shown, ChartPanel.class);
        JLabel label = find(shown, JLabel.class);
        // Fails while the chart panel is missing or hidden, or while the first JLabel found is
        // showing the localized "wLoading" text.
        if (panel == null || !panel.isShowing() || label != null && label.isShowing() && Cres.get().getString("wLoading").equals(label.getText()))
        {
          return false;
        }
        CategoryPlot plot = panel.getChart().getCategoryPlot();
        // Every dataset of the plot is checked, and one with exactly one row, one column and the
        // value passes.
        for (int i = 0; i < plot.getDatasetCount(); i++)
        {
          CategoryDataset data = plot.getDataset(i);
          if (data != null && data.getRowCount() == 1 && data.getColumnCount() == 1 && data.getValue(0, 0).doubleValue() == value)
          {
            return true;
          }
        }
        return false;
      }
    });
  }
  
  public void testGuiBuilderDropsSteelGaugeGraphAndSimpleGauge() throws Exception
  {
    InvokeActionOperation.invoke("editTemplate", widget, client, null);
    
    final GUIBuilder builder = find(GBWorkPane.class).getGuiBuilder();
    final String[] keys = { "radialGauge", "graph", "gauge" };
    // not waited for: an error dialog of a drop waits for its user
    SwingUtilities.invokeLater(new Runnable()
    {
      // The drops are queued with invokeLater. The invokeAndWait after them is queued behind, so
      // it runs only once every drop has finished.
      public void run()
      {
        // each dropped from the palette in a new row under the drawing, a changes step each
        for (String key : keys)
        {
          // The root panel's editable component is looked up again for each drop. drawing1 is
          // passed so each new component is placed below it.
          ContainerGridEditableComponent root = (ContainerGridEditableComponent) builder.getComponentRenderer("").getEditableComponent();
          // Saves are stopped around the import and switched back on afterwards. addChangesStep
          // then records each drop as its own undo step, keyed by the new resource ID.
          builder.getTemplateChangesManager().setStopSaves(true);
          TemplateResourceNode node = ComponentTransferHelper.importComponentIntoGrid(root, new TemplateComponent(key, null, key), builder.getResourcesFrame().getResTree().getTreeModel(), builder,
              builder.getViewer().getComponentContextByName("drawing1"), false, false, true, false);
          builder.getTemplateChangesManager().setStopSaves(false);
          builder.getTemplateChangesManager().addChangesStep(node.getResource().getID());
        }
      }
    });
    final List<Boolean> shown = new LinkedList<Boolean>();
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        for (String key : keys)
        {
          // Each dropped component gets the ID of its key plus "1" (radialGauge1, graph1, gauge1),
          // and each editable component must be showing.
          shown.add(builder.getComponentRenderer(key + "1").getEditableComponent().isShowing());
        }
      }
    });
    assertEquals("[true, true, true]", shown.toString());
    // the simple gauge's drop is a step of its own: undo takes it away and leaves the graph
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        // Undo removes only the last step, the simple gauge's drop, so gauge1 disappears while
        // graph1 stays.
        builder.getTemplateChangesManager().undo();
      }
    });
    assertNull(WidgetComponentUtils.getComponentByName(builder.getWidget(), "gauge1"));
    assertNotNull(WidgetComponentUtils.getComponentByName(builder.getWidget(), "graph1"));
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        // Redo restores gauge1 before done(). The saved template must then contain gauge1, which
        // waitForSavedTemplate checks.
        builder.getTemplateChangesManager().redo();
      }
    });
    builder.done();
    
    waitForSavedTemplate("gauge1");
    disposeWindows();
    
    // The builder is reopened after the first one is disposed; all three components must have
    // renderers in it.
    InvokeActionOperation.invoke("editTemplate", widget, client, null);
    GUIBuilder reopened = find(GBWorkPane.class).getGuiBuilder();
    for (String key : keys)
    {
      assertNotNull(key, reopened.getComponentRenderer(key + "1"));
    }
  }
  
  public void testGaugeClonesHaveOwnViews() throws Exception
  {
    WSimpleGauge simpleGauge = new WSimpleGauge("gauge1");
    WSimpleGauge simpleCopy = simpleGauge.clone();
    // Moving the copy's view to x 0.25 must leave the original at 0, so the clone has a view
    // object of its own.
    simpleCopy.getView().setX(0.25f);
    assertEquals(0f, simpleGauge.getView().getX());
    assertEquals(0.25f, simpleCopy.getView().getX());
    
    WGauge gauge = new WGauge("gauge2");
    WGauge copy = gauge.clone();
    // The same check for WGauge: the original view stays at 0 while the copy's becomes 0.25.
    copy.getView().setX(0.25f);
    assertEquals(0f, gauge.getView().getX());
    assertEquals(0.25f, copy.getView().getX());
  }
}
