/*
 * Tests that clicking parts of a line chart widget turns each JFreeChart entity type into a named
 * widget event whose data record carries that entity's fields. Each test starts the engine and
 * registers a listener for one event name through addChartEventListener. It then wraps a
 * hand-built entity in a ChartMouseEvent and passes it straight to the chart context's
 * fireChartEvent, so no real mouse input or rendering is involved. The listener stores the event
 * data in a one-element array that the test reads right after firing, so the assertions depend on
 * delivery having finished when fireChartEvent returns.
 */
package com.renretec.aggregate.common.widget.chart;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.junit.Assert.assertThat;

import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.widget.chart.category.WLineChart;
import com.renretec.aggregate.common.widget.chart.converters.FCShape;
import com.renretec.aggregate.common.widget.runtime.BaseWidgetTest;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Date;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.entity.AxisEntity;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.CategoryLabelEntity;
import org.jfree.chart.entity.JFreeChartEntity;
import org.jfree.chart.entity.LegendItemEntity;
import org.jfree.chart.entity.PlotEntity;
import org.jfree.chart.entity.TitleEntity;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.junit.Test;

/**
 * The generic argument, together with componentClass, makes getComponent return a WLineChart,
 * whose plot is a category plot with category and value axes.
 */
public class TestCategoryChartEvents extends BaseWidgetTest<WLineChart> {
  
  @Test
  public void testItemEntity() throws AWTException {
    startEngine();
    
    final DataTable[] eventData = addChartEventListener("categoryItemClick");
    
    CategoryDataset dataset = new DefaultCategoryDataset();
    // The dataset goes into slot 1 instead of the primary slot 0, so the expected datasetIndex of
    // 1 shows the index is found from the entity's dataset rather than defaulting to 0.
    getComponent().getPlot().setDataset(1, dataset);
    ChartMouseEvent mouseEvent = new ChartMouseEvent(getComponent().getChart(), mouseEvent(),
        new CategoryItemEntity(new Rectangle(), "ttt", null, dataset, "rowKey", "columnKey"));
    ((WBaseChartContext) getComponentContext()).fireChartEvent(mouseEvent);
    
    // eventData[0] is the table the listener stored; if no event arrived, it is still the empty
    // table created in addChartEventListener.
    DataRecord eventDataRecord = eventData[0].rec();
    assertThat(eventDataRecord.getInt("datasetIndex"), is(1));
    assertThat(eventDataRecord.getString("toolTipText"), is("ttt"));
    // The expected area is the converted form of the same empty Rectangle given to the entity, so
    // this checks that the entity's shape is converted with FCShape.
    assertThat(eventDataRecord.getDataTable("area"), is(FCShape.toTable(new Rectangle())));
    assertThat(eventDataRecord.getString("rowKey"), is("rowKey"));
    assertThat(eventDataRecord.getString("columnKey"), is("columnKey"));
  }
  
  @Test
  public void testPlotEntity() throws AWTException {
    startEngine();
    
    final DataTable[] eventData = addChartEventListener("plotClick");
    
    CategoryDataset dataset = new DefaultCategoryDataset();
    getComponent().getPlot().setDataset(1, dataset);
    ChartMouseEvent mouseEvent = new ChartMouseEvent(getComponent().getChart(), mouseEvent(),
        new PlotEntity(new Rectangle(), getComponent().getPlot(), "ttt"));
    ((WBaseChartContext) getComponentContext()).fireChartEvent(mouseEvent);
    
    DataRecord eventDataRecord = eventData[0].rec();
    assertThat(eventDataRecord.getString("toolTipText"), is("ttt"));
  }
  
  @Test
  public void testChartEntity() throws AWTException {
    startEngine();
    
    final DataTable[] eventData = addChartEventListener("chartClick");
    
    CategoryDataset dataset = new DefaultCategoryDataset();
    getComponent().getPlot().setDataset(1, dataset);
    ChartMouseEvent mouseEvent = new ChartMouseEvent(getComponent().getChart(), mouseEvent(),
        new JFreeChartEntity(new Rectangle(), getComponent().getChart(), "ttt"));
    ((WBaseChartContext) getComponentContext()).fireChartEvent(mouseEvent);
    
    DataRecord eventDataRecord = eventData[0].rec();
    assertThat(eventDataRecord.getString("toolTipText"), is("ttt"));
  }
  
  @Test
  public void testLegendItemEntity() throws AWTException {
    startEngine();
    
    final DataTable[] eventData = addChartEventListener("legendItemClick");
    
    LegendItemEntity legendItemEntity = new LegendItemEntity(new Rectangle());
    // The legend item is tied to the plot's primary dataset, the one at index 0.
    legendItemEntity.setDataset(getComponent().getPlot().getDataset());
    // Only the series key is asserted; it is copied into the record under the same field name.
    legendItemEntity.setSeriesKey("seriesKey");
    
    ChartMouseEvent mouseEvent = new ChartMouseEvent(getComponent().getChart(), mouseEvent(),
        legendItemEntity);
    ((WBaseChartContext) getComponentContext()).fireChartEvent(mouseEvent);
    
    DataRecord eventDataRecord = eventData[0].rec();
    assertThat(eventDataRecord.getString("seriesKey"), is("seriesKey"));
  }
  
