/*
 * JUnit tests that build widget templates in code, run each one in the widget engine inside a
 * Swing frame, and check bindings, custom properties, button groups, lists, images and XML export
 * and import. Each test assigns widgetTemplate from one of the builder methods, calls startEngine,
 * and then picks Swing components by position from getMainContainer, so each builder's add order
 * has to match the indexes the test reads. Bindings resolve against the context tree from
 * setupContextManager, where users.admin holds a childInfo table with a country field. getCountry
 * and setCountry read and write that table through the engine's server context manager. Results
 * that arrive asynchronously are polled with TestUtils.wait and Condition objects.
 */
package com.renretec.aggregate.common.widget.runtime;

import static junit.framework.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.org.apache.xml.internal.security.exceptions.Base64DecodingException;
import com.sun.org.apache.xml.internal.security.utils.Base64;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Countries;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.aggregate.common.tests.hamcrest.IsEmptyCollection;
import com.renretec.aggregate.common.widget.LoadErrorProcessor;
import com.renretec.aggregate.common.widget.TemplateComponent;
import com.renretec.aggregate.common.widget.TemplateComponentFactory;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WButton;
import com.renretec.aggregate.common.widget.component.WCheckBox;
import com.renretec.aggregate.common.widget.component.WComboBox;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WImage;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.component.WList;
import com.renretec.aggregate.common.widget.component.WPanel;
import com.renretec.aggregate.common.widget.component.WRadioButton;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.component.WTextField;
import com.renretec.aggregate.common.widget.component.WToggleButton;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.component.ComponentFixture;
import com.renretec.aggregate.component.expressionbuilder.EmptyContext;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hamcrest.Matchers;
import org.junit.Test;
import org.w3c.dom.Document;

public class TestWidgets extends BaseWidgetTest<WLabel>
{
	/**
	 * User context name, used to build paths such as "users." + USERNAME. It is also the literal
	 * text that the startup binding in createWidgetWithComboBox writes into the label.
	 */
	private static final String USERNAME = "admin";
	private static final String LABEL_ID = "label1";
	private static final String TEXTFILED_ID = "textField1";
	private static final String BUTTON1_ID = "button1";
	private static final String BUTTON2_ID = "button2";
	private static final String CUSTOM_PROPERTY = "customProperty";
	private static final String CUSTOM_PROPERTY_VALUE = "customPropertyValue";
	
	private static final String TOGGLE_BUTTON1_ID = "toglB1";
	private static final String TOGGLE_BUTTON2_ID = "toglB2";
	private static final String RADIO_BUTTON1 = "rButton1";
	private static final String RADIO_BUTTON2 = "rButton2";
	private static final String BUTTON_GROUP1 = "bGroup1";
	private static final String CHECKBOX1 = "checkB1";
	
	private static final String LIST_ID = "list1";
	private static final String COMBO_ID = "combo1";
	private static final String FIRST_OPTION = "one";
	
	private static final String PANEL1_ID = "panel1";
	
	private static final String IMAGE_ID = "image1";
	private static final String IMAGE_SECOND_KEY = "image2";
	/**
	 * Expression text that the image binding in createWidgetWithListAndImage compares against and
	 * keeps once the image expression equals it.
	 */
	private static final String INTERNAL_ICON_REFERENCE = "{users.admin:#icon}";
	/**
	 * Prefix of the generated script's class name, which ends in "_bindings".
	 */
	private static final String UNIQUE_SCRIPT_PREFIX = "scriptPrefix";
	
	private static final String CHART_NAME = "chart";
	private static final int CHART_CHANGES_COUNT = 2;
	private static final int CHART_CHANGE_TIMEOUT = 11000;
	/**
	 * Name of the device that createConfiguredVirtualDevice deletes and then adds again under the
	 * admin user's devices context.
	 */
	private static final String DEVICE_NAME = "testVirtual";
	/**
	 * Base64 image bytes, decoded into TEST_ICON, into the label's binary custom property and into
	 * the image table entry for IMAGE_SECOND_KEY.
	 */
	private static final String IMAGE_DATA = "iVBORw0KGgoAAAANSUhEUgAAABIAAAAOCAIAAACtuNvgAAAACXBIWXMAAAsTAAALEwEAmpwYAAAABGdBTUEAALGOfPtRkwAAACBjSFJNAAB6JQAAgIMAAPn/AACA6QAAdTAAAOpgAAA6mAAAF2+SX8VGAAAAnUlEQVR42mL8//8/A+mABc7aKyMKZzs/eY1fnAUup5sZDmFfnr4SWSkDAwNcaq+MKEQnCwMDQzcjY3xL9s8TdxkYGF78+IGsDmIKAwMDRJZPUweikwWr0yGK8AAmBrLAcNaGPSQh0UBAW+n//92MjBE+HhChc0/fMDw9gBLdMMaBPQdK//9nYGBghKfJbkZGuLpSpISKVZyRvKQMGADzl0C6QwgW/wAAAABJRU5ErkJggg==";
	
