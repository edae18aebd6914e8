/*
 * Runs a live GUI builder against a server on the local machine and checks its editing behavior
 * end to end. setUp connects and logs in, starts a builder on a template exported to XML, and
 * waits until the properties editor is idle. Each test then drives the builder through selection
 * calls, toolbar buttons found by fixed index, undo, and abbot or AWT robots. It asserts on
 * component contexts, constraints and sizes. Swing actions run through invokeAndWait so the
 * assertions after them see the finished result. tearDown stops the builder that setUp started.
 */
package com.renretec.aggregate.client.guibuilder;

import abbot.tester.Robot;

import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.engine.WidgetBinding;
import com.renretec.aggregate.common.widget.runtime.TestWidgets;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.ComponentTestCase;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditor;
import com.renretec.aggregate.resource.Resource;

import java.awt.AWTException;
import java.awt.GridBagConstraints;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.apache.log4j.BasicConfigurator;

public class TestGUIBuilder extends ComponentTestCase {

  private JFrame frame;
  private RemoteServerController rlc;
  /**
   * Created fresh in setUp and stopped in tearDown, so each test starts from the template opened
   * there.
   */
  private GUIBuilder builder;

  /**
   * The tests look up this name in templates built by TestWidgets, so that template must contain a
   * component with this ID.
   */
  static final String LABEL_ID1 = "label1";
  /**
   * Used both as the new ID when a label is renamed and as the ID of the second label that some
   * tests add.
   */
  static final String LABEL_ID2 = "label2";
  /**
   * The ID given to the text field that testRenameComponent adds and then clicks.
   */
  private static final String TEXT_FIELD = "textFiedl1";

  @Override
  public void setUp() throws Exception {
    super.setUp();

    BasicConfigurator.configure();

    ResourceManager.initialize(ComponentHelper.getConfig().getHomeDirectory() + "custom-client.jar", Resource.class);

    frame = new JFrame();
    frame.setTitle("Widget Test Window");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    String serverAddress = "localhost";
    int serverPort = RemoteServer.DEFAULT_PORT;

    RemoteServer rls = new RemoteServer(serverAddress, serverPort, "admin", "admin");
    rlc = new RemoteServerController(rls, true);
    // The controller connects before it logs in; runGuiBuilder then takes its context manager.
    rlc.connect();
    rlc.login();

    WidgetTemplate wt = TestWidgets.createWidgetWithCustomProperties();

    builder = runGuiBuilder(wt, rlc);

    waitForPropertiesEditor(builder);
  }

  /**
   * Checks the bound status through a full undo cycle. The label's "text" variable is STATUS_BOUND
   * while a binding references it. It becomes STATUS_EMPTY once all bindings are removed, and it
   * is bound again after undo.
   */
  public void testBoundStatus() throws ContextException, InterruptedException {
    WidgetTemplate wt = TestWidgets.createWidgetWithCustomProperties();

    Binding binding = new Binding("{form/:tooltipText}", "{form/label1:text}");
    WidgetBinding wBinding = new WidgetBinding(binding, new EvaluationOptions());
    wt.addBinding(wBinding);

    builder.openTemplate(wt, false, true, null);
    builder.setSelectedResourceID(LABEL_ID1, false, true, false);
    // Records a changes step so the undo below has a saved state to return to.
    builder.getTemplateChangesManager().addChangesStep("Widget reloaded");

    WComponentContext labelCtx = builder.getViewer().getComponentContextByName(LABEL_ID1);
    VariableStatus labelStatus = labelCtx.getVariableStatus("text");
    assertEquals(WComponentContext.STATUS_BOUND, labelStatus);

    // A copy of the bindings is passed, so removeBindings is not handed the same collection it
    // removes from.
    builder.getWidget().removeBindings(new ArrayList<>(builder.getWidget().getBindings()));
    labelStatus = labelCtx.getVariableStatus("text");
    assertEquals(WComponentContext.STATUS_EMPTY, labelStatus);

    builder.getTemplateChangesManager().undo();

    // Undo rebuilds the component contexts, so the old labelCtx cannot be reused. The differing
    // hash codes assert that a new context object was created.
    WComponentContext newLabelCtx = builder.getViewer().getComponentContextByName(LABEL_ID1);
    assertFalse(labelCtx.hashCode() == newLabelCtx.hashCode());
    labelStatus = newLabelCtx.getVariableStatus("text");
    assertEquals(WComponentContext.STATUS_BOUND, labelStatus);
  }

