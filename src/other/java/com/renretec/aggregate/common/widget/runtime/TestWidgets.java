/*
 * Integration tests that build widget templates in code, run each one through a
 * DefaultSwingWidgetEngine inside a JFrame, and then poll the Swing components or the server
 * contexts until the widget's bindings have taken effect. setUp connects and logs in as USERNAME,
 * remembers the user's country, creates a two-record table under the common context and registers
 * a counting function in the debug context; tearDown undoes these steps and closes the connection.
 * Every test calls playWidget, which runs play on the event dispatch thread and waits for the new
 * content pane to fill. play replaces the shared engine field, stopping any earlier engine, so one
 * test can play several widgets in turn. Tests find Swing components by child index, which matches
 * the order in which components were added to the root panel.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.sun.org.apache.xml.internal.security.exceptions.Base64DecodingException;
import com.sun.org.apache.xml.internal.security.utils.Base64;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.RemoteDeviceErrorException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.protocol.ProxyContext;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.script.ScriptCompiler;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.aggregate.common.util.GuiUtils;
import com.renretec.aggregate.common.widget.TemplateComponent;
import com.renretec.aggregate.common.widget.TemplateComponentFactory;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.WButton;
import com.renretec.aggregate.common.widget.WCheckBox;
import com.renretec.aggregate.common.widget.WComboBox;
import com.renretec.aggregate.common.widget.WComponent;
import com.renretec.aggregate.common.widget.WDataTableEditor;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WImage;
import com.renretec.aggregate.common.widget.WLabel;
import com.renretec.aggregate.common.widget.WList;
import com.renretec.aggregate.common.widget.WPanel;
import com.renretec.aggregate.common.widget.WRadioButton;
import com.renretec.aggregate.common.widget.WRootPanel;
import com.renretec.aggregate.common.widget.WTextComponent;
import com.renretec.aggregate.common.widget.WTextField;
import com.renretec.aggregate.common.widget.WToggleButton;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.WidgetComponentUtils;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.ComponentTestCase;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The public test methods share the connection, frame and engine fields, so each method assumes
 * setUp has run first and leaves cleanup to tearDown.
 */
public class TestWidgets extends ComponentTestCase {

  /**
   * Used for login and for the user and devices context names; the binding expressions spell the
   * user path out as users.admin, so this value has to match it for getCountry and the bindings to
   * read the same context.
   */
  private static final String USERNAME = "admin";

  private static final String LABEL_ID = "label1";

  /**
   * Name of the text field component, spelled as it stands; bindings reach it as form/textField1.
   */
  private static final String TEXTFILED_ID = "textField1";

  private static final String BUTTON1_ID = "button1";

  private static final String BUTTON2_ID = "button2";

  private static final String DTE_ID = "dte";

  private static final String CUSTOM_PROPERTY = "customProperty";

  private static final String CUSTOM_PROPERTY_VALUE = "customPropertyValue";

  private static final String TEST_USERNAME = "testUser";

  private static final String FUNCTION_NAME = "testFunction";

  /**
   * The two toggle buttons start with no button group; testRadioButtonsAndButtonGroup later moves
   * them into BUTTON_GROUP1.
   */
  private static final String TOGGLE_BUTTON1_ID = "toglB1";

  private static final String TOGGLE_BUTTON2_ID = "toglB2";

  private static final String RADIO_BUTTON1 = "rButton1";

  private static final String RADIO_BUTTON2 = "rButton2";

  /**
   * One group ID serves two roles: the radio buttons join it, and binding expressions address it
   * as form/bGroup1 for options and selectedValue.
   */
  private static final String BUTTON_GROUP1 = "bGroup1";

  private static final String CHECKBOX1 = "checkB1";

  private static final String LIST_ID = "list1";

  private static final String COMBO_ID = "combo1";

  private static final String FIRST_OPTION = "one";

  private static final String PANEL1_ID = "panel1";

  private static final String IMAGE_ID = "image1";

  private static final String IMAGE_SECOND_KEY = "image2";

  /**
   * Reference expression used as an image expression value; the periodic image binding leaves this
   * value unchanged once the image holds it.
   */
  private static final String INTERNAL_ICON_REFERENCE = "{users.admin:#icon}";

  private static final String SCRIPT_NAME = "bindings";

  /**
   * Source of a widget script, filled in by the static block; its class name is
   * UNIQUE_SCRIPT_PREFIX, an underscore and SCRIPT_NAME, the same prefix that play passes to the
   * engine.
   */
  private static final String SCRIPT_CONTENTS;

  private static final String UNIQUE_SCRIPT_PREFIX = "scriptPrefix";

  private static final String CHART_NAME = "chart";

  private static final int CHART_CHANGES_COUNT = 2;

  private static final int CHART_CHANGE_TIMEOUT = 11000;

  private static final String DEVICE_NAME = "testVirtual";

  /**
   * Incremented by the testFunction implementation registered in setUp; testFunctionBindings waits
   * for it to rise above zero after clicking button2.
   */
  private int actionCounter = 0;

  /**
   * Base64 image text; createWidgetWithListAndImage decodes it into the image table under
   * IMAGE_SECOND_KEY, and the static block decodes the same text into TEST_ICON.
   */
  private static final String IMAGE_DATA = "iVBORw0KGgoAAAANSUhEUgAAABIAAAAOCAIAAACtuNvgAAAACXBIWXMAAAsTAAALEwEAmpwYAAAABGdBTUEAALGOfPtRkwAAACBjSFJNAAB6JQAAgIMAAPn/AACA6QAAdTAAAOpgAAA6mAAAF2+SX8VGAAAAnUlEQVR42mL8//8/A+mABc7aKyMKZzs/eY1fnAUup5sZDmFfnr4SWSkDAwNcaq+MKEQnCwMDQzcjY3xL9s8TdxkYGF78+IGsDmIKAwMDRJZPUweikwWr0yGK8AAmBrLAcNaGPSQh0UBAW+n//92MjBE+HhChc0/fMDw9gBLdMMaBPQdK//9nYGBghKfJbkZGuLpSpISKVZyRvKQMGADzl0C6QwgW/wAAAABJRU5ErkJggg==";

  /**
   * Only its icon height is used, as the expected height of the image label in testListAndImage.
   */
  private static final ImageIcon TEST_ICON;

  /**
   * Width that a button-triggered binding assigns to the label; another binding copies the label
   * width into the text field, so the field should then read 235.
   */
  private static final int EXPECTED_WIDTH = 235;

