/*
 * Drives the GUI builder's drag-and-drop editing end to end with real mouse and keyboard input.
 * Each test starts the builder on a template, moves the pointer through AGRobot, polls the
 * builder's model with Condition objects via TestUtils.wait, and then checks the resulting widget
 * tree, layout constraints, bindings or rendered pixels. setUp connects and logs in to a server on
 * this machine and opens a two-label template. Several tests replace that template with
 * grid-layout templates built by the static helpers near the end. tearDown stops the builder and
 * disconnects, so each test gets a fresh builder and server session. The tests read screen pixels
 * and send OS-level input, so they need a visible display.
 */
package com.renretec.aggregate.client.guibuilder;

import abbot.finder.ComponentNotFoundException;
import abbot.finder.MultipleComponentsFoundException;
import abbot.tester.ComponentLocation;

import com.jidesoft.docking.DefaultDockableHolder;
import com.jidesoft.docking.DockableFrame;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.component.WPanel;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.mixed.WMixedXYChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYLineChart;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.context.WLabelContext;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.widget.runtime.TestWidgets;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.ComponentTestCase;
import com.renretec.aggregate.component.entityselector.EntityNode;
import com.renretec.aggregate.component.entityselector.EntitySelector;
import com.renretec.aggregate.resource.Resource;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;

public class TestGuiBuilderDND extends ComponentTestCase {
    /**
     * Created once in the constructor and used by every test. Each pointer position it takes is
     * relative to the component passed with it, not to the screen.
     */
    private AGRobot            robot;
    private static final String PANEL1           = "panel1";
    /**
     * Grab offset, in pixels, inside the dragged component where drags of palette items and
     * rendered labels start.
     */
    private static final int   DX                = 5;
    private static final int   DY                = 6;
    
    private static final String MIXED_CHART1 = "mixedChart1";
    private static final String LINE_CHART1  = "lineChart1";

    private JFrame frame;

    /**
     * Server session opened and logged in by setUp and handed to the builder; tearDown disconnects
     * it.
     */
    private RemoteServerController rlc;
    private GUIBuilder             builder;