  /**
   * Renames label1 through the tree model and checks that the node, the properties editor and the
   * work-pane selection agree. It then undoes the rename. Last, it adds a text field and checks
   * that clicking it selects its node and loads its properties.
   */
  public void testRenameComponent() throws AWTException {
    final ResourcesTree tree = builder.getResourcesFrame().getResTree();

    TemplateResourcesTreeModel.TemplateResourceNode node = tree.getTreeModel().searchNodeByResource(null, LABEL_ID1);
    tree.getTreeModel().renameResource(node, LABEL_ID2);

    PropertiesEditor pe = getPropertiesEditor();
    assertEquals(LABEL_ID2, node.getResource().getID());
    assertEquals(LABEL_ID2, pe.getModel().getContext().getName());

    Set<TemplateResourcesTreeModel.TemplateResourceNode> selectedNodes = builder.getWorkPane().getSelectedNodes();
    assertTrue(selectedNodes.size() == 1);
    assertTrue(selectedNodes.contains(node));

    builder.getTemplateChangesManager().undo();

    node = tree.getTreeModel().searchNodeByResource(null, LABEL_ID1);
    assertEquals(LABEL_ID1, node.getResource().getID());
    pe = getPropertiesEditor();
    // After undo the properties editor shows an empty context name rather than either label ID.
    assertEquals("", pe.getModel().getContext().getName());


    WConstraints cs = new WGridConstraints(0, 1);
    TemplateResourcesTreeModel.TemplateResourceNode textField = tree.getTreeModel().addNode(TEXT_FIELD, "", "textField", cs, true);

    // The new component is looked up by the ID that the tree model assigned to the added node.
    WComponentContext newCtx = builder.getViewer().getComponentContextByName(textField.getResource().getID());
    builder.getTemplateChangesManager().deferComponentSizeRevalidation(newCtx.getComponent());
    waitForPropertiesEditor(builder);

    // The three-argument overload with an empty ID clears the selection, so the click below has to
    // reselect the text field itself.
    builder.setSelectedResourceID("", true, false);

    Condition cond = new Condition() {

      @Override
      public boolean check() {
        return getPropertiesEditor().isIdle();
      }
    };

    // Polls every 100 ms for up to 1000 ms. The test fails if the editor is still busy.
    if(!TestUtils.wait(1000, 100, cond)){
      fail("Properties Editor still wasn't load");
    }

    AbstractEditorRenderer rend = (AbstractEditorRenderer)builder.getViewer().getComponentRenderer(TEXT_FIELD);
    int xCoordinate = 1;
    int yCoordinate = 1;
    // A mouse event at (1,1) is dispatched straight to the editable component, and then the abbot
    // Robot performs a real click on it.
    rend.getEditableComponent().dispatchEvent(new MouseEvent(rend.getEditableComponent(), 16, System.currentTimeMillis(), 0, xCoordinate, yCoordinate, 0, false));
    Robot robot = new Robot();
    robot.click(rend.getEditableComponent());

    // Declared final so the anonymous condition can read it.
    final TemplateResourcesTreeModel.TemplateResourceNode newNode = tree.getTreeModel().searchNodeByResource(null, TEXT_FIELD);
    cond = new Condition() {

      @Override
      public boolean check() {
        return tree.getSelectedResourceNodes().contains(newNode);
      }
    };

    // Polls every 100 ms for up to 1300 ms until the tree selection contains the text field's
    // node.
    if(!TestUtils.wait(1300, 100, cond)){
      fail("Properties Editor did not load textfield's properties");
    }

    assertEquals(1, tree.getSelectedResourceNodes().size());
    assertEquals(TEXT_FIELD, getPropertiesEditor().getModel().getContext().getName());
  }

