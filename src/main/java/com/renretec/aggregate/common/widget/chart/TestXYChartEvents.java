/*
 * Checks that clicks on an XYItemEntity in a WXYLineChart reach the xyItemClick listener with the
 * mouse position, button and click data, the tooltip and area, and the series, item and dataset
 * index. Each test starts the engine, registers the capturing listener, wraps the entity in a
 * ChartMouseEvent, fires it through the WBaseChartContext, and reads slot 0 of the holder array.
 * The mouse fields come from the shared mouseEvent() helper, while the entity fields come from the
 * values given to the XYItemEntity constructor.
 */
package com.renretec.aggregate.common.widget.chart;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;

import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.widget.chart.converters.FCShape;
import com.renretec.aggregate.common.widget.chart.xy.WXYLineChart;
import com.renretec.aggregate.common.widget.runtime.BaseWidgetTest;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Date;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.data.xy.DefaultXYDataset;
import org.junit.Test;

/**
 * The XY variant checks that XYItemEntity clicks fire xyItemClick and carry the mouse fields, the
 * common entity fields and the XY-specific fields.
 */
public class TestXYChartEvents extends BaseWidgetTest<WXYLineChart> {
  
  @Test
  public void testMouseEventData() throws AWTException {
    startEngine();
    
    // Unlike the other two tests, no dataset is added to the plot here, because only the mouse
    // fields are asserted.
    final DataTable[] eventData = addChartEventListener();
    
    ((WBaseChartContext) getComponentContext()).fireChartEvent(
        new ChartMouseEvent(getComponent().getChart(), mouseEvent(),
            new XYItemEntity(new Rectangle(), new DefaultXYDataset(), 0, 1, "ttt", null)));
    
    DataRecord eventDataRecord = eventData[0].rec();
    // These values come from mouseEvent(): x 1, y 2, button 3, clickCount 2, popupTrigger true.
    assertThat(eventDataRecord.getInt("x"), is(1));
    assertThat(eventDataRecord.getInt("y"), is(2));
    assertThat(eventDataRecord.getInt("button"), is(3));
    assertThat(eventDataRecord.getInt("clickCount"), is(2));
    assertThat(eventDataRecord.getBoolean("popupTrigger"), is(true));
    
  }
  
  @Test
  public void testCommonEntityData() throws AWTException {
    startEngine();
    
    final DataTable[] eventData = addChartEventListener();
    
    DefaultXYDataset dataset = new DefaultXYDataset();
    // The entity below refers to this same dataset instance, so the plot holds the dataset the
    // click points to; this test asserts only the tooltip and area.
    getComponent().getPlot().setDataset(1, dataset);
    ChartMouseEvent mouseEvent = new ChartMouseEvent(getComponent().getChart(), mouseEvent(),
        new XYItemEntity(new Rectangle(), dataset, 0, 1, "ttt", null));
    ((WBaseChartContext) getComponentContext()).fireChartEvent(mouseEvent);
    
    DataRecord eventDataRecord = eventData[0].rec();
    assertThat(eventDataRecord.getString("toolTipText"), is("ttt"));
    // The expected table is built by the same FCShape conversion from an identical empty
    // Rectangle, so equality compares the area field value by value.
    assertThat(eventDataRecord.getDataTable("area"), is(FCShape.toTable(new Rectangle())));
  }
  
  @Test
  public void testXYItemEntityData() throws AWTException {
    startEngine();
    
    final DataTable[] eventData = addChartEventListener();
    
    DefaultXYDataset dataset = new DefaultXYDataset();
    // Putting the dataset at plot index 1 is what the datasetIndex assertion checks. The empty
    // dataset has no series 11 or item 111, yet the assertions expect these numbers exactly as
    // given to the entity.
    getComponent().getPlot().setDataset(1, dataset);
    ChartMouseEvent mouseEvent = new ChartMouseEvent(getComponent().getChart(), mouseEvent(),
        new XYItemEntity(new Rectangle(), dataset, 11, 111, "ttt", null));
    ((WBaseChartContext) getComponentContext()).fireChartEvent(mouseEvent);
    
    DataRecord eventDataRecord = eventData[0].rec();
    assertThat(eventDataRecord.getInt("datasetIndex"), is(1));
    assertThat(eventDataRecord.getInt("series"), is(11));
    assertThat(eventDataRecord.getInt("item"), is(111));
  }
  
  @Override
  protected Class<WXYLineChart> componentClass() {
    return WXYLineChart.class;
  }
  
  /**
   * The listener stores the last xyItemClick payload in slot 0 of the returned array; the
   * placeholder empty table stays there if no event arrives.
   */
  private DataTable[] addChartEventListener() {
    final DataTable[] eventData = new DataTable[] {new DataTable()};
    DefaultContextEventListener clickListener = new DefaultContextEventListener() {
      @Override
      public void handle(Event event) throws EventHandlingException {
        // Each delivered event replaces the previous payload, so only the last event's data can be
        // read.
        eventData[0] = event.getData();
      }
    };
    getComponentContext().addEventListener("xyItemClick", clickListener);
    return eventData;
  }
  
  /**
   * Builds the fixed mouse event that the testMouseEventData assertions depend on; only the
   * timestamp varies, and no assertion reads it.
   */
  private MouseEvent mouseEvent() {
    return new MouseEvent(getComponentRepresentation(), 123,
        new Date().getTime(), 0, 1, 2, 2, true, 3);
  }
}