	/**
	 * Decoded from IMAGE_DATA. testListAndImage uses its height to recognise the image when the
	 * label shows it.
	 */
	private static final ImageIcon TEST_ICON;
	
	/**
	 * Width that the click-activated binding writes into the label; the text-field binding then
	 * copies it, so the field must end up showing this number as text.
	 */
	private static final int EXPECTED_WIDTH = 235;
	
	/**
	 * If decoding fails, the IllegalStateException aborts class initialisation, so none of the
	 * tests in this class can run.
	 */
	static
	{
		try
		{
			TEST_ICON = new ImageIcon(Base64.decode(IMAGE_DATA));
		}
		catch(Base64DecodingException ex)
		{
			throw new IllegalStateException("Failed to prepare test icon", ex);
		}
		
		// Script that fills the list with the widget's bindings
		StringBuilder sb = new StringBuilder();
		// Builds the Java source of a WidgetScript class from imports and a single execute method,
		// assembled line by line.
		sb.append("import java.util.*;\n");
		sb.append("\n");
		sb.append("import com.renretec.aggregate.common.widget.context.*;\n");
		sb.append("import com.renretec.aggregate.common.script.*;\n");
		sb.append("import com.renretec.aggregate.common.widget.*;\n");
		sb.append("import com.renretec.aggregate.common.widget.engine.*;\n");
		sb.append("\n");
		sb.append("public class " + UNIQUE_SCRIPT_PREFIX + "_bindings implements WidgetScript\n");
		sb.append("{\n");
		sb.append("public Object execute(WidgetScriptExecutionEnvironment environment, Object... parameters)\n");
		sb.append("{\n");
		// In the generated script, the engine's current widget supplies the bindings and the list
		// component is looked up by LIST_ID.
		sb.append("List<WidgetBinding> bgs = environment.getEngine().getWidget().getBindings();\n");
		sb.append("WListContext list1 = (WListContext) environment.getComponentContext(\"" + LIST_ID + "\");\n");
		sb.append("Map<String, Object> listItems = new HashMap<String, Object>();\n");
		sb.append("int i = 0;\n");
		sb.append("for (WidgetBinding bg : bgs)\n");
		sb.append("{\n");
		// Each binding's text becomes a list item key, with its position in the binding list as
		// the value. For example, the third binding maps to 2. The HashMap does not keep that
		// order.
		sb.append("listItems.put(bg.getBinding().toString(), i);\n");
		sb.append("i++;\n");
		sb.append("}\n");
		sb.append("list1.getComponent().setListItems(listItems);\n");
		sb.append("return null;\n");
		sb.append("}\n");
		sb.append("}\n");
	}
	
