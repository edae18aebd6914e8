/*
 * Tests that widget templates survive export to XML or DOM and import back. Each test builds a
 * template with one component under the root panel and exports it. It then inspects the resulting
 * tree through the getChild helpers, which look only at the direct children of a node. Some tests
 * re-import the XML and compare the decoded values.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.tests.CommonsTestCase;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.aggregate.common.widget.chart.WPieChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYLineChart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Collections;

import javax.swing.BorderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TestEncodeDecode extends CommonsTestCase
{
  private static final String LABEL_COMPONENT = "label1";
  private static final String CHART_COMPONENT = "chart1";
  
  public void testCyrillicInCharts() throws Exception
  {
    // Mixes non-Latin characters, single quotes and symbols, so the round trip checks both the
    // character encoding and the escaping of the series name.
    String cyrillic = "Тест 'Test' Ԋ▒♣";
    
    WidgetTemplate wt = new WidgetTemplate();
    WXYLineChart ch = new WXYLineChart("chart");
    ch.setVariableSeries(Collections.singletonList(new VariableSeries(cyrillic, "", "", "", 0)));
    wt.getRootPanel().add(ch);
    
    String xml = WidgetExport.exportToXML(wt);
    wt = WidgetExport.importWidget(xml);
    
    // After import, the chart is expected to be the first child of the root panel, the position it
    // was added at.
    ch = (WXYLineChart) wt.getRootPanel().getChildren().get(0);
    assertEquals(cyrillic, ch.getVariableSeries().get(0).getName());
  }
  
  public void testSimpleProperty() throws Exception
  {
    WidgetTemplate wt = new WidgetTemplate();
    WLabel label = new WLabel(LABEL_COMPONENT);
    wt.getRootPanel().add(label);
    
    Document xml = WidgetExport.exportToDOM(wt);
    
    Node view = getChild(xml.getDocumentElement(), "view");
    Node labelN = getChild(view, label.getKey());
    Node id = labelN.getAttributes().getNamedItem("resourceID");
    assertEquals(LABEL_COMPONENT, id.getTextContent());
    
    // A width that was never set is expected to produce no element. After setWidth(10) the
    // template is exported again, and the new element's text must parse to 10.
    Node widthN = getChild(labelN, "width");
    assertNull(widthN);
    
    label.setWidth(10);
    
    xml = WidgetExport.exportToDOM(wt);
    view = getChild(xml.getDocumentElement(), "view");
    labelN = getChild(view, label.getKey());
    
    widthN = getChild(labelN, "width");
    assertNotNull(widthN);
    assertEquals(Integer.parseInt(widthN.getTextContent()), 10);
  }
  
  public void testComplexProperty() throws Exception
  {
    WidgetTemplate wt = new WidgetTemplate();
    WLabel label = new WLabel(LABEL_COMPONENT);
    wt.getRootPanel().add(label);
    
    Document xml = WidgetExport.exportToDOM(wt);
    
    Node view = getChild(xml.getDocumentElement(), "view");
    Node labelN = getChild(view, label.getKey());
    
    Node border = getChild(labelN, "border");
    assertNull(border);
    
    label.setBorder(BorderFactory.createEtchedBorder(Color.BLACK,
        Color.GREEN));
    
    xml = WidgetExport.exportToDOM(wt);
    view = getChild(xml.getDocumentElement(), "view");
    labelN = getChild(view, label.getKey());
    border = getChild(labelN, "border");
    assertNotNull(border);
    
    // A border is written as nested record elements. The etched border must yield at least two of
    // them, and the first one's type element must read etched.
    Node record1 = getChild(border, "record", 0);
    assertNotNull(record1);
    Node record2 = getChild(border, "record", 1);
    assertNotNull(record2);
    
    Node type = getChild(record1, "type");
    assertNotNull(type);
    assertEquals(type.getTextContent(), "etched");
  }
  
  public void testNullTableValue() throws Exception
  {
    WidgetTemplate wt = new WidgetTemplate();
    WPieChart chart = new WPieChart(CHART_COMPONENT);
    wt.getRootPanel().add(chart);
    
    // Arguments are width 140, cap 1, join 1, miter limit 1, a null dash array and dash phase 1.
    // The null array is the value followed through export and import.
    BasicStroke stroke = new BasicStroke(140, 1, 1, 1, null, 1);
    chart.setOutlineStroke(stroke);
    
    Document xml = WidgetExport.exportToDOM(wt);
    Node view = getChild(xml.getDocumentElement(), "view");
    Node chartN = getChild(view, chart.getKey());
    Node oStrokeN = getChild(chartN, "outlineStroke");
    assertNotNull(oStrokeN);
    Node dashN = getChild(oStrokeN, "dashArray");
    assertNotNull(dashN);
    // A null array inside the stroke's table is expected to export as a nullValue element under
    // dashArray.
    Node nullValN = getChild(dashN, "nullValue");
    assertNotNull(nullValN);
    
    WidgetTemplate decoded = WidgetExport.importWidget(WidgetExport.exportToXML(wt));
    WPieChart dChart = (WPieChart) WidgetComponentUtils.getChildComponent(decoded.getRootPanel(),
        CHART_COMPONENT);
    // After decoding, the dash array must come back as null rather than as an empty array.
    float[] dashAr = ((BasicStroke) dChart.getOutlineStroke()).getDashArray();
    assertNull(dashAr);
  }
  
  private Node getChild(Node parent, String childName)
  {
    return getChild(parent, childName, 0);
  }
  
  /**
   * Returns the index-th direct child named childName, counting from zero, or null when fewer
   * children match; deeper descendants are never searched. Example: with children a, b, a and
   * index 1 for a, the first a raises found from 0 to 1, and the third child is returned.
   */
  private Node getChild(Node parent, String childName, int index)
  {
    int found = 0;
    NodeList children = parent.getChildNodes();
    for (int i = 0; i < children.getLength(); i++)
    {
      if (children.item(i).getNodeName().equals(childName))
      {
        if (found == index)
          return children.item(i);
        found++;
      }
    }
    
    return null;
  }
}