  /**
   * Polls every 250 ms for up to 3000 ms and fails the calling test on timeout. The null check is
   * needed because the properties window may not have a main component yet while the builder is
   * loading.
   */
  public static void waitForPropertiesEditor(final GUIBuilder builder){
    Condition cond = new Condition() {

      @Override
      public boolean check() {
        PropertiesEditor pe = (PropertiesEditor)builder.getPropsWindow().getMainComponent();
        if(pe!= null && pe.isIdle()){
          return true;
        }
        return false;
      }
    };

    if(!TestUtils.wait(3000, 250, cond)){
      fail("Properties Editor still wasn't load");
    }
  }

  /**
   * Toolbar components 11 and 12 are expected to be the horizontal and vertical fill toggles. Each
   * click is followed by refreshHandlers, because the handler set is read right after and the
   * click alone is not relied on to rebuild it. The handle count goes 8, then 2 with horizontal
   * fill, then 0 with both fills, then 2 with vertical fill only.
   */
  public void testFillButtons() throws ContextException, InterruptedException, InvocationTargetException {
    final JToggleButton horizFillBut = (JToggleButton)builder.getToolBar().getComponent(11);
    final JToggleButton verticalFillBut = (JToggleButton)builder.getToolBar().getComponent(12);

    assertFalse(horizFillBut.isEnabled());
    assertFalse(verticalFillBut.isEnabled());

    SwingUtilities.invokeAndWait(new Runnable() {

      @Override public void run() {
        builder.setSelectedResourceID(LABEL_ID1, false, true, false);
      }
    });

    // The toggles start disabled with nothing selected and become enabled once label1 is selected.
    assertTrue(horizFillBut.isEnabled());
    assertTrue(verticalFillBut.isEnabled());

    AbstractEditorRenderer renderer = (AbstractEditorRenderer)builder.getViewer().getComponentRenderer(LABEL_ID1);

    // With no fill set, the label has all eight resize handles.
    Set<Integer> types = renderer.getEditableComponent().getResizeHandlerTypes();
    assertEquals(8, types.size());

    SwingUtilities.invokeAndWait(new Runnable() {

      @Override public void run() {
        horizFillBut.doClick();
      }
    });
    renderer.getEditableComponent().refreshHandlers();

    types = renderer.getEditableComponent().getResizeHandlerTypes();
    // With horizontal fill on, only the north and south handles remain.
    assertEquals(2, types.size());
    assertTrue(types.contains(EditableComponent.ResizeHandler.NORTH));
    assertTrue(types.contains(EditableComponent.ResizeHandler.SOUTH));

    SwingUtilities.invokeAndWait(new Runnable() {

      @Override public void run() {
        verticalFillBut.doClick();
      }
    });
    renderer.getEditableComponent().refreshHandlers();
    types = renderer.getEditableComponent().getResizeHandlerTypes();
    // With both fills on, no resize handles remain.
    assertEquals(0, types.size());


    SwingUtilities.invokeAndWait(new Runnable() {

      @Override public void run() {
        horizFillBut.doClick();
      }
    });
    renderer.getEditableComponent().refreshHandlers();

    types = renderer.getEditableComponent().getResizeHandlerTypes();
    // Turning horizontal fill off again leaves vertical fill, so the east and west handles remain.
    assertEquals(2, types.size());
    assertTrue(types.contains(EditableComponent.ResizeHandler.EAST));
    assertTrue(types.contains(EditableComponent.ResizeHandler.WEST));

    // Adds a second label with vertical fill and passes true as the second argument, so label1 is
    // added to the selection. The assertions then expect two selected nodes, both with vertical
    // fill, so only the vertical toggle shows selected.
    SwingUtilities.invokeAndWait(new Runnable() {

      @Override public void run() {
        WGridConstraints cs = new WGridConstraints(0, 1);
        cs.setFill(GridBagConstraints.VERTICAL);
        builder.getResourcesFrame().getResTree().getTreeModel().addNode(LABEL_ID2, "", "label", cs, true);
        builder.setSelectedResourceID(LABEL_ID1, true, true, false);
      }
    });

    assertEquals(2, builder.getWorkPane().getSelectedNodes().size());
    assertFalse(horizFillBut.isSelected());
    assertTrue(verticalFillBut.isSelected());

    WComponentContext lab2Ctx = builder.getViewer().getComponentContextByName(LABEL_ID2);
    // Changing label2's fill through its context does not update the toolbar by itself.
    // buttonsEnabledForElements re-derives the toggle states from the current selection, after
    // which horizontal shows selected.
    lab2Ctx.setVariable("fill", Integer.valueOf(GridBagConstraints.HORIZONTAL));

    SwingUtilities.invokeAndWait(new Runnable() {

      @Override public void run() {
        builder.getToolBar().buttonsEnabledForElements(builder.getWorkPane().getSelectedNodes());
      }
    });

    assertTrue(horizFillBut.isSelected());
  }