  static {
    // A decoding failure is rethrown as IllegalStateException, so the class fails to initialize
    // instead of running tests with no icon.
    try {
      TEST_ICON = new ImageIcon(Base64.decode("iVBORw0KGgoAAAANSUhEUgAAABIAAAAOCAIAAACtuNvgAAAACXBIWXMAAAsTAAALEwEAmpwYAAAABGdBTUEAALGOfPtRkwAAACBjSFJNAAB6JQAAgIMAAPn/AACA6QAAdTAAAOpgAAA6mAAAF2+SX8VGAAAAnUlEQVR42mL8//8/A+mABc7aKyMKZzs/eY1fnAUup5sZDmFfnr4SWSkDAwNcaq+MKEQnCwMDQzcjY3xL9s8TdxkYGF78+IGsDmIKAwMDRJZPUweikwWr0yGK8AAmBrLAcNaGPSQh0UBAW+n//92MjBE+HhChc0/fMDw9gBLdMMaBPQdK//9nYGBghKfJbkZGuLpSpISKVZyRvKQMGADzl0C6QwgW/wAAAABJRU5ErkJggg=="));
    } catch (Base64DecodingException ex) {
      throw new IllegalStateException("Failed to prepare test icon", ex);
    }

    // The script reads every binding of the running widget and puts its toString text into a map
    // with its position as value, then sets that map as the items of list1. Keys are binding
    // texts, so the list holds one item per binding only when no two bindings print alike;
    // testListAndImage relies on this by comparing list size with the binding count.
    StringBuilder sb = new StringBuilder();
    sb.append("import java.util.*;\n");
    sb.append("\n");
    sb.append("import com.renretec.aggregate.common.widget.context.*;\n");
    sb.append("import com.renretec.aggregate.common.script.*;\n");
    sb.append("import com.renretec.aggregate.common.widget.*;\n");
    sb.append("import com.renretec.aggregate.common.widget.engine.*;\n");
    sb.append("\n");
    sb.append("public class scriptPrefix_bindings implements WidgetScript\n");
    sb.append("{\n");
    sb.append("public Object execute(WidgetScriptExecutionEnvironment environment, Object... parameters)\n");
    sb.append("{\n");
    sb.append("List<WidgetBinding> bgs = environment.getEngine().getWidget().getBindings();\n");
    sb.append("WListContext list1 = (WListContext) environment.getComponentContext(\"list1\");\n");
    sb.append("Map<String, Object> listItems = new HashMap<String, Object>();\n");
    sb.append("int i = 0;\n");
    sb.append("for (WidgetBinding bg : bgs)\n");
    sb.append("{\n");
    sb.append("listItems.put(bg.getBinding().toString(), i);\n");
    sb.append("i++;\n");
    sb.append("}\n");
    sb.append("list1.getComponent().setListItems(listItems);\n");
    sb.append("return null;\n");
    sb.append("}\n");
    sb.append("}\n");
    SCRIPT_CONTENTS = sb.toString();
  }

  /**
   * Country read from the user context in setUp and written back in tearDown, because
   * testRadioButtonsAndButtonGroup changes it on the server.
   */
  private int startCountryValue;

  /**
   * Its content pane is replaced on each play call, and playWidget detects a new widget by that
   * replacement.
   */
  private JFrame frame;

  /**
   * Single server connection used for every context read, write and function call, and passed as
   * context manager to each engine.
   */
  private RemoteServerController rlc;

  /**
   * Current engine, null until the first play; play and tearDown stop it before it is replaced or
   * the test ends.
   */
  private DefaultSwingWidgetEngine engine;

  @Override
  public void setUp() throws Exception {
    // The base setup runs before any server work, so the connection below starts from the base
    // fixture's state.
    super.setUp();

    frame = new JFrame();
    frame.setTitle("Widget Test Window");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    String serverAddress = "localhost";
    int serverPort = 6460;
    String password = "admin";

    RemoteServer rls = new RemoteServer(serverAddress, serverPort, USERNAME, password);
    // Connection and login must succeed before any context lookup below; a failure here throws and
    // aborts the test before the fixtures exist.
    rlc = new RemoteServerController(rls, true);
    rlc.connect();
    rlc.login();

    // remembering country parameter from user context
    startCountryValue = getCountry();
    // creating table for test
    ProxyContext common = (ProxyContext) rlc.getContextManager().get("common");
    // The table gets one string field, field1, and two records: index 0 holds value1 and index 1
    // holds value2, which testTextFieldAndBinding expects to see through the binding on record
    // [1].
    String tableName = "testTable";
    common.callFunction("create", new Object[] { tableName });
    ProxyContext table = (ProxyContext) rlc.getContextManager().get("common." + tableName);
    DataTable fields = table.getVariable("fields");
    DataRecord rec = fields.addRecord();
    rec.setValue("name", "field1");
    rec.setValue("type", "S");
    // The fields table must be written back before the value table, since the value records are
    // set by field position 0 and need field1 to exist.
    table.setVariable("fields", fields);
    DataTable val = table.getVariable("value");
    val.addRecord().setValue(0, "value1");
    val.addRecord().setValue(0, "value2");
    table.setVariable("value", val);
    val = table.getVariable("value");

    // creating test dummy action
    FunctionDefinition testFunction = new FunctionDefinition(FUNCTION_NAME, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, FUNCTION_NAME);
    testFunction.setImplementation(new FunctionImplementation() {

      @Override
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
          throws ContextException {
        actionCounter++;
        return null;
      }
    });
    // Registered on the same context manager that play hands to the engine, so a binding that
    // calls debug:testFunction() reaches this implementation and updates actionCounter.
    Context debugContext = rlc.getContextManager().get("debug");
    debugContext.addFunctionDefinition(testFunction);

  }

  /**
   * Adds a device named DEVICE_NAME under the user's devices context, then sets the sync period of
   * its sine option to 20000 and writes the options back; tearDown deletes a device of this name.
   */
  private Context createConfiguredVirtualDevice() throws ContextException {
    ProxyContext devices = (ProxyContext) rlc.getContextManager().get(ContextUtils.devicesContextName(USERNAME));
    devices.callFunction("add", new Object[] { "com.renretec.linkserver.plugin.device.virtual", DEVICE_NAME, DEVICE_NAME });

    String devPath = ContextUtils.createName(new String[] { devices.getPath(), DEVICE_NAME });
    ProxyContext device = (ProxyContext) rlc.getContextManager().get(devPath);

    DataTable syncOpts = device.getVariable("settingSyncOptions");
    // Only the record whose name is sine is changed; if no record has that name the table is
    // written back unchanged.
    for (DataRecord dr : syncOpts) {
      if (dr.getString("name").equals("sine")) {
        dr.setValue("syncPeriod", 20000);
      }
    }
    device.setVariable("settingSyncOptions", syncOpts);

    return device;
  }

