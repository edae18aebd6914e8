/*
 * Exports WidgetTemplate objects to XML or DOM and checks the output or the round trip back
 * through importWidget. The checks cover non-Latin text, optional and table-valued properties,
 * null table values, binding conditions, table-format bindings and omitted empty elements. The
 * getChild helpers walk only a node's direct children and pick a named child by position.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.tests.CommonsTestCase;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.aggregate.common.widget.chart.WPieChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYLineChart;
import com.renretec.aggregate.common.widget.component.WDataTableEditor;
import com.renretec.aggregate.common.widget.component.WLabel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TestExportImport extends CommonsTestCase {
  private static final String LABEL_COMPONENT = "label1";
  private static final String CHART_COMPONENT = "chart1";

  /**
   * The series name mixes Cyrillic, quotes and symbols, and it must survive export and import
   * unchanged.
   */
  public void testCyrillicInCharts() throws Exception {
    String cyrillic = "Тест 'Test' \u050A▒♣";
    WidgetTemplate wt = new WidgetTemplate();
    WXYLineChart ch = new WXYLineChart("chart");
    ch.setVariableSeries(Collections.singletonList(new VariableSeries(cyrillic, "", "", "", 0)));
    wt.getRootPanel().add(ch);

    String xml = WidgetExport.exportToXML(wt);
    wt = WidgetExport.importWidget(xml);
    ch = (WXYLineChart)wt.getRootPanel().getChildren().get(0);
    assertEquals(cyrillic, ch.getVariableSeries().get(0).getName());
  }

  /**
   * Properties left at their defaults must not appear. A property that has been set must appear
   * under the component's element, which is named by its key.
   */
  public void testSimpleProperty() throws Exception {
    WidgetTemplate wt = new WidgetTemplate();
    WLabel label = new WLabel(LABEL_COMPONENT);
    wt.getRootPanel().add(label);

    // check there is no width at the beginning
    Document xml = WidgetExport.exportToDOM(wt);
    Node view = getChild(xml.getDocumentElement(), "view");
    Node labelN = getChild(view, label.getKey());
    // The component's name is exported as the resourceID attribute.
    Node id = labelN.getAttributes().getNamedItem("resourceID");
    assertEquals(LABEL_COMPONENT, id.getTextContent());
    Node widthN = getChild(labelN, "width");
    assertNull(widthN);

    // check there is a width now and it equals 10
    label.setWidth(10);
    xml = WidgetExport.exportToDOM(wt);
    view = getChild(xml.getDocumentElement(), "view");
    labelN = getChild(view, label.getKey());
    widthN = getChild(labelN, "width");
    assertNotNull(widthN);
    assertEquals(Integer.parseInt(widthN.getTextContent()), 10);
  }

  /**
   * An etched border is exported as records under a border element, and the first record's type
   * reads "etched".
   */
  public void testComplexProperty() throws Exception {
    WidgetTemplate wt = new WidgetTemplate();
    WLabel label = new WLabel(LABEL_COMPONENT);
    wt.getRootPanel().add(label);

    // no border by default
    Document xml = WidgetExport.exportToDOM(wt);
    Node view = getChild(xml.getDocumentElement(), "view");
    Node labelN = getChild(view, label.getKey());
    Node border = getChild(labelN, "border");
    assertNull(border);

    Border b = BorderFactory.createEtchedBorder(Color.BLACK, Color.GREEN);
    label.setBorder(b);
    xml = WidgetExport.exportToDOM(wt);
    view = getChild(xml.getDocumentElement(), "view");
    labelN = getChild(view, label.getKey());
    border = getChild(labelN, "border");
    assertNotNull(border);
    // The third argument is a zero-based index among same-named children, so 0 and 1 pick the
    // first and second records.
    Node record1 = getChild(border, "record", 0);  // first record
    assertNotNull(record1);
    Node record2 = getChild(border, "record", 1);  // second record
    assertNotNull(record2);

    Node type = getChild(record1, "type");
    assertNotNull(type);
    assertEquals(type.getTextContent(), "etched");
  }

  public void testNullTableValue() throws Exception {
    WidgetTemplate wt = new WidgetTemplate();
    WPieChart chart = new WPieChart(CHART_COMPONENT);
    wt.getRootPanel().add(chart);

    // null originally
    BasicStroke stroke = new BasicStroke(140.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, null, 1.0f);
    chart.setOutlineStroke(stroke);
    Document xml = WidgetExport.exportToDOM(wt);
    Node view = getChild(xml.getDocumentElement(), "view");
    Node chartN = getChild(view, chart.getKey());
    Node oStrokeN = getChild(chartN, "outlineStroke");
    assertNotNull(oStrokeN);
    Node dashN = getChild(oStrokeN, "dashArray");
    assertNotNull(dashN);
    Node nullValN = getChild(dashN, "nullValue");
    assertNotNull(nullValN);

    WidgetTemplate decoded = WidgetExport.importWidget(WidgetExport.exportToXML(wt));
    WPieChart dChart = (WPieChart)WidgetUtils.getChildComponent(decoded.getRootPanel(), CHART_COMPONENT);
    float[] dashAr = ((BasicStroke)dChart.getOutlineStroke()).getDashArray();
    assertNull(dashAr);
  }

  /**
   * A binding's evaluation condition must survive the round trip, and it is compared as an
   * Expression.
   */
  public void testBindingsCondition() throws Exception {
    WidgetTemplate wt = new WidgetTemplate();
    EvaluationOptions evaluationOptions = new EvaluationOptions();
    evaluationOptions.setCondition(new Expression("false"));
    wt.addBinding(new Binding("form/property", "true"), evaluationOptions);

    String xml = WidgetExport.exportToXML(wt);
    WidgetTemplate wt1 = WidgetExport.importWidget(xml);
    ExtendedBinding binding = wt1.getBindings().get(0);
    assertEquals(binding.getEvaluationOptions().getCondition(), new Expression("false"));
  }

  /**
   * A binding attached to a data table editor's fixed table format must come back equal to the
   * original after import.
   */
  public void testDTEBindings() throws Exception {
    WidgetTemplate wt = new WidgetTemplate();
    WDataTableEditor dte = new WDataTableEditor("dte");
    dte.setFixedFormat(true);
    TableFormat format = new TableFormat(1, 1, "<field><B>");
    Binding binding = new Binding("field", "true");
    format.addBinding(binding);
    dte.setTableFormat(format);
    wt.getRootPanel().add(dte);

    String xml = WidgetExport.exportToXML(wt);
    WidgetTemplate wt1 = WidgetExport.importWidget(xml);

    dte = (WDataTableEditor)wt1.getRootPanel().getChildren().get(0);
    Binding actual = dte.getTableFormat().getBindings().get(0);
    assertEquals(binding, actual);
  }

  /**
   * An empty template must produce no popupMenu element at all, not an empty one.
   */
  public void testNoEmptyTags() throws Exception {
    Document document = WidgetExport.exportToDOM(new WidgetTemplate());
    Assert.assertThat(document.getElementsByTagName("popupMenu").item(0), CoreMatchers.is(CoreMatchers.nullValue()));
  }

  private Node getChild(Node parent, String childName) {
    return getChild(parent, childName, 0);
  }

  /**
   * Counts only children whose names match. For example, with children record, type, record and
   * index 1, the first record raises found to 1, type is skipped, and the second record is
   * returned. Returns null if fewer than index + 1 matches exist.
   */
  private Node getChild(Node parent, String childName, int index) {
    int found = 0;
    NodeList children = parent.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      if (children.item(i).getNodeName().equals(childName)) {
        if (found == index) {
          return children.item(i);
        } else {
          found++;
        }
      }
    }
    return null;
  }
}