  /**
   * Uses the two-label template, with label1 at 150x150 and label2 at 250x250. Width-min shrinks
   * label2's width to 150, and width-max grows label1's width to 250. Each label is reset after a
   * check so the next button has a size difference to act on. Height-min and height-max then
   * repeat this on the heights.
   */
  public void testWidthHeightButtons() throws InterruptedException, InvocationTargetException{
    openWidgetForButtonsCheck(builder);

    // Toolbar components 30 to 33 are expected to be the width min/max and height min/max buttons.
    final JButton widthMinBut = (JButton)builder.getToolBar().getComponent(30);
    final JButton widthMaxBut = (JButton)builder.getToolBar().getComponent(31);
    final JButton heightMinBut = (JButton)builder.getToolBar().getComponent(32);
    final JButton heightMaxBut = (JButton)builder.getToolBar().getComponent(33);

    SwingUtilities.invokeAndWait(new Runnable() {

      @Override public void run() {
        builder.setSelectedResourceID(LABEL_ID1, false, true, false);
        builder.setSelectedResourceID(LABEL_ID2, true, true, false);
      }
    });

    assertTrue(widthMinBut.isEnabled());
    assertTrue(widthMaxBut.isEnabled());
    assertTrue(heightMinBut.isEnabled());
    assertTrue(heightMaxBut.isEnabled());

    SwingUtilities.invokeAndWait(new Runnable() {

      @Override public void run() {
        widthMinBut.doClick();
      }
    });
    WComponent label2 = builder.getViewer().getComponentContextByName(LABEL_ID2).getComponent();
    assertEquals(150, label2.getWidth());
    assertEquals(250, label2.getHeight());

    label2.setWidth(250);

    SwingUtilities.invokeAndWait(new Runnable() {

      @Override public void run() {
        widthMaxBut.doClick();
      }
    });
    WComponent label1 = builder.getViewer().getComponentContextByName(LABEL_ID1).getComponent();
    assertEquals(250, label1.getWidth());
    assertEquals(150, label1.getHeight());

    label1.setWidth(150);

    SwingUtilities.invokeAndWait(new Runnable() {

      @Override public void run() {
        heightMinBut.doClick();
      }
    });
    assertEquals(150, label2.getHeight());
    assertEquals(250, label2.getWidth());

    label2.setHeight(250);

    SwingUtilities.invokeAndWait(new Runnable() {

      @Override public void run() {
        heightMaxBut.doClick();
      }
    });
    assertEquals(250, label1.getHeight());
    assertEquals(150, label1.getWidth());
  }