  /**
   * Paints the component at its current size into an ABGR image; a component with zero width or
   * height makes the BufferedImage constructor throw IllegalArgumentException, so it has to be
   * laid out first.
   */
  public static BufferedImage createComponentImage(JComponent comp) {
    BufferedImage image = new BufferedImage(comp.getWidth(), comp.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
    comp.paint(image.createGraphics());

    return image;
  }

  private void playWidget(final WidgetTemplate wt) throws DisconnectionException, RemoteDeviceErrorException, ContextException, IOException,
      InterruptedException {

    // Kept to tell the old content pane from the one play installs.
    final Container oldPane = frame.getContentPane();
    // play touches Swing components, so it is queued on the event dispatch thread, while this test
    // thread only polls.
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        play(wt, rlc.getContextManager());
      }
    });

    Condition cond = new Condition() {

      public boolean check() {
        // play installs an empty panel before the engine starts, so a changed pane alone is not
        // enough; the check also waits for the engine to add at least one child.
        if (frame.getContentPane() != oldPane && frame.getContentPane().getComponentCount() > 0) {
          return true;
        } else {
          return false;
        }
      }
    };

    // Polls every 100 ms for up to 7 seconds and fails the test if the widget never appears.
    if (!TestUtils.wait(7000, 100, cond)) {
      fail("Widget frame still inconsistent after engine start");
    }
  }

  /**
   * First child of the content pane that play installs; tests cast it to JPanel and reach
   * components by the order they were added to the root panel.
   */
  private JPanel getMainContainer() {
    return (JPanel) frame.getContentPane().getComponent(0);
  }

  /**
   * Builds a one-label widget whose custom property is a one-record table with a single string
   * field named after CUSTOM_PROPERTY, holding CUSTOM_PROPERTY_VALUE.
   */
  public static WidgetTemplate createWidgetWithCustomProperties() {
    WidgetTemplate wt = new WidgetTemplate();
    WRootPanel root = wt.getRootPanel();
    WLabel label = new WLabel(LABEL_ID);
    WGridConstraints cs = new WGridConstraints(0, 0);
    cs.setFill(GridBagConstraints.NONE);
    root.add(label, cs);
    wt.setRootPanel(root);
    // The format string gives the field name in angle brackets followed by its type, S for string;
    // wrap turns the single field into a table format.
    FieldFormat ff = FieldFormat.create("<" + CUSTOM_PROPERTY + "><S>");
    DataTable custPropVal = new DataTable(ff.wrap());
    custPropVal.addRecord().setValue(0, CUSTOM_PROPERTY_VALUE);
    label.setCustomProperty(CUSTOM_PROPERTY, custPropVal);
    label.setHeight(50);
    return wt;
  }

  public void testCustomProperties() throws DisconnectionException, RemoteDeviceErrorException, ContextException, IOException, InterruptedException,
      ParserConfigurationException, SAXException {
    WidgetTemplate widget = createWidgetWithCustomProperties();

    playWidget(widget);

    // check for custom properties
    WComponentContext labelCtx = engine.getViewer().getComponentContextByName(LABEL_ID);
    // Field 1 of the first record holds the nested property value table, which must match the
    // value set in the template.
    DataTable cp = labelCtx.getVariable("customProperties");
    DataTable val = cp.rec().getDataTable(1);
    assertEquals(CUSTOM_PROPERTY_VALUE, val.get());
    // check for changed custom properties
    String newValue = CUSTOM_PROPERTY_VALUE + CUSTOM_PROPERTY_VALUE;
    // The nested table is changed in place and the outer table is then written back, so the new
    // value reaches the component only through setVariable.
    val.rec().setValue(0, newValue);
    labelCtx.setVariable("customProperties", cp);

    // check for export and import custom properties
    WidgetTemplate wt = engine.getWidget();
    // The widget is taken from the running engine, not from the local template, so the export
    // includes the value changed through the context.
    String xml = WidgetExport.exportToXML(wt);
    wt = WidgetExport.importWidget(xml);
    // Replaying stops the first engine inside play and builds new component contexts, so the
    // lookup below has to be repeated.
    playWidget(wt);

    labelCtx = engine.getViewer().getComponentContextByName(LABEL_ID);
    // getting changed custom properties
    cp = labelCtx.getVariable("customProperties");
    val = cp.rec().getDataTable(1);
    assertEquals(newValue, val.get());

    // The same value must be visible three ways: the customProperties variable, the component's
    // own property map and a context variable named after the property.
    WLabel label = (WLabel) labelCtx.getComponent();
    DataTable theSameVal = label.getCustomProperty(CUSTOM_PROPERTY);
    assertEquals(val, theSameVal);
    // check for component's context fields
    DataTable custVar = labelCtx.getVariable(CUSTOM_PROPERTY);
    assertEquals(val, custVar);
  }

  public void testComboWithBinding() throws Exception {
    WidgetTemplate wt = createWidgetWithComboBox();

    playWidget(wt);

    // Indices follow add order in createWidgetWithComboBox: label 0, text field 1, button 2, combo
    // 3.
    JPanel main = getMainContainer();
    final JLabel label1 = (JLabel) main.getComponent(0);
    final JTextField tf = (JTextField) main.getComponent(1);
    JComboBox combo = (JComboBox) main.getComponent(3);
    // The template selects option key 1, so the Swing combo shows its label, one.
    assertEquals(FIRST_OPTION, combo.getSelectedItem());

    Condition cond = new Condition() {

      public boolean check() {
        // At start the label text is bound from the user's name and the field mirrors the label
        // width, which the test expects to be 0 at that moment.
        if (label1.getText().equals(USERNAME) && tf.getText().equals("0")) {
          return true;
        } else {
          return false;
        }
      }
    };
    if (!TestUtils.wait(1000, 40, cond)) {
      fail("Bindings started succesfully");
    }

    // If layout had already given the label the expected width, it is widened by 10 so that only
    // the click-triggered binding can make the later check pass.
    if (label1.getSize().width == EXPECTED_WIDTH) {
      label1.setSize(new Dimension(EXPECTED_WIDTH + 10, label1.getSize().height));
    }

    JButton button1 = (JButton) main.getComponent(2);
    // The click runs on the event dispatch thread; the binding with the button1 click activator
    // then sets the width, and the width binding on the field follows.
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        button1.doClick();
      }
    });

    cond = new Condition() {

      public boolean check() {
        if (label1.getSize().width == EXPECTED_WIDTH && Integer.toString(EXPECTED_WIDTH).equals(tf.getText())) {
          return true;
        } else {
          return false;
        }
      }
    };
    if (!TestUtils.wait(2000, 40, cond)) {
      fail("Bindings were not successfully evaluated");
    }
  }

  public void testRadioButtonsAndButtonGroup() throws Exception {

    final WidgetTemplate wt = createToggleButtonsAndButtonGroup();
    playWidget(wt);
    // The condition never returns true, so this waits the full second for start bindings to
    // settle; the result is ignored.
    TestUtils.wait(1000, 500, new Condition() {

      @Override
      public boolean check() {
        return false;
      }

    });
    // Indices follow add order in createToggleButtonsAndButtonGroup: radios 0 and 1, toggles 2 and
    // 3, submit button 4, reset button 5, check box 6, and the scrolled panel 7.
    JPanel main = getMainContainer();
    final JRadioButton rButton1 = (JRadioButton) main.getComponent(0);
    final JRadioButton rButton2 = (JRadioButton) main.getComponent(1);
    final JToggleButton tButton1 = (JToggleButton) main.getComponent(2);
    final JToggleButton tButton2 = (JToggleButton) main.getComponent(3);
    final JButton button = (JButton) main.getComponent(4);
    JButton button2 = (JButton) main.getComponent(5);
    final JCheckBox check = (JCheckBox) main.getComponent(6);
    final JScrollPane scroll = (JScrollPane) main.getComponent(7);
    // The scroll pane's first child (its viewport) holds the panel, whose first child is the list.
    JPanel panel1 = (JPanel) ((JComponent) scroll.getComponent(0)).getComponent(0);
    final JList list = (JList) panel1.getComponent(0);

    // Selection values of the country field; keys and vals come from the same map, so index i of
    // one matches index i of the other. Later steps use keys[0] to keys[2], so at least three
    // options are needed.
    final Map<Object, String> svs = engine.getContextManager().getRoot().get("users.admin").getVariable("childInfo").getFormat("country")
        .getSelectionValues();
    final Object[] vals = svs.values().toArray();
    final Object[] keys = svs.keySet().toArray();
    assertEquals(rButton1.getText(), vals[0].toString());
    assertEquals(rButton2.getText(), vals[1].toString());
    assertEquals(list.getModel().getSize(), svs.size());
    // The list starts on the user's current country, placed there by the start binding on
    // selectedItem.
    assertTrue((Integer) keys[list.getSelectedIndex()] == getCountry());

    // Changing the country on the server should move both the button group and the list to the
    // first option through the country bindings.
    setCountry((Integer) keys[0]);
    Condition cond = new Condition() {

      @Override
      public boolean check() {
        if (rButton1.isSelected() && list.getSelectedIndex() != -1 && list.getSelectedIndex() == 0) {
          return true;
        } else {
          return false;
        }
      }
    };
    if (!TestUtils.wait(1500, 30, cond)) {
      fail("Binding didn't change selectedValue in button group to: " + rButton1.getText() + " or selectedItem in list");
    }
    setCountry((Integer) keys[1]);

    cond = new Condition() {

      @Override
      public boolean check() {
        if (rButton2.isSelected() && list.getSelectedIndex() != -1 && list.getSelectedIndex() == 1) {
          return true;
        } else {
          return false;
        }
      }
    };
    if (!TestUtils.wait(2000, 30, cond)) {
      fail("Binding didn't change selectedValue in button group and/or list to value: " + rButton2.getText());
    }
    // The third option matches neither radio button, so both must be deselected while the list
    // moves to index 2.
    setCountry((Integer) keys[2]);
    cond = new Condition() {

      @Override
      public boolean check() {
        if (!rButton1.isSelected() && !rButton2.isSelected() && list.getSelectedIndex() != -1 && list.getSelectedIndex() == 2) {
          return true;

        } else {
          return false;
        }
      }

    };
    if (!TestUtils.wait(1000, 30, cond)) {
      fail("Binding didn't deselect both radio buttons in button group and/or list");
    }
    // On submit the country binding uses the group's selectedValue because the check box starts
    // selected; selecting radio 1 therefore writes the first option's key, which the check below
    // expects to be 0.
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        rButton1.setSelected(true);
        button.doClick();
      }
    });

    cond = new Condition() {

      @Override
      public boolean check() {

        try {
          if (getCountry() == 0 && list.getSelectedIndex() != -1 && (Integer) keys[list.getSelectedIndex()] == 0) {
            return true;
          } else {
            return false;
          }
        } catch (ContextException ex) {
          throw new IllegalStateException(ex);
        }

      }
    };
    if (!TestUtils.wait(2000, 50, cond)) {
      fail("Binding didn't save country set in form to user context");
    }

    // Unchecking the box makes later submits use the list; the radios leave the group and the
    // toggles join it, all on the event dispatch thread.
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        check.setSelected(false);
        WRadioButton radio1 = (WRadioButton) WidgetComponentUtils.getComponentByName(wt, RADIO_BUTTON1);
        WRadioButton radio2 = (WRadioButton) WidgetComponentUtils.getComponentByName(wt, RADIO_BUTTON2);
        radio1.setButtonGroupID(null);
        radio2.setButtonGroupID(null);

        WToggleButton togl1 = (WToggleButton) WidgetComponentUtils.getComponentByName(wt, TOGGLE_BUTTON1_ID);
        WToggleButton togl2 = (WToggleButton) WidgetComponentUtils.getComponentByName(wt, TOGGLE_BUTTON2_ID);
        togl1.setButtonGroupID(BUTTON_GROUP1);
        togl2.setButtonGroupID(BUTTON_GROUP1);

      }
    });

    if (!TestUtils.wait(1500, 50, new Condition() {

      @Override
      public boolean check() {

        // Group membership is read from the template, so this passes once the edit queued above
        // has run.
        List<WToggleButton> tbs = WidgetComponentUtils.getToggleButtonsForGroup(wt, BUTTON_GROUP1);
        if (tbs.size() == 2 && tbs.get(0).getName().equals(TOGGLE_BUTTON1_ID) && tbs.get(0).getName().equals(TOGGLE_BUTTON1_ID))
          return true;
        else
          return false;
      }
    })) {
      fail("Button group didn't change it's members");
    }

    // The reset button re-runs the reset copies of the options and selection bindings, this time
    // against the toggle buttons now in the group.
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        button2.doClick();
      }
    });

    if (!TestUtils.wait(2000, 50, new Condition() {

      @Override
      public boolean check() {

        // Country is still the first option's key from the submit step, so after reset the first
        // toggle is expected to be selected.
        if (tButton1.getText().equals(vals[0].toString()) && tButton2.getText().equals(vals[1].toString()) && tButton1.isSelected()) {
          return true;
        } else {
          return false;
        }
      }
    })) {
      fail("Bindings didn't set toggle button options corresponding button group settings after 'reset'");
    }

    // Changing the country now moves the selection to the second toggle and list index 1, showing
    // the bindings follow the new group members.
    setCountry((Integer) keys[1]);
    cond = new Condition() {

      @Override
      public boolean check() {
        if (!tButton1.isSelected() && tButton2.isSelected() && list.getSelectedIndex() != -1 && list.getSelectedIndex() == 1) {
          return true;
        } else {
          return false;
        }
      }
    };
    if (!TestUtils.wait(1500, 30, cond)) {
      fail("Binding didn't change selectedValue in button group and/or list to value: " + tButton2.getText());
    }
  }

  public void testListAndImage() throws Exception {

    final WidgetTemplate wt = createWidgetWithListAndImage();

    playWidget(wt);

    // Indices follow add order in createWidgetWithListAndImage: image label 0, scrolled panel 1.
    JPanel main = getMainContainer();
    final JLabel icon = (JLabel) main.getComponent(0);
    JScrollPane scroll = (JScrollPane) main.getComponent(1);
    JPanel panel1 = (JPanel) ((JComponent) scroll.getComponent(0)).getComponent(0);
    final JList list = (JList) panel1.getComponent(0);
    Condition condition = new Condition() {

      // Counters live in the condition object, so they add up across polls; each poll counts
      // either an empty icon or one as tall as TEST_ICON.
      private int iconIsNull = 0;

      private int iconIsntNull = 0;

      @Override
      public boolean check() {
        if (icon.getIcon() == null) {
          iconIsNull++;
        } else {
          if (icon.getIcon().getIconHeight() == TEST_ICON.getIconHeight()) {
            iconIsntNull++;
          }

        }

        // Needs at least two polls of each kind, which the 500 ms image binding should produce
        // within 3 seconds of 200 ms polls, and a list filled with one item per binding by the
        // startup script.
        if (iconIsNull >= 2 && iconIsntNull >= 2 && list.getModel().getSize() == wt.getBindings().size()) {
          return true;
        } else {
          return false;
        }

      }
    };
    if (!TestUtils.wait(3000, 200, condition)) {
      // On timeout the message names the list if its size is wrong, and otherwise the icon
      // alternation.
      if (list.getModel().getSize() != wt.getBindings().size()) {
        fail("Binding doesn't change list items");
      } else {
        fail("Periodic binding doesn't change icons expression");
      }
    }
  }

  public void testAllComponents() throws DisconnectionException, RemoteDeviceErrorException, ContextException, IOException, InterruptedException {

    WidgetTemplate widget = createWidgetWithAllComponents();

    playWidget(widget);

    List<WComponent> wChildren = widget.getRootPanel().getChildren();
    JPanel main = getMainContainer();
    // Each template child must have produced exactly one Swing child of the main panel.
    assertEquals(wChildren.size(), main.getComponentCount());

    Document xml = WidgetExport.exportToDOM(widget);
    // Round-trips the widget through a DOM export and decode, then compares every variable of each
    // decoded component with the same-named original component.
    WidgetTemplate newWidget = WidgetExport.decodeFromDOM(xml, null, null);
    for (WComponent newComp : newWidget.getFullComponentList()) {
      WComponent issueComp = WidgetComponentUtils.getComponentByName(widget, newComp.getName());
      WComponentContext issueContext = WidgetComponentFactory.createWComponentContext(issueComp.getKey(), issueComp.getName(), widget);
      WComponentContext newContext = WidgetComponentFactory.createWComponentContext(newComp.getKey(), newComp.getName(), newWidget);

      for (VariableDefinition variable : newContext.getVariableDefinitions()) {
        // The sourceData variable is not compared for gantt and financial chart components.
        if ((newComp.getKey().equals("ganttChart") || newComp.getKey().equals("financialChart"))
            && variable.getName().equals("sourceData")) {
          continue;
        } else {
          DataTable newData = newContext.getVariable(variable.getName());
          DataTable issueData = issueContext.getVariable(variable.getName());
          assertEquals(issueData, newData);
        }
      }
    }

  }

  /**
   * Puts one component of every template type outside the CONTAINER group into a grid three rows
   * high, named by its key plus 1.
   */
  public static WidgetTemplate createWidgetWithAllComponents() {
    WidgetTemplate widget = new WidgetTemplate();
    WRootPanel rootPanel = new WRootPanel();
    widget.setRootPanel(rootPanel);
    Map<WidgetComponentFactory.ComponentGroup, Collection<TemplateComponent>> allComponents = TemplateComponentFactory.getTemplateComponentsByGroup();
    List<String> componentKeys = new ArrayList<String>();
    for (WidgetComponentFactory.ComponentGroup group : allComponents.keySet()) {
      if (!group.equals(WidgetComponentFactory.ComponentGroup.CONTAINER)) {
        for (TemplateComponent comp : allComponents.get(group)) {
          componentKeys.add(comp.getKey());
        }
      }
    }
    int i = 0;
    int gridx = -1;
    for (String compKey : componentKeys) {
      WComponent component = WidgetComponentFactory.createWComponent(compKey, compKey + "1");
      // gridx starts at -1 and steps up every third component, so for example i = 0 goes to column
      // 0 row 0 and i = 4 to column 1 row 1.
      if (i % 3 == 0) {
        gridx++;
      }
      WGridConstraints cs = new WGridConstraints();
      cs.setGridx(gridx);
      cs.setGridy(i % 3);
      rootPanel.add(component, cs);
      i++;
    }
    return widget;
  }

  private WidgetTemplate createWidgetWithComboBox() {
    WidgetTemplate wt = new WidgetTemplate();
    WRootPanel root = wt.getRootPanel();
    WLabel label = new WLabel(LABEL_ID);
    WButton button = new WButton(BUTTON1_ID);
    WTextField field = new WTextField(TEXTFILED_ID);
    root.add(label, new WGridConstraints(0, 0));
    root.add(field, new WGridConstraints(1, 0));
    WGridConstraints cs = new WGridConstraints(0, 1);
    root.add(button, cs);
    WComboBox combo = new WComboBox(COMBO_ID);
    // Options map keys to labels; selecting key 1 makes the combo show one.
    Map<Object, String> options = new HashMap<Object, String>();
    options.put(1, FIRST_OPTION);
    options.put(2, "two");
    combo.setOptions(options);
    combo.setSelectedItem(1);
    root.add(combo, new WGridConstraints(1, 1, true, false));

    // Evaluated only at start: copies the user's name into the label text.
    Binding bg1 = new Binding("form/" + LABEL_ID + ":text", "{users.admin:childInfo$name}");
    wt.addBinding(bg1, new EvaluationOptions(true, false, 0));
    // The constant expression sets the label width, only when the button1 click activator fires.
    Binding bg2 = new Binding("form/" + LABEL_ID + ":width", Integer.toString(EXPECTED_WIDTH));
    EvaluationOptions eOpts = new EvaluationOptions(false, true, 0);
    eOpts.setActivator(new Reference("form/" + BUTTON1_ID + ":click@"));
    wt.addBinding(bg2, eOpts);
    // Evaluated at start and on change, so the field follows the label width: 0 at first in the
    // test's expectation, then 235 after the click.
    Binding bg3 = new Binding("form/" + TEXTFILED_ID + ":text", "{form/" + LABEL_ID + ":width}");
    wt.addBinding(bg3, new EvaluationOptions(true, true, 0));
    return wt;
  }

  public void testTextFieldAndBinding() throws Exception {
    WidgetTemplate wt = createWidgetWithTextField();

    playWidget(wt);

    JPanel main = getMainContainer();
    // Indices follow add order in createWidgetWithTextField: text field 0, button 1.
    final JTextField tf = (JTextField) main.getComponent(0);
    final JButton button = (JButton) main.getComponent(1);

    Condition cond = new Condition() {

      @Override
      public boolean check() {
        // The start binding copies record 1 of the table, value2, into the field.
        if (tf.getText() != null && tf.getText().equals("value2")) {
          return true;
        } else {
          return false;
        }
      }
    };
    if (!TestUtils.wait(1000, 30, cond)) {
      fail("Binding didn't change textField text");
    }
    String newValue = "new value";
    // The new text is set on the template component, which the form reference read by the
    // click-triggered binding is expected to reflect.
    WTextComponent fieldComponent = (WTextComponent) WidgetComponentUtils.getComponentByName(wt, TEXTFILED_ID);
    fieldComponent.setText(newValue);

    button.doClick();

    Condition cond1 = new Condition() {

      @Override
      public boolean check() {
        // A ContextException while reading counts as not yet written, so polling goes on.
        ProxyContext table = (ProxyContext) rlc.getContextManager().get("common.testTable");
        try {
          DataTable val = table.getVariable("value");
          String testedFieldValue = val.getRecord(1).getString(0);
          System.out.println("testedFieldValue: " + testedFieldValue);
          if (testedFieldValue != null && testedFieldValue.equals("new value")) {
            return true;
          } else {
            return false;
          }
        } catch (ContextException e) {
          return false;
        }
      }
    };
    if (!TestUtils.wait(1000, 30, cond1)) {
      fail("Binding didn't change value in table");
    }
  }

  public void testFunctionBindings() throws Exception {
    WidgetTemplate wt = createWidgetWithFunctionBindings();

    playWidget(wt);

    Condition cond1 = new Condition() {

      @Override
      public boolean check() {
        // Start bindings fill the name and password of the users create call, so the test user
        // should exist right after start; tearDown deletes it.
        ProxyContext testUser = (ProxyContext) rlc.getContextManager().get("users.testUser");
        if (testUser != null) {
          return true;
        } else {
          return false;
        }
      }
    };
    if (!TestUtils.wait(1000, 30, cond1)) {
      fail("Startup binding didn't create new user");
    }

    JPanel main = getMainContainer();
    final JButton button1 = (JButton) main.getComponent(0);
    JButton button2 = (JButton) main.getComponent(1);
    // Indices follow add order: button1 0, button2 1, data table editor 2.
    final DataTableEditor dte = (DataTableEditor) main.getComponent(2);

    Condition cond2 = new Condition() {

      @Override
      public boolean check() {
        DataTable dataTable = dte.getModel().getDataTable();

        if (dataTable != null) {
          for (DataRecord rec : dataTable.getRecords()) {
            // Passes once a listed record's name field equals the test user name; records without
            // a name field are skipped.
            if (rec.hasField("name") && TEST_USERNAME.equals(rec.getString("name"))) {
              return true;
            }
          }
        }
        return false;
      }
    };

    button1.doClick();
    if (!TestUtils.wait(1000, 30, cond2)) {
      fail("Binding with activator 'button1' didn't set users.list() output to dte");
    }

    Condition cond3 = new Condition() {

      @Override
      public boolean check() {
        if (actionCounter > 0) {
          return true;
        } else {
          return false;
        }
      }
    };
    // Clicking button2 calls the debug function through its binding; the implementation registered
    // in setUp increments actionCounter.
    button2.doClick();
    if (!TestUtils.wait(2000, 30, cond3)) {
      fail("Binding with activator 'button2' didn't call function");
    }
  }

  /**
   * Reads country from the first record of childInfo in the user context.
   */
  private int getCountry() throws ContextException {
    ProxyContext userCtxt = (ProxyContext) rlc.getContextManager().get(ContextUtils.userContextName(USERNAME));
    DataTable info = (DataTable) userCtxt.getVariable("childInfo");
    int country = info.rec().getInt("country");
    return country;
  }

  /**
   * Reads the whole childInfo table, changes only country, and writes the table back.
   */
  private void setCountry(int country) throws ContextException {
    ProxyContext userCtxt = (ProxyContext) rlc.getContextManager().get(ContextUtils.userContextName(USERNAME));
    DataTable info = (DataTable) userCtxt.getVariable("childInfo");
    info.rec().setValue("country", country);
    userCtxt.setVariable("childInfo", info);
  }

  /**
   * Builds two radio buttons in one group, two ungrouped toggles, submit and reset buttons, a
   * selected check box and a scrolled panel holding a list, plus bindings tying all of them to the
   * user's country.
   */
  private WidgetTemplate createToggleButtonsAndButtonGroup() {
    WidgetTemplate wt = new WidgetTemplate();
    WRootPanel root = wt.getRootPanel();

    WRadioButton rBut1 = new WRadioButton(RADIO_BUTTON1);
    rBut1.setButtonGroupID(BUTTON_GROUP1);
    WRadioButton rBut2 = new WRadioButton(RADIO_BUTTON2);
    rBut2.setButtonGroupID(BUTTON_GROUP1);
    WButton button = new WButton(BUTTON1_ID);
    List<String> operations = new LinkedList<String>();
    operations.add("submit");
    button.setOperations(operations);
    WButton button2 = new WButton(BUTTON2_ID);
    List<String> operations2 = new LinkedList<String>();
    operations2.add("reset");
    button2.setOperations(operations2);
    WToggleButton toglB1 = new WToggleButton(TOGGLE_BUTTON1_ID);
    WToggleButton toglB2 = new WToggleButton(TOGGLE_BUTTON2_ID);
    root.add(rBut1, new WGridConstraints(0, 0));
    root.add(rBut2, new WGridConstraints(0, 1));
    root.add(toglB1, new WGridConstraints(0, 2));
    root.add(toglB2, new WGridConstraints(0, 3));
    root.add(button, new WGridConstraints(0, 4));
    root.add(button2, new WGridConstraints(0, 5));
    WCheckBox check = new WCheckBox(CHECKBOX1);
    check.setSelected(true);
    WGridConstraints cs = new WGridConstraints(1, 4);
    cs.setGridheight(2);
    root.add(check, cs);
    WPanel panel = new WPanel(PANEL1_ID);
    // The scrolling value makes the panel appear wrapped in a JScrollPane, which the test unwraps.
    panel.setScrolling(1);
    WList list = new WList(LIST_ID);

    panel.add(list, new WGridConstraints(0, 0, true, false));
    WGridConstraints cs1 = new WGridConstraints(1, 0);
    cs1.setGridheight(4);
    cs1.setFill(GridBagConstraints.BOTH);
    root.add(panel, cs1);

    // On submit, writes the country from the group's selectedValue when the check box is selected,
    // otherwise from the list's selectedItem.
    Binding bg1 = new Binding("users.admin:childInfo$country",
        "{form/" + CHECKBOX1 + ":selected}?{form/" + BUTTON_GROUP1 + ":selectedValue}:{form/" + LIST_ID + ":selectedItem}");

    EvaluationOptions eOpts = new EvaluationOptions(false, true, 0);
    eOpts.setActivator(WBindingUtils.getSubmitReference());
    wt.addBinding(bg1, eOpts);

    Binding bg2 = new Binding("form/" + BUTTON_GROUP1 + ":options", "{users.admin:childInfo$country#options}");
    EvaluationOptions startOpts = new EvaluationOptions(true, true, 0);
    EvaluationOptions resetOpts = new EvaluationOptions(false, true, 0);
    resetOpts.setActivator(WBindingUtils.getResetReference());
    wt.addBinding(bg2, startOpts);
    // Each display binding is added twice, once with startOpts and once with the reset activator;
    // the second copy is a separate Binding with the same target and expression text.
    wt.addBinding(new Binding(bg2.getReference(), new Expression(bg2.getExpression().getText())), resetOpts);

    Binding bg3 = new Binding("form/" + LIST_ID + ":listItems", "{users.admin:childInfo$country#options}");
    wt.addBinding(bg3, startOpts);
    wt.addBinding(new Binding(bg3.getReference(), new Expression(bg3.getExpression().getText())), resetOpts);

    Binding bg4 = new Binding("form/" + BUTTON_GROUP1 + ":selectedValue", "{users.admin:childInfo$country}");
    wt.addBinding(bg4, startOpts);
    wt.addBinding(new Binding(bg4.getReference(), new Expression(bg4.getExpression().getText())), resetOpts);

    Binding bg5 = new Binding("form/" + LIST_ID + ":selectedItem", "{users.admin:childInfo$country}");
    wt.addBinding(bg5, startOpts);
    wt.addBinding(new Binding(bg5.getReference(), new Expression(bg5.getExpression().getText())), resetOpts);

    return wt;
  }

  private void play(WidgetTemplate wt, ContextManager contextManager) {
    // Installed first so playWidget sees a new pane; the engine draws into this panel through the
    // overridden getMainContainer.
    final JPanel mainPanel = new JPanel(new GridBagLayout());
    frame.setContentPane(mainPanel);

    // Only one engine runs at a time; the previous one is stopped before the new one is built.
    if (engine != null) {
      engine.stop();
    }

    // Five core threads with an unbounded queue: extra tasks wait in the queue rather than raising
    // the pool above five threads.
    ExecutorService es = new ThreadPoolExecutor(5, 200, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    // The script prefix passed here matches the class name in SCRIPT_CONTENTS; scripts are
    // compiled under the configured home directory.
    engine = new DefaultSwingWidgetEngine(frame, contextManager, null, wt, UNIQUE_SCRIPT_PREFIX, null, es, null,
        new ScriptCompiler(ComponentHelper.getConfig().getHomeDirectory())) {

      @Override
      protected Container getMainContainer() {
        return mainPanel;
      }

      @Override
      protected AbstractSwingViewer createGEViewer() {
        return new DefaultSwingViewer(this);
      }
    };

    engine.start();

    // The frame is first sized to the root panel, then shown so its insets are known, then
    // enlarged by them; for example a 400 by 300 root with insets of 8 on the sides and bottom and
    // 30 on top gives 416 by 338.
    int width = engine.getWidget().getRootPanel().getWidth();
    int height = engine.getWidget().getRootPanel().getHeight();

    frame.setSize(width, height);
    frame.setVisible(true);

    Dimension size = frame.getSize();
    Insets insets = frame.getInsets();
    int insetwidth = insets.left + insets.right;
    int insetheight = insets.top + insets.bottom;
    frame.setSize((int) size.getWidth() + insetwidth, (int) size.getHeight() + insetheight);
    GuiUtils.centerComponent(frame);
  }

  /**
   * Builds an image whose table gets an extra entry under IMAGE_SECOND_KEY from IMAGE_DATA, a
   * scrolled list, a periodic image binding and a startup call of the list-filling script.
   */
  private WidgetTemplate createWidgetWithListAndImage() throws Base64DecodingException {
    WidgetTemplate wt = new WidgetTemplate();
    WRootPanel root = wt.getRootPanel();

    WImage image = new WImage(IMAGE_ID);
    Map<String, Data> imageTable = image.getImageTable();
    imageTable.put(IMAGE_SECOND_KEY, new Data(Base64.decode(IMAGE_DATA)));
    image.setImageTable(imageTable);
    root.add(image, new WGridConstraints(0, 0));
    WList list = new WList(LIST_ID);
    WPanel panel = new WPanel(PANEL1_ID);
    panel.setScrollingAuto(true);
    panel.setScrolling(2);
    panel.add(list, new WGridConstraints(0, 0));
    root.add(panel, new WGridConstraints(1, 0, true, true));

    // Every 500 ms: an expression other than the icon reference becomes 'image2' if it was
    // 'image1' and 'image1' otherwise, so the image keeps alternating between the two keys; the
    // reference itself maps to itself.
    Binding bg = new Binding("form/" + IMAGE_ID + ":expression",
        "{form/" + IMAGE_ID + ":expression}!='" + INTERNAL_ICON_REFERENCE + "'?({form/" + IMAGE_ID + ":expression}=='\\'" + IMAGE_ID + "\\''?'\\'"
            + IMAGE_SECOND_KEY + "\\'':'\\'" + IMAGE_ID + "\\''):'" + INTERNAL_ICON_REFERENCE + "'");
    wt.addBinding(bg, new EvaluationOptions(true, false, 500));

    // Binds a call of the script at start with an empty expression; the script name matches the
    // one registered below.
    Binding bg1 = new Binding("form/" + SCRIPT_NAME + "()", "");
    wt.addBinding(bg1, new EvaluationOptions(true, false, 0));

    wt.addScript(SCRIPT_NAME, SCRIPT_CONTENTS);
    return wt;
  }

  private WidgetTemplate createWidgetWithTextField() {
    WidgetTemplate wt = new WidgetTemplate();
    WRootPanel root = wt.getRootPanel();
    WButton button = new WButton(BUTTON1_ID);
    WTextField field = new WTextField(TEXTFILED_ID);
    root.add(field, new WGridConstraints(0, 0));
    WGridConstraints cs = new WGridConstraints(0, 1);
    root.add(button, cs);

    // Index [1] selects the second record, value2 in setUp; the click-triggered binding writes the
    // field text back to the same cell.
    Binding bg1 = new Binding("form/" + TEXTFILED_ID + ":text", "{common.testTable:value$field1[1]}");
    wt.addBinding(bg1, new EvaluationOptions(true, false, 0));

    Binding bg2 = new Binding("common.testTable:value$field1[1]", "{form/" + TEXTFILED_ID + ":text}");
    EvaluationOptions eOpts = new EvaluationOptions(false, true, 0);
    eOpts.setActivator(new Reference("form/" + BUTTON1_ID + ":click@"));
    wt.addBinding(bg2, eOpts);
    return wt;
  }

  private WidgetTemplate createWidgetWithFunctionBindings() {
    WidgetTemplate wt = new WidgetTemplate();
    WRootPanel root = wt.getRootPanel();

    WButton button1 = new WButton(BUTTON1_ID);
    root.add(button1, new WGridConstraints(0, 0));

    WButton button2 = new WButton(BUTTON2_ID);
    root.add(button2, new WGridConstraints(0, 1));

    WDataTableEditor dte = new WDataTableEditor(DTE_ID);
    WGridConstraints cs = new WGridConstraints(1, 0);
    cs.setGridwidth(2);
    cs.setFill(GridBagConstraints.BOTH);
    root.add(dte, cs);

    // Both start bindings share one options object and set the name and password parameters of the
    // users create call.
    Binding bg1 = new Binding("users:create()$name", "'" + TEST_USERNAME + "'");
    EvaluationOptions eOpts = new EvaluationOptions(true, false, 0);
    wt.addBinding(bg1, eOpts);

    Binding bg2 = new Binding("users:create()$password", "'fairlyEnoughSymbols'");
    wt.addBinding(bg2, eOpts);
    // Binding expected from users.list() action
    Binding bg3 = new Binding("form/" + DTE_ID + ":dataTable", "{users:list()}");
    EvaluationOptions eOpts1 = new EvaluationOptions(false, true, 0);
    eOpts1.setActivator(new Reference("form/" + BUTTON1_ID + ":click@"));
    wt.addBinding(bg3, eOpts1);

    // Empty expression: the binding only calls the debug function when button2 is clicked.
    Binding bg4 = new Binding("debug:" + FUNCTION_NAME + "()", "");
    EvaluationOptions eOpts2 = new EvaluationOptions(false, true, 0);
    eOpts2.setActivator(new Reference("form/" + BUTTON2_ID + ":click@"));
    wt.addBinding(bg4, eOpts2);
    return wt;
  }

  @Override
  public void tearDown() throws Exception {
    // Cleanup runs in order, and every server step uses rlc, so disconnecting comes last.
    super.tearDown();
    // restoring country parameter remembered in setUp
    setCountry(startCountryValue);
    ProxyContext common = (ProxyContext) rlc.getContextManager().get("common");
    String tableName = "testTable";
    common.callFunction("delete", new Object[] { tableName });
    ProxyContext testUser = (ProxyContext) rlc.getContextManager().get("users." + TEST_USERNAME);
    // The test user exists only after testFunctionBindings, so deletion is skipped when its
    // context is absent.
    if (testUser != null) {
      ProxyContext users = (ProxyContext) rlc.getContextManager().get("users");
      users.callFunction("delete", new Object[] { TEST_USERNAME });
    }
    Context debugContext = rlc.getContextManager().get("debug");
    debugContext.removeFunctionDefinition(FUNCTION_NAME);
    // Stops the engine from the last played widget; engine is still null if no widget was played.
    if (engine != null) {
      engine.stop();
    }

    ProxyContext devices = (ProxyContext) rlc.getContextManager().get(ContextUtils.devicesContextName(USERNAME));
    devices.callFunction("delete", new Object[] { DEVICE_NAME });

    frame.dispose();
    rlc.disconnect();
  }
}