  @Test
  public void testTitleEntity() throws AWTException {
    startEngine();
    
    final DataTable[] eventData = addChartEventListener("titleClick");
    
    JFreeChart chart = getComponent().getChart();
    ChartMouseEvent mouseEvent = new ChartMouseEvent(chart, mouseEvent(),
        new TitleEntity(new Rectangle(), chart.getTitle()));
    ((WBaseChartContext) getComponentContext()).fireChartEvent(mouseEvent);
    
    DataRecord eventDataRecord = eventData[0].rec();
    // A title click is only checked for its area; the chart's own title object is passed as the
    // entity's title.
    assertThat(eventDataRecord.getDataTable("area"), is(FCShape.toTable(new Rectangle())));
  }
  
  @Test
  public void testAxisEntityDomain() throws AWTException {
    startEngine();
    
    final DataTable[] eventData = addChartEventListener("axisClick");
    
    JFreeChart chart = getComponent().getChart();
    CategoryAxis domainAxis = chart.getCategoryPlot().getDomainAxis();
    ChartMouseEvent mouseEvent = new ChartMouseEvent(chart, mouseEvent(),
        new AxisEntity(new Rectangle(), domainAxis));
    ((WBaseChartContext) getComponentContext()).fireChartEvent(mouseEvent);
    
    DataRecord eventDataRecord = eventData[0].rec();
    // For a domain axis only domainAxisIndex is filled, with index 0 for the plot's single domain
    // axis, and the range field stays null; the next test checks the mirror case.
    assertThat(eventDataRecord.getInt("domainAxisIndex"), is(0));
    assertThat(eventDataRecord.getInt("rangeAxisIndex"), is(nullValue()));
  }
  
  @Test
  public void testAxisEntityRange() throws AWTException {
    startEngine();
    
    final DataTable[] eventData = addChartEventListener("axisClick");
    
    JFreeChart chart = getComponent().getChart();
    Axis axis = chart.getCategoryPlot().getRangeAxis();
    ChartMouseEvent mouseEvent = new ChartMouseEvent(chart, mouseEvent(),
        new AxisEntity(new Rectangle(), axis));
    ((WBaseChartContext) getComponentContext()).fireChartEvent(mouseEvent);
    
    DataRecord eventDataRecord = eventData[0].rec();
    assertThat(eventDataRecord.getInt("domainAxisIndex"), is(nullValue()));
    assertThat(eventDataRecord.getInt("rangeAxisIndex"), is(0));
  }
  
  @Test
  public void testCategoryLabelEntity() throws AWTException {
    startEngine();
    
    final DataTable[] eventData = addChartEventListener("categoryLabelClick");
    
    JFreeChart chart = getComponent().getChart();
    ChartMouseEvent mouseEvent = new ChartMouseEvent(chart, mouseEvent(),
        new CategoryLabelEntity("key", new Rectangle(), null, null));
    ((WBaseChartContext) getComponentContext()).fireChartEvent(mouseEvent);
    
    DataRecord eventDataRecord = eventData[0].rec();
    assertThat(eventDataRecord.getString("key"), is("key"));
  }
  
  @Override
  protected Class<WLineChart> componentClass() {
    // Tells BaseWidgetTest which widget class to create for the tests.
    return WLineChart.class;
  }
  
  private DataTable[] addChartEventListener(String chartEvent) {
    // A one-element array lets the anonymous listener replace the value, since a captured local
    // must be effectively final. The initial empty DataTable means a missing event shows up as a
    // failed assertion on an empty record rather than as a null dereference.
    final DataTable[] eventData = new DataTable[] {new DataTable()};
    DefaultContextEventListener clickListener = new DefaultContextEventListener() {
      @Override
      public void handle(Event event) throws EventHandlingException {
        // Each event replaces the stored table, so only the most recent event's data is kept.
        eventData[0] = event.getData();
      }
    };
    // The name given must match the event the context fires for that entity type, for example
    // categoryItemClick for a CategoryItemEntity.
    getComponentContext().addEventListener(chartEvent, clickListener);
    return eventData;
  }
  
  private MouseEvent mouseEvent() {
    // Builds a MouseEvent at position (1, 2) with click count 2, popup trigger set and button 3,
    // with the widget's representation as its source. None of these values are asserted by the
    // tests.
    return new MouseEvent(getComponentRepresentation(), 123,
        new Date().getTime(), 0, 1, 2, 2, true, 3);
  }
}