  /**
   * Replaces the template opened in setUp with the two-label absolute-layout template.
   */
  public static void openWidgetForButtonsCheck(GUIBuilder builder) {
    WidgetTemplate wt = createWidgetWith2Labels();
    builder.openTemplate(wt, false, true, null);
  }

  /**
   * With both labels selected, real Down and Right key presses move each label by one pixel. For
   * example, label1 goes from (20,30) to (21,31). Up and Left then return both labels to their
   * starting positions. The keys go to whichever window has focus, and the 100 ms delays give the
   * builder time to handle each event.
   */
  public void testMovingComponentsByArrows() throws AWTException {

    openWidgetForButtonsCheck(builder);

    builder.setSelectedResourceID(LABEL_ID1, false, true, false);
    builder.setSelectedResourceID(LABEL_ID2, true, true, false);

    waitForPropertiesEditor(builder);



    WAbsoluteConstraints lab1cs = getAbsoluteConstraints(builder, LABEL_ID1);
    WAbsoluteConstraints lab2cs = getAbsoluteConstraints(builder, LABEL_ID2);


    java.awt.Robot awtRobot = new java.awt.Robot();
    awtRobot.keyPress(KeyEvent.VK_DOWN);
    awtRobot.delay(100);
    awtRobot.keyRelease(KeyEvent.VK_DOWN);
    awtRobot.delay(100);

    awtRobot.keyPress(KeyEvent.VK_RIGHT);
    awtRobot.delay(100);
    awtRobot.keyRelease(KeyEvent.VK_RIGHT);

    WAbsoluteConstraints newcs = getAbsoluteConstraints(builder, LABEL_ID1);
    assertEquals(lab1cs.getY() + 1, newcs.getY());
    assertEquals(lab1cs.getX() +1, newcs.getX());

    newcs = getAbsoluteConstraints(builder, LABEL_ID2);
    assertEquals(lab2cs.getY() + 1, newcs.getY());
    assertEquals(lab2cs.getX() +1, newcs.getX());

    awtRobot.keyPress(KeyEvent.VK_UP);
    awtRobot.delay(100);
    awtRobot.keyRelease(KeyEvent.VK_UP);
    awtRobot.delay(100);

    awtRobot.keyPress(KeyEvent.VK_LEFT);
    awtRobot.delay(100);
    awtRobot.keyRelease(KeyEvent.VK_LEFT);

    newcs = getAbsoluteConstraints(builder, LABEL_ID1);
    assertEquals(lab1cs.getY(), newcs.getY());
    assertEquals(lab1cs.getX(), newcs.getX());

    newcs = getAbsoluteConstraints(builder, LABEL_ID2);
    assertEquals(lab2cs.getY(), newcs.getY());
    assertEquals(lab2cs.getX(), newcs.getX());
  }

  /**
   * Reads the constraints from the parent container's context. The cast only holds when that
   * parent uses the absolute layout, as the two-label template does.
   */
  private WAbsoluteConstraints getAbsoluteConstraints(GUIBuilder builder, String component) {
    WComponentContext compContext = builder.getViewer().getComponentContextByName(component);
    WContainerContext<WComponentContext, WContainer> parent = builder.getViewer().getParentContext(compContext);
    return (WAbsoluteConstraints)parent.getComponent().getChildConstraints(compContext.getComponent());
  }