    /**
     * Creating a robot throws AWTException when the graphics environment is headless. It is
     * rethrown unchecked, so constructing the test fails immediately instead of failing later
     * inside each test.
     */
    public TestGuiBuilderDND() {
        try {
            this.robot = createRobot();
        } catch (AWTException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // BasicConfigurator attaches a console appender to the log4j root logger. The ag.core
        // logger is then limited to INFO and above.
        BasicConfigurator.configure();
        LogManager.getLogger("ag.core").setLevel(Level.INFO);
        // The resource manager is initialized from the client jar in the configured home directory
        // before any builder UI is created.
        ResourceManager.initialize(ComponentHelper.getConfig().getHomeDirectory() + "custom-client.jar", Resource.class);
        frame = new JFrame();
        frame.setTitle("Widget Test Window");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        final String serverAddress = "localhost";
        final int serverPort = RemoteServer.DEFAULT_PORT;

        // Every test needs a server on this machine at the default port. The session is connected
        // and logged in before the builder starts, because the builder is given this controller.
        RemoteServer rls = new RemoteServer(serverAddress, serverPort, "admin", "admin");
        rlc = new RemoteServerController(rls, true);
        rlc.connect();
        rlc.login();

        // All tests start from the two-label template. Waiting for the properties editor keeps a
        // test from clicking or dragging before that part of the builder is ready.
        WidgetTemplate wt = TestGUIBuilder.createWidgetWith2Labels();
        builder = TestGUIBuilder.runGuiBuilder(wt, rlc);
        TestGUIBuilder.waitForPropertiesEditor(builder);
    }

    /**
     * Drags the first palette tool into the work area at (60,20) and checks the green
     * drop-suggestion outline on screen. It then drops and expects a third label, placed with
     * absolute constraints at x 40, y 10.
     */
    public void testAddNewLabelByDrag() throws AWTException, InterruptedException, InvocationTargetException {
        //Find a label component for dragging from palette
        DockableFrame palette = builder.getDockableHolder().getDockingManager().getFrame("Palette");
        // The palette's content pane holds a tabbed pane. Its first tab is a scroll pane that
        // wraps a toolbar, and the first toolbar item is the one dragged.
        JScrollPane sp = (JScrollPane)((JTabbedPane) palette.getContentPane().getComponent(0)).getComponentAt(0);
        JToolBar compsBar1 = (JToolBar)sp.getViewport().getComponent(0);
        Component comp1 = compsBar1.getComponent(0);
        JComponent mc = builder.getViewer().getMainTemlateComponent();
        // The drop happens later, at the same point (60,20), after the on-screen colour check.
        robot.drag(comp1, DX, DY);
        robot.dragOver(mc, 60, 20);
        //check for drop suggestion rectangle
        Robot awtRobot = new Robot();
        Point location = mc.getLocationOnScreen();
        int x = location.x + 60 - 20;
        int y = location.y + 20 - 10;
        Color color = awtRobot.getPixelColor(x, y);
        assertEquals(Color.GREEN.darker(), color);
        robot.drop(mc, 60, 20);
        // Gives the drop time to reach the template before the new label's context is looked up.
        robot.delay(500);
        // label3 follows the two labels of the setUp template, so the first palette tool is
        // expected to create a label.
        WComponentContext lab3 = getComponentContext("label3");
        assertNotNull(lab3);
        WContainerContext<WComponentContext, WContainer> root = builder.getViewer().getParentContext(lab3);
        // The setUp template's root uses absolute layout, which is why this cast holds. The
        // expected x 40 and y 10 equal the point whose colour was sampled.
        WAbsoluteConstraints cs = (WAbsoluteConstraints) root.getComponent()
                .getChildConstraints(lab3.getComponent());

        assertEquals(10, cs.getY());
        assertEquals(40, cs.getX());
    }

    /**
     * Protected, so a subclass can supply another robot. The abbot system properties are set
     * before the AGRobot is constructed so they apply to it. setEventMode is a static call and
     * sets the event mode for the robot class, not only for this instance.
     */
    protected AGRobot createRobot() throws AWTException {
        System.setProperty("abbot.robot.mode", "robot");
        // Disable verification after each event
        System.setProperty("abbot.robot.verify", "false");
        final AGRobot robot = new AGRobot();
        AGRobot.setEventMode(abbot.tester.Robot.EM_ROBOT);
        return robot;
    }

    /**
     * Drags an entity from the entity selector tree onto the work area and confirms the binding
     * dialog. It then expects the widget's first binding to refer to the dragged entity and the
     * second to label2.
     */
    public void testDragFromEntitySelector() throws ComponentNotFoundException, MultipleComponentsFoundException, AWTException {
        DockableFrame esf = builder.getDockableHolder().getDockingManager().getFrame("entitySelector");
        EntitySelector es = (EntitySelector) esf.getContentPane().getComponent(0);
        final EntityNode root = (EntityNode) es.getTree().getModel().getRoot();
        // The entity tree may still be filling. The drag below starts at row 3, so the test waits
        // until the root node has more than three children.
        Condition cond = new Condition() {

            public boolean check() {
                if (root.getChildCount() > 3) {
                    return true;
                }
                return false;
            }
        };

        if (!TestUtils.wait(500, 80, cond)) {
            fail("Drop suggestion didn't appeared as expected on root panel");
        }

        JComponent mc = builder.getViewer().getMainTemlateComponent();

        // getRowBounds returns the row's rectangle in tree coordinates, and the drag starts at its
        // top-left corner. The earlier wait is what makes row 3 exist.
        Rectangle bs = es.getTree().getRowBounds(3);
        robot.drag(es.getTree(), bs.x, bs.y);
        robot.dragOver(mc, 250, 250);
        robot.drop(mc, 250, 250);

        // Dropping an entity is expected to open a DataTableEditorDialog. The condition requires
        // both the dialog and its embedded editor, because onOk is called on the dialog right
        // after.
        cond = new Condition() {

            public boolean check() {
                DataTableEditorDialog dialog = getDialog();
                if (dialog != null && dialog.getDataTableEditor() != null) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        if (!TestUtils.wait(1000, 80, cond)) {
            fail("Bindings creation dialog didn't appear. Or embedded DTE wasn't added.");
        }
        DataTableEditorDialog dialog = getDialog();
        // Confirming the dialog is what should create the bindings that the next condition waits
        // for.
        dialog.onOk();

        cond = new Condition() {

            public boolean check() {
                if (builder.getWidget().getBindings().size() > 0) {
                    return true;
                } else {
                    return false;
                }
            }
        };
        if (!TestUtils.wait(500, 80, cond)) {
            fail("Bindings wasn't created");
        }

        // The test expects tree row 3 to be the root's child at index 2. The first binding's
        // reference context must be that entity's context name, and the second binding must point
        // at label2.
        List<ExtendedBinding> bindings = builder.getWidget().getBindings();
        Reference ref = bindings.get(0).getBinding().getReference();
        assertEquals(((EntityNode) root.getChildAt(2)).getContextName(), ref.getContext());
        ref = bindings.get(1).getBinding().getReference();
        assertEquals("label2", ref.getContext());
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        builder.stop();
        frame.dispose();
        rlc.disconnect();
    }

    /**
     * Replaces the template with a grid root holding label1 and panel1. It drags label1's rendered
     * component across the work area and drops it on resource tree row 2. label1 must then have
     * moved into the panel, which becomes the root's only child.
     */
    public void testDragFromWorkFormToTree() throws InterruptedException, AWTException {
        runWidgetWithEmbeddedPanel(builder);
        TestGUIBuilder.waitForPropertiesEditor(builder);

        // The editable component is what the builder draws on screen for label1, and it is the
        // drag source here.
        EditableComponent label1Render = getRenderer("label1").getEditableComponent();
        JComponent mc = builder.getViewer().getMainTemlateComponent();
        robot.drag(label1Render, DX, DY);
        robot.dragOver(mc, 60, 20);

        ResourcesTree tree = builder.getResourcesFrame().getResTree();
        // Row 2 has to be panel1's row: after the drop, the root's only child must be a container
        // that holds label1.
        Rectangle bs = tree.getRowBounds(2);

        robot.drop(tree, bs.x, bs.y);

        // The condition is true only when the root has exactly one child and that child itself has
        // exactly one child. The cast assumes the remaining root child is a container.
        Condition cond = new Condition() {

            public boolean check() {
                if (builder.getWidget().getRootPanel().getChildren().size() == 1) {
                    WContainer pan = (WContainer) builder.getWidget().getRootPanel().getChildren().get(0);
                    if (pan.getChildren().size() == 1) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        };

        if (!TestUtils.wait(300, 30, cond)) {
            fail("There should be 1 child component in root. And it's child is panel wich containes one child.");
        }
        WContainer pan = (WContainer) builder.getWidget().getRootPanel().getChildren().get(0);
        WComponent lab = pan.getChildren().get(0);
        assertEquals("label1", lab.getName());
    }

    /**
     * Expects the same result as the work-form drag, but it drags tree row 1 (label1) onto row 2
     * (the panel) without the pointer ever entering the work area.
     */
    public void testDragFromTreeToTree() throws InterruptedException, AWTException {
        runWidgetWithEmbeddedPanel(builder);
        TestGUIBuilder.waitForPropertiesEditor(builder);

        ResourcesTree tree = builder.getResourcesFrame().getResTree();
        Rectangle bs = tree.getRowBounds(1);
        robot.drag(tree, bs.x, bs.y);

        bs = tree.getRowBounds(2);

        robot.drop(tree, bs.x, bs.y);
        
        Condition cond = new Condition() {

            public boolean check() {
                if (builder.getWidget().getRootPanel().getChildren().size() == 1) {
                    WContainer pan = (WContainer) builder.getWidget().getRootPanel().getChildren().get(0);
                    if (pan.getChildren().size() == 1) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        };

        if (!TestUtils.wait(800, 70, cond)) {
            fail("There should be 1 child component in root. And it's child is panel wich containes one child.");
        }
        WContainer pan = (WContainer) builder.getWidget().getRootPanel().getChildren().get(0);
        WComponent lab = pan.getChildren().get(0);
        assertEquals("label1", lab.getName());
    }

    /**
     * Ctrl is held for the whole drag, which makes it a copy. panel1 receives a label with
     * label1's text, while the original can still be found by the name label1.
     */
    public void testCloneByDNDWithCtrl() throws InterruptedException, AWTException {
        runWidgetWithEmbeddedPanel(builder);
        TestGUIBuilder.waitForPropertiesEditor(builder);

        EditableComponent label1Render = getRenderer("label1").getEditableComponent();
        JComponent mc = builder.getViewer().getMainTemlateComponent();
        // Ctrl is pressed before the drag starts and released only after the drop, so the modifier
        // is down when the drop action is chosen.
        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.drag(label1Render, DX, DY);
        robot.dragOver(mc, 60, 20);

        ResourcesTree tree = builder.getResourcesFrame().getResTree();
        Rectangle bs = tree.getRowBounds(2);
        robot.drop(tree, bs.x, bs.y);
        robot.keyRelease(KeyEvent.VK_CONTROL);

        // The panel is fetched once before waiting, so the condition polls that same object.
        final WContainer pan1 = (WContainer) getComponentContext("panel1").getComponent();
        Condition cond = new Condition() {

            public boolean check() {
                if (pan1.getChildren().size() == 1) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        if (!TestUtils.wait(300, 30, cond)) {
            fail("There should be 1 child component in root. And it's child is panel wich containes one child.");
        }
        // The added label is compared with the original by text. The original is looked up again
        // by the name label1.
        WLabel labAdded = (WLabel) pan1.getChildren().get(0);

        WLabel lab = (WLabel) getComponentContext("label1").getComponent();
        assertEquals(lab.getText(), labAdded.getText());
    }

    /**
     * Dropping label1 onto the middle of label2 in a grid wraps both in a new panel. The root is
     * left with one child whose key is "panel", holding label2 first and label1 second. label1
     * must sit in cell (0,0) and label2 in cell (1,1) of that panel.
     */
    public void testIndirectPanelCreation() throws AWTException {
        twoLabelsInGrid(builder);
        TestGUIBuilder.waitForPropertiesEditor(builder);

        AbstractEditorRenderer lab2Rend = getRenderer("label2");
        AbstractEditorRenderer lab1Rend = getRenderer("label1");

        // The drag starts at label1's top-left corner and ends at point (50,50) inside label2's
        // editable component.
        robot.drag(lab1Rend.getEditableComponent(), 0, 0);
        robot.mouseMove(lab2Rend.getEditableComponent(), 50, 50);
        robot.drop(lab2Rend.getEditableComponent(), 50, 50);

        // The key check makes sure the single root child is a panel before it is cast to WPanel.
        Condition cond = new Condition() {

            public boolean check() {
                if (builder.getWidget().getRootPanel().getChildren().size() == 1) {
                    WComponent child1 = builder.getWidget().getRootPanel().getChildren().get(0);
                    if ("panel".equals(child1.getKey())) {
                        WPanel panel = (WPanel)builder.getWidget().getRootPanel().getChildren().get(0);
                        List<WComponent> panChildren = panel.getChildren();
                        if (panChildren.size() == 2) {
                            return true;
                        }
                            else {
                                return false;
                            }
                    }
                }
                return false;
            }
        };

        if (!TestUtils.wait(600, 70, cond)) {
            fail("There should appear single child panel in root component. This panel component should have 2 children.");
        }

        WPanel panel = (WPanel)builder.getWidget().getRootPanel().getChildren().get(0);

        List<WComponent> panChildren = panel.getChildren();
        WComponent newLab2 = panChildren.get(0);
        assertEquals("label2", newLab2.getName());
        WComponent newLab1 = panChildren.get(1);
        assertEquals("label1", newLab1.getName());

        WGridConstraints cs1 = (WGridConstraints) panel.getChildConstraints(newLab1);
        assertEquals(0, cs1.getGridx());
        assertEquals(0, cs1.getGridy());

        WGridConstraints cs2 = (WGridConstraints) panel.getChildConstraints(newLab2);
        assertEquals(1, cs2.getGridx());
        assertEquals(1, cs2.getGridy());
    }

    /**
     * Drops label1 near label2's left edge, 75 pixels down, and expects no new panel. Both labels
     * stay in the root grid, with label1 in column 0 and label2 in column 1, both in row 0.
     */
    public void testCellAdditionByDND() throws AWTException {
        twoLabelsInGrid(builder);
        TestGUIBuilder.waitForPropertiesEditor(builder);

        AbstractEditorRenderer lab1Rend = getRenderer("label1");
        AbstractEditorRenderer lab2Rend = getRenderer("label2");

        robot.drag(lab1Rend.getEditableComponent(), 1, 1);

        robot.mouseMove(lab2Rend.getEditableComponent(), 1, 75);
        robot.drop(lab2Rend.getEditableComponent(), 1, 75);
        
        // Waits for the drop to be applied before the constraints are read.
        robot.delay(400);
        WLabelContext lab1 = (WLabelContext) getComponentContext("label1");
        WLabelContext lab2 = (WLabelContext) getComponentContext("label2");
        WRootPanel root = builder.getWidget().getRootPanel();
        WGridConstraints cs1 = (WGridConstraints) root.getChildConstraints(lab1.getComponent());
        assertEquals(0, cs1.getGridx());
        assertEquals(0, cs1.getGridy());
        WGridConstraints cs2 = (WGridConstraints) root.getChildConstraints(lab2.getComponent());
        assertEquals(1, cs2.getGridx());
        assertEquals(0, cs2.getGridy());
    }

    /**
     * Looks up a component's editing context by component name in the builder's viewer.
     */
    private WComponentContext getComponentContext(String name) {
        return builder.getViewer().getComponentContextByName(name);
    }

    /**
     * Builds a grid with a mixed chart and a line chart, then drags the line chart onto the mixed
     * chart. The line chart must be absorbed: it loses variable definitions, the root keeps a
     * single child, and the mixed chart renders differently.
     */
    public void testDropChartToMixedChart() throws AWTException {
        WidgetTemplate wt = new WidgetTemplate();
        WMixedXYChart mixed = new WMixedXYChart(MIXED_CHART1);
        WXYLineChart lineChart = new WXYLineChart(LINE_CHART1);
        WRootPanel root = wt.getRootPanel();
        // The mixed chart's cell uses no fill, and the line chart fills its own cell.
        WGridConstraints cs1 = new WGridConstraints(0, 0);
        cs1.setFill(GridBagConstraints.NONE);
        root.add(mixed, cs1);
        WGridConstraints cs2 = new WGridConstraints(0, 1);
        cs2.setFill(GridBagConstraints.BOTH);
        root.add(lineChart, cs2);
        wt.setRootPanel(root);
        builder.openTemplate(wt, false, true, null);

        // The snapshot and the drop point both need a rendered mixed chart, so the test waits
        // until its editable component has positive width and height.
        Condition cond = new Condition() {

            public boolean check() {
                AbstractEditorRenderer mixedRend = getRenderer(MIXED_CHART1);
                if (mixedRend.getEditableComponent().getWidth() > 0 && mixedRend.getEditableComponent().getHeight() > 0) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        if (!TestUtils.wait(500, 50, cond)) {
            fail("Mixed chart was not still rendered");
        }

        AbstractEditorRenderer lineChartRend = getRenderer(LINE_CHART1);
        AbstractEditorRenderer mixedChartRend = getRenderer(MIXED_CHART1);
        
        WComponentContext lineChartCtx = getComponentContext(LINE_CHART1);
        WComponentContext mixedChartCtx = getComponentContext(MIXED_CHART1);
        
        // snapshot of the mixed chart before the drop
        BufferedImage oldLook = GUIEngineUtilities.createRendererImage(builder, mixedChartCtx);
        // The cast requires the image to be backed by a byte buffer. The raw bytes are kept to
        // compare after the drop.
        byte[] oldBytes = ((DataBufferByte)oldLook.getRaster().getDataBuffer()).getData();
        
        // Declared final so the anonymous Condition below can read it. The merge is detected by
        // the line chart context's variable count falling below this value.
        final int varCountBefore = lineChartCtx.getVariableDefinitions().size();
        robot.drag(lineChartRend.getEditableComponent(), 1, 1);

        robot.mouseMove(mixedChartRend.getEditableComponent(), 10, 10);

        robot.drop(mixedChartRend.getEditableComponent(), 10, 10);

        cond = new Condition() {

            public boolean check() {
                int varCountAfter = getComponentContext(LINE_CHART1).getVariableDefinitions().size();
                if (varCountBefore > varCountAfter) {
                    return true;
                }
                else
                    return false;
            }
        };
        
        if (!TestUtils.wait(1500, 250, cond)) {
            fail("When chart becomes part of mixed chart it loses amount of variables");
        }

        // The root panel is fetched again from the widget after the drop.
        root = builder.getWidget().getRootPanel();

        assertEquals(1, root.getChildren().size());
        // The same mixed-chart context is rendered again. Arrays.equals must be false, meaning at
        // least one byte of the image changed.
        BufferedImage newLook = GUIEngineUtilities.createRendererImage(builder, mixedChartCtx);

        byte[] curBytes = ((DataBufferByte)newLook.getRaster().getDataBuffer()).getData();
        assertFalse(Arrays.equals(curBytes, oldBytes));        
    }

    /**
     * Tests that dragging the right border of a label in a grid expands the right insets of both selected labels.
     * @throws InterruptedException
     * @throws AWTException
     */
    public void testInsetsEditing() throws InterruptedException, AWTException {
        twoLabelsInGrid(builder);
        // label1 is selected first and label2 is then added to the selection, so the border drag
        // applies to both labels.
        builder.setSelectedResourceID("label1", false, true);
        builder.setSelectedResourceID("label2", true, false, true);

        TestGUIBuilder.waitForPropertiesEditor(builder);

        AbstractEditorRenderer lab1Rend = getRenderer("label1");

        // The press point is 2 pixels inside label1's right edge, and a third of its height plus 4
        // pixels above its bottom. For a 100 x 50 component that gives x 98 and y 50 - 16 - 4 =
        // 30.
        final int x = (lab1Rend.getEditableComponent().getBounds().width - 2);
        final int y = (lab1Rend.getEditableComponent().getBounds().height - (lab1Rend.getEditableComponent().getHeight() / 3) - 4);
        final int dx = 11; //+9 increase of insets right size
        robot.mouseMove(lab1Rend.getEditableComponent(), x, y);
        robot.mousePress(lab1Rend.getEditableComponent(), x, y);
        robot.mouseMove(lab1Rend.getEditableComponent(), x + dx, y);
        builder.getWorkPane().repaint();
        robot.mouseRelease();

        robot.delay(400);

        WComponentContext ctx = getComponentContext("label1");
        WGridConstraints cs = (WGridConstraints) builder.getWidget().getRootPanel().getChildConstraints(ctx.getComponent());

        WComponentContext ctx2 = getComponentContext("label2");
        WGridConstraints cs2 = (WGridConstraints) builder.getWidget().getRootPanel().getChildConstraints(ctx2.getComponent());

        // expected inset growth is the drag distance minus 2
        int resultInset = dx - 2;

        assertEquals(resultInset, cs.getInsetsRight());
        assertEquals(resultInset,cs2.getInsetsRight());

       
    }

    /**
     * Uses the absolute-layout template from setUp. It clones label1 through its popup menu and
     * expects the copy as the third root child, with the same text and offset by 10 pixels in x
     * and y. It then undoes the clone, clones again from tree row 1, and expects the same
     * constraints as the first copy.
     */
    public void testCloneComponent() throws InterruptedException, AWTException {
        AbstractEditorRenderer lab1Rend = getRenderer("label1");
        ComponentLocation loc = new ComponentLocation(new Point(1, 1));
        // The menu item is found by its localized text from Pres, so the label must match the
        // loaded resource strings.
        robot.selectPopupMenuItem(lab1Rend.getProduction(), loc, Pres.get().getString("gbClone"));

        WLabelContext lab1Ctx = (WLabelContext) getComponentContext("label1");

        @SuppressWarnings("unchecked")
        WContainerContext<WComponentContext, WContainer> root = builder.getViewer().getParentContext((WComponentContext) lab1Ctx);
        assertEquals(3, root.getComponent().getChildren().size());
        WLabel newLab = (WLabel) root.getComponent().getChildren().get(2);
        assertEquals(lab1Ctx.getComponent().getText(), newLab.getText());
        WAbsoluteConstraints cs3 = (WAbsoluteConstraints) root.getComponent().getChildConstraints(newLab);
        WAbsoluteConstraints cs1 = (WAbsoluteConstraints) root.getComponent().getChildConstraints(lab1Ctx
                .getComponent());
        assertEquals(cs1.getX() + 10, cs3.getX());
        assertEquals(cs1.getY() + 10, cs3.getY());

        // Undo must remove the clone, leaving the root with two children again.
        builder.getTemplateChangesManager().undo();

        root = (WContainerContext) getComponentContext("");
        assertEquals(2, root.getComponent().getChildren().size());

        ResourcesTree tree = builder.getResourcesFrame().getResTree();
        Rectangle bs = tree.getRowBounds(1);

        // This clone comes from the tree row's popup menu at the row's top-left corner. The new
        // child's constraints must equal cs3, which was kept from the clone made before the undo.
        loc = new ComponentLocation(new Point(bs.x, bs.y));
        robot.selectPopupMenuItem(tree, loc, Pres.get().getString("gbClone"));

        assertEquals(3, root.getComponent().getChildren().size());
        newLab = (WLabel) root.getComponent().getChildren().get(2);
        WAbsoluteConstraints cs3new = (WAbsoluteConstraints) root.getComponent().getChildConstraints(newLab);
        assertEquals(cs3, cs3new);
    }

    /**
     * Casts the viewer's renderer for the named component. The tests use its editable and
     * production components as drag sources, drop targets and click targets.
     */
    private AbstractEditorRenderer getRenderer(String name) {
        return (AbstractEditorRenderer) builder.getViewer().getComponentRenderer(name);
    }

    /**
     * Selects both labels with a click and a Ctrl-click, then drags from (150,150) in label1's
     * production component to (200,200) in the main template component. label1 must end up 180
     * wide and 170 high.
     */
    public void testResize() throws AWTException {
        AbstractEditorRenderer lab1Rend = getRenderer("label1");

        AbstractEditorRenderer lab2Rend = getRenderer("label2");

        robot.click(lab1Rend.getProduction(), 10, 10);
        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.click(lab2Rend.getProduction(), 170, 10);
        robot.keyRelease(KeyEvent.VK_CONTROL);
        Condition cond = new Condition() {

            public boolean check() {
                // The drag must not start until both labels are in the work pane's selection.
                if (builder.getWorkPane().getSelectedNodes().size() == 2) {
                    return true;
                } else {
                    return false;
                }
            }
        };
        if (!TestUtils.wait(500, 50, cond)) {
            fail("Failed to select both labels");
        }
        robot.mouseMove(lab1Rend.getProduction(), 150, 150);
        robot.mousePress(lab1Rend.getProduction(), 150, 150);        
        JComponent mainComp = builder.getViewer().getMainTemlateComponent();
        robot.delay(300); //wait for mouse in
        robot.mouseMove(mainComp, 200, 200);
        robot.mouseRelease();

        WComponentContext lab1 = getComponentContext("label1");
        assertEquals(180, lab1.getComponent().getWidth());
        assertEquals(170, lab1.getComponent().getHeight());
    }

    /**
     * Builds a fresh template in grid layout, adds panel1 to the root grid, and opens it in the
     * given builder. The tests that use it drop label1 into this panel.
     */
    public static void runWidgetWithEmbeddedPanel(GUIBuilder builder) {
        WidgetTemplate wt = TestWidgets.createWidgetWithCustomProperties();
        // The grid layout switches root to grid constraints, which these helpers then use for their
        // children.
        wt.getRootPanel().setLayout(WContainer.LAYOUT_GRID);

        WPanel panel = new WPanel(PANEL1);
        WGridConstraints cs = new WGridConstraints(0, 1);
        wt.getRootPanel().add(panel, cs);
        builder.openTemplate(wt, false, true, null);
    }

    /**
     * Builds the same base template in grid layout, sets its first child's height to 50, adds
     * label2 filling its cell, and opens it in the given builder. The tests that use it treat the
     * first child as label1.
     */
    public static void twoLabelsInGrid(GUIBuilder builder) {
        WidgetTemplate wt = TestWidgets.createWidgetWithCustomProperties();
        wt.getRootPanel().setLayout(WContainer.LAYOUT_GRID);
        wt.getRootPanel().getChildren().get(0).setHeight(50);

        WLabel label2 = new WLabel("label2");
        WGridConstraints cs = new WGridConstraints(0, 1);
        cs.setFill(GridBagConstraints.BOTH);
        wt.getRootPanel().add(label2, cs);

        builder.openTemplate(wt, false, true, null);
    }

    /**
     * Scans for dialog of type DataTableEditorDialog
     * 
     * @return the first open DataTableEditorDialog, or null if there is none
     */
    private DataTableEditorDialog getDialog() {
        builder.getMainFrame();
        // Window.getWindows is static, so calling it through DefaultDockableHolder lists every
        // window of the application, not only the builder's. The first DataTableEditorDialog in
        // that list is returned.
        for (Window wind : DefaultDockableHolder.getWindows()) {
            if (wind instanceof DataTableEditorDialog) {
                return (DataTableEditorDialog) wind;
            }
        }
        return null;
    }
}