	/**
	 * Runs the base setup first, then the component fixture, lowers root logging to WARN, and
	 * creates a fresh frame for every test. getMainContainer reads this frame's content pane.
	 */
	@Override
	public void setUp() throws Exception
	{
		super.setUp();
		
		new ComponentFixture().setUp();
		
		Logger.getRootLogger().setLevel(Level.WARN);
		
		frame = new JFrame();
		frame.setTitle("Widget Test Window");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
	
	/**
	 * Round-trips an edited custom property through XML. The value is changed at runtime, exported
	 * from the running engine's widget, re-imported, started again, and then read back three ways.
	 */
	@Test
	public void testCustomProperties() throws Exception
	{
		widgetTemplate = createWidgetWithCustomProperties();
		
		startEngine();
		
		WComponentContext labelCtx = engine.getViewer().getComponentContextByName(LABEL_ID);
		
		// customProperties is a table whose first record holds, in column 1, the value table of
		// the property.
		DataTable cp = labelCtx.getVariable("customProperties");
		
		//Check custom property data
		DataTable val = cp.rec().getDataTable(1);
		
		assertEquals(CUSTOM_PROPERTY_VALUE, val.get());
		
		//Set new custom peroperty value
		String newValue = CUSTOM_PROPERTY_VALUE + CUSTOM_PROPERTY_VALUE;
		// Edits the nested value table in place, then writes the whole outer table back with
		// setVariable so the change reaches the label component.
		val.rec().setValue(0, newValue);
		labelCtx.setVariable("customProperties", cp);
		
		// The export uses the engine's widget rather than the original widgetTemplate, so it
		// carries the value set at runtime.
		WidgetTemplate wt = engine.getWidget();
		
		//Export changed widget
		String xml = WidgetExport.exportToXML(wt);
		
		// Stops the first engine before widgetTemplate is replaced and startEngine is called again
		// for the imported widget.
		engine.stop();
		
		//Import widget
		widgetTemplate = WidgetExport.importWidget(xml);
		
		startEngine();
		
		labelCtx = engine.getViewer().getComponentContextByName(LABEL_ID);
		
		cp = labelCtx.getVariable("customProperties");
		
		//Custom property value is loaded correctly
		val = cp.rec().getDataTable(1);
		
		assertEquals(newValue, val.get());
		
		//Check variable and custom property access
		WLabel label = (WLabel)labelCtx.getComponent();
		// The same value has to come back through the component's custom property API and through
		// a context variable named after the property.
		DataTable theSameVal = label.getCustomProperty(CUSTOM_PROPERTY);
		
		assertEquals(val, theSameVal);
		
		DataTable custVar = labelCtx.getVariable(CUSTOM_PROPERTY);
		
		assertEquals(val, custVar);
		
	}
	
	/**
	 * Positions 0 to 3 in the main panel follow the builder's add order: label, text field,
	 * button, combo. Selected key 1 must show as FIRST_OPTION.
	 */
	@Test
	public void testComboWithBinding() throws Exception
	{
		widgetTemplate = createWidgetWithComboBox();
		
		startEngine();
		
		JPanel main = getMainContainer();
		JLabel label1 = (JLabel)main.getComponent(0);
		JTextField tf = (JTextField)main.getComponent(1);
		JComboBox combo = (JComboBox)main.getComponent(3);
		
		//combo is started successfully
		assertEquals(FIRST_OPTION, combo.getSelectedItem());
		
		Condition cond = new Condition()
		{
			@Override
			public boolean check()
			{
				// At startup the label gets USERNAME, and the text field shows the label width,
				// which is expected to be 0 before the activator fires.
				return label1.getText().equals(USERNAME) && tf.getText().equals("0");
			}
		};
		
		//Bindings are started successfully
		if(!TestUtils.wait(1000, 40, cond))
			fail("Bindings started succesfully");
		
		// If the label already has EXPECTED_WIDTH, it is widened by 10. Reaching EXPECTED_WIDTH
		// later can then only come from the click-activated binding.
		if(label1.getSize().width == EXPECTED_WIDTH)
			label1.setSize(new Dimension(EXPECTED_WIDTH + 10, label1.getSize().height));
		
		final JButton button1 = (JButton)main.getComponent(2);
		
		// The click goes through the Swing event thread. The width binding activated by button1's
		// click sets the label to 235, and the text-field binding then copies "235".
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				button1.doClick();
			}
		});
		
		cond = new Condition()
		{
			@Override
			public boolean check()
			{
				return Integer.toString(EXPECTED_WIDTH).equals(tf.getText());
			}
		};
		
		//Bindings with activator are evaluated successfully
		if(!TestUtils.wait(2000, 40, cond))
			fail("Bindings were not successfully evaluated");
	}
	
	/**
	 * Checks that one country value in the admin context drives a button group and a list, that
	 * submitting writes the chosen value back, and that moving group membership to the toggle
	 * buttons changes which buttons show the options.
	 */
	@Test
	public void testRadioButtonsAndButtonGroup() throws Exception
	{
		widgetTemplate = createToggleButtonsAndButtonGroup();
		
		startEngine();
		
		//Wait for bindings to be started for realize list model
		TestUtils.wait(1000, 500, new Condition()
		{
			@Override
			public boolean check()
			{
				return false;
			}
		});
		
		JPanel main = getMainContainer();
		
		JRadioButton rButton1 = (JRadioButton)main.getComponent(0);
		JRadioButton rButton2 = (JRadioButton)main.getComponent(1);
		JToggleButton tButton1 = (JToggleButton)main.getComponent(2);
		JToggleButton tButton2 = (JToggleButton)main.getComponent(3);
		
		JButton button = (JButton)main.getComponent(4);
		JButton button2 = (JButton)main.getComponent(5);
		JCheckBox check = (JCheckBox)main.getComponent(6);
		
		// Index 7 is panel1 wrapped in a scroll pane. Its first child is the viewport, whose first
		// child is the panel that holds the list.
		JScrollPane scroll = (JScrollPane)main.getComponent(7);
		
		JPanel panel1 = (JPanel)((JComponent)scroll.getComponent(0)).getComponent(0);
		JList list = (JList)panel1.getComponent(0);
		
		// The country field's selection values. vals and keys come from the same map, so vals[i]
		// and keys[i] describe the same option, and list index i corresponds to keys[i].
		final Map<Object, String> svs = engine.getServerContextManager().getRoot().get("users." + USERNAME).getVariable("childInfo").getFormat("country").getSelectionValues();
		
		final Object[] vals = svs.values().toArray();
		
		final Object[] keys = svs.keySet().toArray();
		
		//Correct list model and options of button group loaded
		assertEquals(rButton1.getText(), vals[0].toString());
		assertEquals(rButton2.getText(), vals[1].toString());
		assertEquals(list.getModel().getSize(), svs.size());
		
		//Correct init value displayed
		assertTrue(((Integer)keys[list.getSelectedIndex()]).intValue() == getCountry());
		
		setCountry((Integer)keys[0]);
		
		Condition cond = new Condition()
		{
			@Override
			public boolean check()
			{
				return rButton1.isSelected() && list.getSelectedIndex() != -1 && list.getSelectedIndex() == 0;
			}
		};
		
		//Button group and list changes selection when binding checking
		if(!TestUtils.wait(1800, 70, cond))
			fail("Binding didn't change selectedValue in button group to: " + rButton1.getText() + " or selectedItem in list");
		
		setCountry((Integer)keys[1]);
		
		cond = new Condition()
		{
			@Override
			public boolean check()
			{
				return rButton2.isSelected() && list.getSelectedIndex() != -1 && list.getSelectedIndex() == 1;
			}
		};
		
		//Button group and list changes selection when binding checking
		if(!TestUtils.wait(2000, 30, cond))
			fail("Binding didn't change selectedValue in button group and/or list to value: " + rButton2.getText());
		
		// The third option has no radio button, so both radios must clear while the list moves to
		// index 2.
		setCountry((Integer)keys[2]);
		
		cond = new Condition()
		{
			@Override
			public boolean check()
			{
				return !rButton1.isSelected() && !rButton2.isSelected() && list.getSelectedIndex() != -1 && list.getSelectedIndex() == 2;
			}
		};
		
		//Button group and list changes selection when binding checking
		if(!TestUtils.wait(1000, 30, cond))
			fail("Binding didn't deselect both radio buttons in button group and/or list");
		
		// The checkbox is still selected, so the submit-activated binding takes the button group's
		// selectedValue. The test expects country 0 after clicking the submit button with radio 1
		// selected.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				rButton1.setSelected(true);
				button.doClick();
			}
		});
		
		cond = new Condition()
		{
			@Override
			public boolean check()
			{
				try
				{
					return getCountry() == 0 && list.getSelectedIndex() != -1 && ((Integer)keys[list.getSelectedIndex()]).intValue() == 0;
				}
				catch(ContextException ex)
				{
					throw new IllegalStateException(ex);
				}
			}
		};
		
		//Saving activated successfully
		if(!TestUtils.wait(2000, 50, cond))
			fail("Binding didn't save country set in form to user context");
		
		// Unchecking the box makes the submit binding take the list's selectedItem instead. Group
		// membership moves from the radios to the two toggle buttons on the event thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				check.setSelected(false);
				
				WRadioButton radio1 = (WRadioButton)WidgetUtils.getComponentByName(widgetTemplate, RADIO_BUTTON1);
				WRadioButton radio2 = (WRadioButton)WidgetUtils.getComponentByName(widgetTemplate, RADIO_BUTTON2);
				
				radio1.setButtonGroupID(null);
				radio2.setButtonGroupID(null);
				
				WToggleButton togl1 = (WToggleButton)WidgetUtils.getComponentByName(widgetTemplate, TOGGLE_BUTTON1_ID);
				WToggleButton togl2 = (WToggleButton)WidgetUtils.getComponentByName(widgetTemplate, TOGGLE_BUTTON2_ID);
				
				togl1.setButtonGroupID(BUTTON_GROUP1);
				togl2.setButtonGroupID(BUTTON_GROUP1);
			}
		});
		
		//Button group changes it's members
		if(!TestUtils.wait(1500, 50, new Condition()
		{
			@Override
			public boolean check()
			{
				List<WToggleButton> tbs = WidgetUtils.getToggleButtonsForGroup(widgetTemplate, BUTTON_GROUP1);
				
				return tbs.size() == 2 && tbs.get(0).getName().equals(TOGGLE_BUTTON1_ID) && tbs.get(0).getName().equals(TOGGLE_BUTTON1_ID);
			}
		}))
			fail("Button group didn't change it's members");
		
		// button2 carries the logout operation. The test expects the reset-activated copies of the
		// option and selection bindings to refill the toggle buttons now in the group.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				button2.doClick();
			}
		});
		
		cond = new Condition()
		{
			@Override
			public boolean check()
			{
				// The first toggle is expected to be selected because the country still holds the
				// value submitted earlier, which matches vals[0].
				return tButton1.getText().equals(vals[0].toString()) && tButton2.getText().equals(vals[1].toString()) && tButton1.isSelected();
			}
		};
		
		//Toggle buttons change options and selected value accordingly with button group changes
		if(!TestUtils.wait(2000, 50, cond))
			fail("Bindings didn't set toggle button options corresponding button group settings after 'reset'");
		
		// Setting the second option must move the selection to the second toggle and to list index
		// 1.
		setCountry((Integer)keys[1]);
		
		cond = new Condition()
		{
			@Override
			public boolean check()
			{
				return !tButton1.isSelected() && tButton2.isSelected() && list.getSelectedIndex() != -1 && list.getSelectedIndex() == 1;
			}
		};
		
		//Button group and list changes selection when binding checking
		if(!TestUtils.wait(1500, 30, cond))
			fail("Binding didn't change selectedValue in button group and/or list to value: " + tButton2.getText());
	}
	
	/**
	 * The image's periodic binding alternates its expression, so the label displaying it must be
	 * seen both without an icon and with an icon of TEST_ICON's height.
	 */
	@Test
	public void testListAndImage() throws Exception
	{
		widgetTemplate = createWidgetWithListAndImage();
		
		startEngine();
		
		JPanel main = getMainContainer();
		
		final JLabel icon = (JLabel)main.getComponent(0);
		
		final JScrollPane scroll = (JScrollPane)main.getComponent(1);
		
		//Periodical binding changes icon each half of second
		Condition condition = new Condition()
		{
			private int iconIsNull = 0;
			private int iconIsntNull = 0;
			
			@Override
			public boolean check()
			{
				if(icon.getIcon() == null)
					iconIsNull++;
				else
				{
					if(icon.getIcon().getIconHeight() == TEST_ICON.getIconHeight())
						iconIsntNull++;
				}
				
				return iconIsNull >= 2 && iconIsntNull >= 2;
			}
		};
		
		if(!TestUtils.wait(3000, 200, condition))
			fail("Periodic binding doesn't change icons expression");
	}
	
	/**
	 * Checks that every non-container component shows up in the Swing panel and that exporting to
	 * DOM and decoding again preserves every variable value, with no load errors collected.
	 */
	@Test
	public void testAllComponents() throws Exception
	{
		widgetTemplate = createWidgetWithAllComponents();
		
		startEngine();
		
		List<WComponent> wChildren = widgetTemplate.getRootPanel().getChildren();
		JPanel main = getMainContainer();
		
		assertEquals(wChildren.size(), main.getComponentCount());
		
		Document xml = WidgetExport.exportToDOM(widgetTemplate);
		
		ErrorCollector errorCollector = new ErrorCollector();
		// The ErrorCollector records each component or property that fails to load. The assertion
		// inside the loop requires it to stay empty.
		WidgetTemplate newWidget = WidgetExport.decodeFromDOM(xml, null, errorCollector);
		
		for (WComponent newComp : newWidget.getFullComponentList())
		{
			// Components are matched by name, the key plus "1" as assigned in
			// createWidgetWithAllComponents. Each side's context is then built against its own
			// template.
			WComponent issueComp = WidgetUtils.getComponentByName(widgetTemplate, newComp.getName());
			
			WComponentContext issueContext = WidgetComponentFactory.createWComponentContext(issueComp.getKey(), issueComp.getName(), widgetTemplate);
			WComponentContext newContext = WidgetComponentFactory.createWComponentContext(newComp.getKey(), newComp.getName(), newWidget);
			
			List<VariableDefinition> variableDefinitions = newContext.getVariableDefinitions();
			
			for (VariableDefinition variable : variableDefinitions)
			{
				// Source data of gantt and financial charts is not compared
				if ((newComp.getKey().equals("ganttChart") || newComp.getKey().equals("financialChart")) && variable.getName().equals("sourceData"))
					continue;
				
				DataTable newData = newContext.getVariable(variable.getName());
				DataTable issueData = issueContext.getVariable(variable.getName());
				
				assertThat(errorCollector.getErrors().entrySet(), Matchers.is(IsEmptyCollection.<EntityReference, Exception>empty()));
				
				assertEquals(issueData, newData);
			}
		}
	}
	
	/**
	 * The label starts without an icon. After the click, the binding activated by the button's
	 * click copies the binary custom property into the label icon.
	 */
	@Test
	public void testLabelIconChange() throws Exception
	{
		widgetTemplate = createWidgetForLabelIconChange();
		
		startEngine();
		
		JPanel main = getMainContainer();
		
		JLabel label = (JLabel) main.getComponent(0);
		JButton button = (JButton) main.getComponent(1);
		
		assertNull(label.getIcon());
		
		// This click runs on the test thread, not through SwingUtilities.invokeLater.
		button.doClick();
		
		Condition cond1 = new Condition()
		{
			public boolean check()
			{
				// The label is looked up again from the container on each poll rather than reusing
				// the earlier reference.
				JLabel lab = (JLabel) getMainContainer().getComponent(0);
				
				return lab.getIcon() != null;
			};
		};
		
		if (!TestUtils.wait(700, 30, cond1))
			fail("Label will get icon after button click. And it's sizes will increase.");
	}
	
	/**
	 * Builds a root context with a users child, which has an admin child. admin defines the
	 * childInfo variable, whose country field is an integer read with getInt in getCountry.
	 */
	private EmptyContext createMockContextTree()
	{
		final EmptyContext rootContext = new EmptyContext("", "Root");
		
		final EmptyContext users = new EmptyContext("users", "Users");
		rootContext.addChild(users);
		
		final EmptyContext admin = new EmptyContext(USERNAME, "Admin");
		FieldFormat ff = FieldFormat.create("<country><I><D=" + Cres.get().getString("country") + ">");
		// The country selection values become the options that the bindings read through
		// "#options" and the entries in svs in the radio-button test.
		ff.setSelectionValues(Countries.getSelectionValues());
		
		VariableDefinition vd = new VariableDefinition("childInfo", new TableFormat(1, 1, ff), true, true, "Child Info", "default");
		
		admin.addVariableDefinition(vd);
		
		users.addChild(admin);
		
		return rootContext;
	}
	
	/**
	 * Replaces the named device and shortens its sync period for the record named "sine" to 20000.
	 * Deleting first lets "add" run even when a device from an earlier run exists.
	 */
	private Context createConfiguredVirtualDevice() throws ContextException
	{
		Context devices = getContextManager().get(ContextUtils.devicesContextPath(USERNAME));
		
		devices.callFunction("delete", DEVICE_NAME);
		
		devices.callFunction("add", "com.renretec.linkserver.plugin.device.virtual", DEVICE_NAME, DEVICE_NAME);
		
		String devPath = ContextUtils.createName(devices.getPath(), DEVICE_NAME);
		Context device = getContextManager().get(devPath);
		
		DataTable syncOpts = device.getVariable("settingSyncOptions");
		
		for (DataRecord dr : syncOpts)
		{
			if (dr.getString("name").equals("sine"))
			{
				dr.setValue("syncPeriod", 20000);
			}
		}
		
		// The sync options are edited in the local table, so they take effect only after this
		// setVariable writes the whole table back.
		device.setVariable("settingSyncOptions", syncOpts);
		
		return device;
	}
	
	private ContextManager getContextManager()
	{
		return engine.getServerContextManager();
	}
	
	private JPanel getMainContainer()
	{
		// The engine's root panel is expected to be the first child of the frame's content pane.
		return (JPanel)frame.getContentPane().getComponent(0);
	}
	
	/**
	 * One label at (0,0) with a custom property table of a single string field, whose one record
	 * holds CUSTOM_PROPERTY_VALUE. Public and static, so other tests can build the same widget.
	 */
	public static WidgetTemplate createWidgetWithCustomProperties()
	{
		WidgetTemplate wt = new WidgetTemplate();
		WRootPanel root = wt.getRootPanel();
		
		root.setNormalConcurrentBindings(0);
		root.setMaximumConcurrentBindings(0);
		
		WLabel label = new WLabel(LABEL_ID);
		WGridConstraints cs = new WGridConstraints(0, 0);
		
		cs.setFill(GridBagConstraints.NONE);
		
		root.add(label, cs);
		
		wt.setRootPanel(root);
		
		FieldFormat ff = FieldFormat.create("<" + CUSTOM_PROPERTY + "><S>");
		DataTable custPropVal = new DataTable(ff.wrap());
		custPropVal.addRecord().setValue(0, CUSTOM_PROPERTY_VALUE);
		
		label.setOrCreateCustomProperty(CUSTOM_PROPERTY, custPropVal, "", null);
		
		label.setHeight(50);
		
		return wt;
	}
	
	/**
	 * Label at (0,0) and button1 at (0,1). The label's custom property is a binary field holding
	 * the IMAGE_DATA bytes.
	 */
	public static WidgetTemplate createWidgetForLabelIconChange() throws Base64DecodingException
	{
		WidgetTemplate wt = new WidgetTemplate();
		WRootPanel root = wt.getRootPanel();
		
		WLabel label = new WLabel(LABEL_ID);
		
		WGridConstraints cs = new WGridConstraints(0, 0);
		
		cs.setFill(GridBagConstraints.NONE);
		
		root.add(label, cs);
		
		WButton button1 = new WButton(BUTTON1_ID);
		WGridConstraints cs1 = new WGridConstraints(0, 1);
		
		cs.setFill(GridBagConstraints.NONE);
		
		root.add(button1, cs1);
		
		wt.setRootPanel(root);
		
		FieldFormat ff = FieldFormat.create("<" + CUSTOM_PROPERTY + "><A>");
		DataTable custPropVal = new DataTable(ff.wrap());
		DataRecord rec = custPropVal.addRecord();
		rec.setValue(0, new Data(Base64.decode(IMAGE_DATA)));
		
		label.setOrCreateCustomProperty(CUSTOM_PROPERTY, custPropVal, null, null);
		
		// Binds the label icon to its own custom property. It is evaluated only when button1's
		// click event fires, which is why the test first asserts there is no icon.
		wt.addBinding(new Binding("form/" + LABEL_ID + ":icon", "{form/" + LABEL_ID + ":" + CUSTOM_PROPERTY + "}"), new EvaluationOptions(false, "form/button1:click@"));
		
		return wt;
	}
	
	/**
	 * Places one component of every template component outside the CONTAINER group, named by its
	 * key plus "1", in columns of three. For example, i=4 gives gridx 1 and gridy 1.
	 */
	public static WidgetTemplate createWidgetWithAllComponents()
	{
		WidgetTemplate widget = new WidgetTemplate();
		WRootPanel rootPanel = new WRootPanel();
		widget.setRootPanel(rootPanel);
		
		Map<WidgetComponentFactory.ComponentGroup, Collection<TemplateComponent>> allComponents = TemplateComponentFactory.getTemplateComponentsByGroup();
		
		List<String> componentKeys = new ArrayList<String>();
		
		for (WidgetComponentFactory.ComponentGroup group : allComponents.keySet())
		{
			if (group.equals(WidgetComponentFactory.ComponentGroup.CONTAINER))
				continue;
			
			for (TemplateComponent comp : allComponents.get(group))
				componentKeys.add(comp.getKey());
		}
		
		int i = 0;
		// gridx starts at -1 because the i % 3 == 0 check raises it to 0 before the first
		// component is placed.
		int gridx = -1;
		
		for (String compKey : componentKeys)
		{
			WComponent component = WidgetComponentFactory.createWComponent(compKey, compKey + "1");
			
			if (i % 3 == 0)
				gridx++;
			
			WGridConstraints cs = new WGridConstraints();
			cs.setGridx(gridx);
			cs.setGridy(i % 3);
			
			rootPanel.add(component, cs);
			
			i++;
		}
		
		return widget;
	}
	
	/**
	 * Label at (0,0), text field at (1,0), button at (0,1) and combo at (1,1). The combo has
	 * options 1 to "one" and 2 to "two", with key 1 selected.
	 */
	private WidgetTemplate createWidgetWithComboBox()
	{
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
		
		Map<Object, String> options = new HashMap<Object, String>();
		options.put(1, FIRST_OPTION);
		options.put(2, "two");
		
		combo.setOptions(options);
		combo.setSelectedItem(1);
		
		root.add(combo, new WGridConstraints(1, 1, true, false));
		
		// The expression is the quoted string literal, so the label text becomes USERNAME.
		Binding bg1 = new Binding("form/" + LABEL_ID + ":text", "'" + USERNAME + "'");
		
		wt.addBinding(bg1, new EvaluationOptions(true, false, 0L));
		
		Binding bg2 = new Binding("form/" + LABEL_ID + ":width", Integer.toString(EXPECTED_WIDTH));
		
		EvaluationOptions eOpts = new EvaluationOptions(false, true, 0L);
		
		// The width binding runs only when button1's click event fires.
		eOpts.setActivator(new Reference("form/" + BUTTON1_ID + ":click@"));
		
		wt.addBinding(bg2, eOpts);
		
		// Copies the label's width into the text field as text. This is how the test watches the
		// width change.
		Binding bg3 = new Binding("form/" + TEXTFILED_ID + ":text", "{form/" + LABEL_ID + ":width}");
		
		wt.addBinding(bg3, new EvaluationOptions(true, true, 0L));
		
		return wt;
	}
	
	/**
	 * Reads the current country from the admin user's childInfo table.
	 */
	private int getCountry() throws ContextException
	{
		Context userCtxt = getContextManager().get(ContextUtils.userContextPath(USERNAME));
		
		DataTable info = userCtxt.getVariable("childInfo");
		
		return info.rec().getInt("country");
	}
	
	/**
	 * Changes the country in a fetched copy of childInfo and stores it with setVariable. That
	 * write is what the bindings reading childInfo$country react to.
	 */
	private void setCountry(int country) throws ContextException
	{
		Context userCtxt = getContextManager().get(ContextUtils.userContextPath(USERNAME));
		DataTable info = userCtxt.getVariable("childInfo");
		
		info.rec().setValue("country", country);
		
		userCtxt.setVariable("childInfo", info);
	}
	
	/**
	 * Swing child order follows the add calls: radio 1, radio 2, toggle 1, toggle 2, submit
	 * button, logout button, checkbox, and the scrolling panel with the list. These are indexes 0
	 * to 7 in the test.
	 */
	private WidgetTemplate createToggleButtonsAndButtonGroup()
	{
		WidgetTemplate wt = new WidgetTemplate();
		WRootPanel root = wt.getRootPanel();
		
		WRadioButton rBut1 = new WRadioButton(RADIO_BUTTON1);
		rBut1.setButtonGroupID(BUTTON_GROUP1);
		
		WRadioButton rBut2 = new WRadioButton(RADIO_BUTTON2);
		rBut2.setButtonGroupID(BUTTON_GROUP1);
		
		WButton button = new WButton("button1");
		List<String> operations = new LinkedList<String>();
		operations.add("submit");
		button.setOperations(operations);
		
		WButton button2 = new WButton(BUTTON2_ID);
		List<String> operations2 = new LinkedList<String>();
		operations2.add("logout");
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
		panel.setScrolling(WContainer.SCROLLING_VERTICAL);
		
		WList list = new WList(LIST_ID);
		
		panel.add(list, new WGridConstraints(0, 0, true, false));
		
		WGridConstraints cs1 = new WGridConstraints(1, 0);
		cs1.setGridheight(4);
		cs1.setFill(GridBagConstraints.BOTH);
		
		root.add(panel, cs1);
		
		// Writes the country from the button group's selectedValue while the checkbox is selected,
		// and from the list's selectedItem otherwise. It runs when the submit reference is
		// activated.
		Binding bg1 = new Binding("users." + USERNAME + ":childInfo$country", "{form/" + CHECKBOX1 + ":selected" +
				"}?{form/" + BUTTON_GROUP1 + ":selectedValue" +
				"}:{form/" + LIST_ID + ":selectedItem" + "}");
		
		EvaluationOptions eOpts = new EvaluationOptions(false, true, 0L);
		
		eOpts.setActivator(WBindingUtils.getSubmitReference());
		
		wt.addBinding(bg1, eOpts);
		
		Binding bg2 = new Binding("form/" + BUTTON_GROUP1 + ":options", "{users." + USERNAME + ":childInfo$country#options}");
		
		// startOpts and resetOpts are each shared by bindings bg2 to bg5. The reset copy of each
		// binding is a new Binding with a fresh Expression parsed from the same text, so the
		// widget holds two separate entries per target.
		EvaluationOptions startOpts = new EvaluationOptions(true, true, 0L);
		EvaluationOptions resetOpts = new EvaluationOptions(false, true, 0L);
		
		resetOpts.setActivator(WBindingUtils.getResetReference());
		
		wt.addBinding(bg2, startOpts);
		wt.addBinding(new Binding(bg2.getReference(), new Expression(bg2.getExpression().getText())), resetOpts);
		
		Binding bg3 = new Binding("form/" + LIST_ID + ":listItems", "{users." + USERNAME + ":childInfo$country#options}");
		
		wt.addBinding(bg3, startOpts);
		wt.addBinding(new Binding(bg3.getReference(), new Expression(bg3.getExpression().getText())), resetOpts);
		
		Binding bg4 = new Binding("form/" + BUTTON_GROUP1 + ":selectedValue", "{users." + USERNAME + ":childInfo$country}");
		
		wt.addBinding(bg4, startOpts);
		wt.addBinding(new Binding(bg4.getReference(), new Expression(bg4.getExpression().getText())), resetOpts);
		
		Binding bg5 = new Binding("form/" + LIST_ID + ":selectedItem", "{users." + USERNAME + ":childInfo$country}");
		
		wt.addBinding(bg5, startOpts);
		wt.addBinding(new Binding(bg5.getReference(), new Expression(bg5.getExpression().getText())), resetOpts);
		
		return wt;
	}
	
	private WidgetTemplate createWidgetWithListAndImage() throws Base64DecodingException
	{
		WidgetTemplate wt = new WidgetTemplate();
		WRootPanel root = wt.getRootPanel();
		
		WImage image = new WImage(IMAGE_ID);
		Map<String, Data> it = image.getImageTable();
		
		it.put(IMAGE_SECOND_KEY, new Data(Base64.decode(IMAGE_DATA)));
		
		image.setImageTable(it);
		
		root.add(image, new WGridConstraints(0, 0));
		
		WList list = new WList(LIST_ID);
		
		WPanel panel = new WPanel(PANEL1_ID);
		panel.setScrollingAuto(true);
		panel.setScrolling(WContainer.SCROLLING_HORIZONTAL);
		
		panel.add(list, new WGridConstraints(0, 0));
		
		root.add(panel, new WGridConstraints(1, 0, true, true));
		
		// While the expression differs from INTERNAL_ICON_REFERENCE, it flips between the quoted
		// IMAGE_ID and IMAGE_SECOND_KEY: 'image1' becomes 'image2', and anything else becomes
		// 'image1'. Once it equals the reference, it stays there.
		Binding bg = new Binding("form/" + IMAGE_ID + ":expression", "{form/" + IMAGE_ID + ":expression" +
				"}!='" + INTERNAL_ICON_REFERENCE + "'?({form/" + IMAGE_ID + ":expression" +
				"}=='\\'" + IMAGE_ID + "\\''?'\\'" + IMAGE_SECOND_KEY + "\\'':'\\'" + IMAGE_ID + "\\''):'" + INTERNAL_ICON_REFERENCE + "'");
		
		// The 500 ms argument matches the half-second switching the test expects.
		wt.addBinding(bg, new EvaluationOptions(true, false, 500L));
		
		return wt;
	}
	
	@Override
	protected Class<WLabel> componentClass()
	{
		return WLabel.class;
	}
	
	/**
	 * Wraps the mock tree in a DefaultContextManager, then sets up the users context and its admin
	 * child with that manager.
	 */
	@Override
	protected DefaultContextManager<Context> setupContextManager()
	{
		EmptyContext rootContext = createMockContextTree();
		
		DefaultContextManager<Context> contextManager = new DefaultContextManager<Context>(rootContext, false);
		
		Context users = rootContext.getChild("users");
		
		users.setup(contextManager);
		users.getChild(USERNAME).setup(contextManager);
		
		return contextManager;
	}
	
	/**
	 * LoadErrorProcessor that records load failures in insertion order. The key is an
	 * EntityReference of the component and the property, or null for a whole component.
	 */
	private static class ErrorCollector implements LoadErrorProcessor
	{
		private final Map<EntityReference, Exception> errors = new LinkedHashMap<EntityReference, Exception>();
		
		public boolean processComponentLoadError(Exception e, String component)
		{
			errors.put(new EntityReference(component, null), e);
			return false;
		}
		
		public boolean processPropertyLoadError(Exception e, String property, String component)
		{
			errors.put(new EntityReference(component, property), e);
			return false;
		}
		
		/**
		 * Returns the live map, so errors recorded after the call still show up in it.
		 */
		public Map<EntityReference, Exception> getErrors()
		{
			return errors;
		}
	}
}