  /**
   * Builds the fixed layout the toolbar tests compute against. label1 is 150x150 at x 20, y 30,
   * and label2 is 250x250 at x 10, y 10.
   */
  public static WidgetTemplate createWidgetWith2Labels() {
    WidgetTemplate wt = TestWidgets.createWidgetWithCustomProperties();
    // The absolute layout gives the root panel absolute positioning, so WAbsoluteConstraints below
    // apply.
    wt.getRootPanel().setLayout(WContainer.LAYOUT_ABSOLUTE);

    WLabel lab2 = new WLabel(LABEL_ID2);
    WAbsoluteConstraints cs = new WAbsoluteConstraints(10, 10, 0);
    wt.getRootPanel().add(lab2, cs);
    
    // The first child is the component the template already had, and the tests address it as
    // label1.
    WComponent lab1 = wt.getRootPanel().getChildren().get(0);
    lab1.setWidth(150);
    lab1.setHeight(150);

    lab2.setWidth(250);
    lab2.setHeight(250);
    
    WAbsoluteConstraints cs1 = new WAbsoluteConstraints(20, 30, 0);
    wt.getRootPanel().setComponentConstrains(lab1, cs1);
    return wt;
  }

  /**
   * Toolbar components 24 to 29 are expected to be the top, bottom, left, right, vertical-axis and
   * horizontal-axis align buttons. With both labels selected, label1 is aligned to label2 at x 10,
   * y 10, 250 by 250. After each check label1's changed coordinate is written back, so the next
   * button has something to move.
   */
  public void testAlignButtons() throws InterruptedException, InvocationTargetException {
    openWidgetForButtonsCheck(builder);

    final JButton alignTopBut = (JButton)builder.getToolBar().getComponent(24);
    final JButton alignBottomBut = (JButton)builder.getToolBar().getComponent(25);
    final JButton alignLeftBut = (JButton)builder.getToolBar().getComponent(26);
    final JButton alignRightBut = (JButton)builder.getToolBar().getComponent(27);
    final JButton alignVAxisBut = (JButton)builder.getToolBar().getComponent(28);
    final JButton alignHAxisBut = (JButton)builder.getToolBar().getComponent(29);

    SwingUtilities.invokeAndWait(new Runnable() {

      @Override public void run() {
        // An empty ID clears the selection, and with nothing selected every align button must be
        // disabled.
        builder.setSelectedResourceID("", false, true, false);
      }
    });

    assertFalse(alignTopBut.isEnabled());
    assertFalse(alignBottomBut.isEnabled());
    assertFalse(alignLeftBut.isEnabled());
    assertFalse(alignRightBut.isEnabled());
    assertFalse(alignHAxisBut.isEnabled());
    assertFalse(alignVAxisBut.isEnabled());

    SwingUtilities.invokeAndWait(new Runnable() {

      @Override public void run() {
        builder.setSelectedResourceID(LABEL_ID1, false, true, false);
        builder.setSelectedResourceID(LABEL_ID2, true, true, false);
      }
    });

    assertTrue(alignTopBut.isEnabled());
    assertTrue(alignBottomBut.isEnabled());
    assertTrue(alignLeftBut.isEnabled());
    assertTrue(alignRightBut.isEnabled());
    assertTrue(alignHAxisBut.isEnabled());
    assertTrue(alignVAxisBut.isEnabled());

    SwingUtilities.invokeAndWait(new Runnable() {

      @Override public void run() {
        alignTopBut.doClick();
      }
    });

    WComponentContext label1Ctx = builder.getViewer().getComponentContextByName(LABEL_ID1);
    WComponent label1 = label1Ctx.getComponent();

    WContainerContext<WComponentContext, WContainer> rootCtx = builder.getViewer().getParentContext(label1Ctx);
    WAbsoluteConstraints lab1Cs = (WAbsoluteConstraints)rootCtx.getComponent().getChildConstraints(label1);
    // Aligning to the top copies label2's y of 10 and leaves x at 20.
    assertEquals(10, lab1Cs.getY());
    assertEquals(20, lab1Cs.getX());



    lab1Cs.setY(30);
    // The edited constraints are written back to the root container. Without this, label1 would
    // still sit at the top edge when align-bottom runs.
    rootCtx.getComponent().setComponentConstrains(label1, lab1Cs);

    SwingUtilities.invokeAndWait(new Runnable() {

      @Override public void run() {
        alignBottomBut.doClick();
      }
    });

    WComponentContext label2 = builder.getViewer().getComponentContextByName(LABEL_ID2);
    lab1Cs = (WAbsoluteConstraints)rootCtx.getComponent().getChildConstraints(label1);
    // Bottom edges match: 10 + 250 = 260, so label1's y becomes 260 - 150 = 110.
    assertEquals(10 + label2.getComponent().getHeight(), lab1Cs.getY() + label1.getHeight());
    assertEquals(20, lab1Cs.getX());

    lab1Cs.setY(30);
    rootCtx.getComponent().setComponentConstrains(label1, lab1Cs);


    SwingUtilities.invokeAndWait(new Runnable() {

      @Override public void run() {
        alignLeftBut.doClick();
      }
    });

    lab1Cs = (WAbsoluteConstraints)rootCtx.getComponent().getChildConstraints(label1);
    assertEquals(10, lab1Cs.getX());
    assertEquals(30, lab1Cs.getY());

    lab1Cs.setX(20);
    rootCtx.getComponent().setComponentConstrains(label1, lab1Cs);


    SwingUtilities.invokeAndWait(new Runnable() {

      @Override public void run() {
        alignRightBut.doClick();
      }
    });

    lab1Cs = (WAbsoluteConstraints)rootCtx.getComponent().getChildConstraints(label1);
    // label1 is 150 by 150, so its right edge meets label2's at 260 and x becomes 110.
    assertEquals(10 + label2.getComponent().getWidth(), lab1Cs.getX() + label1.getHeight());
    assertEquals(30, lab1Cs.getY());

    lab1Cs.setX(20);
    rootCtx.getComponent().setComponentConstrains(label1, lab1Cs);


    SwingUtilities.invokeAndWait(new Runnable() {

      @Override public void run() {
        alignHAxisBut.doClick();
      }
    });

    lab1Cs = (WAbsoluteConstraints)rootCtx.getComponent().getChildConstraints(label1);
    int lab1Center = label1.getWidth() / 2 + lab1Cs.getX();
    // Centers match on x: label2's center is 10 + 250/2 = 135, so label1's x becomes 135 - 75 =
    // 60.
    assertEquals(135, lab1Center);

    SwingUtilities.invokeAndWait(new Runnable() {

      @Override public void run() {
        alignVAxisBut.doClick();
      }
    });

    lab1Cs = (WAbsoluteConstraints)rootCtx.getComponent().getChildConstraints(label1);
    lab1Center = label1.getHeight() / 2 + lab1Cs.getY();
    // y was left at 30 by the previous step, and it becomes 60 so that label1's vertical center is
    // 135.
    assertEquals(135, lab1Center);
  }

  /**
   * Returns whatever the properties window currently holds, which can be null while the builder is
   * still loading.
   */
  private PropertiesEditor getPropertiesEditor() {
    return (PropertiesEditor)builder.getPropsWindow().getMainComponent();
  }

  public static GUIBuilder runGuiBuilder(WidgetTemplate wt, RemoteServerController rlc) {
    // With an unbounded LinkedBlockingQueue, the pool never grows past its five core threads.
    // Extra tasks wait in the queue instead.
    ExecutorService es = new ThreadPoolExecutor(5, 200, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue());
    String xml = WidgetExport.exportToXML(wt);

    // The builder is given the template as XML from WidgetExport, not as the WidgetTemplate object
    // itself.
    GUIBuilder builder = new GUIBuilder("zzz", rlc.getContextManager(), null, null, xml, "frr", null, es);
    builder.start();
    return builder;
  }

  @Override
  protected void tearDown() throws Exception {
    // The builder is stopped before the base class tears down, while the objects it works with
    // still exist.
    builder.stop();
    super.tearDown();
  }

}
