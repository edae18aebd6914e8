/*
 * Fires one synthetic click on a pie section into a WPieChart's context and checks what the
 * pieSectionClick listener receives. The test starts the engine and registers a listener that
 * overwrites slot 0 of a one-element DataTable array. It then fires a ChartMouseEvent wrapping a
 * PieSectionEntity and reads the first record of the captured table. The listener has to be added
 * before firing, or slot 0 still holds the empty placeholder table.
 */
package com.renretec.aggregate.common.widget.chart;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;

import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.widget.runtime.BaseWidgetTest;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Date;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.entity.PieSectionEntity;
import org.jfree.data.general.DefaultPieDataset;
import org.junit.Test;

/**
 * The pie chart's context is cast through Object to WPieChartContext, and the test checks that a
 * PieSectionEntity click reaches the pieSectionClick event.
 */
public class TestPieChartEvents extends BaseWidgetTest<WPieChart> {
  
  @Test
  public void testPieSectionEntityData() throws AWTException {
    startEngine();
    
    final DataTable[] eventData = addChartEventListener();
    
    ((WPieChartContext) getComponentContext()).fireChartEvent(
        new ChartMouseEvent(getComponent().getChart(), mouseEvent(),
            new PieSectionEntity(new Rectangle(), new DefaultPieDataset(), 1, 2, "key", null, null)));
    
    DataRecord eventDataRecord = eventData[0].rec();
    // These values come from mouseEvent(): x 1, y 2, button 3, clickCount 2, popupTrigger true.
    assertThat(eventDataRecord.getInt("x"), is(1));
    assertThat(eventDataRecord.getInt("y"), is(2));
    assertThat(eventDataRecord.getInt("button"), is(3));
    assertThat(eventDataRecord.getInt("clickCount"), is(2));
    assertThat(eventDataRecord.getBoolean("popupTrigger"), is(true));
    // pieIndex 1, sectionIndex 2 and sectionKey "key" are the values passed to the
    // PieSectionEntity constructor above, unlike the five fields before them, which come from the
    // MouseEvent.
    assertThat(eventDataRecord.getInt("pieIndex"), is(1));
    assertThat(eventDataRecord.getInt("sectionIndex"), is(2));
    assertThat(eventDataRecord.getString("sectionKey"), is("key"));
    
  }
  
  @Override
  protected Class<WPieChart> componentClass() {
    return WPieChart.class;
  }
  
  /**
   * The listener stores the last pieSectionClick payload in slot 0 of the returned array.
   */
  private DataTable[] addChartEventListener() {
    final DataTable[] eventData = new DataTable[] {new DataTable()};
    DefaultContextEventListener clickListener = new DefaultContextEventListener() {
      @Override
      public void handle(Event event) throws EventHandlingException {
        // Each delivered event replaces the previous payload, so after several events only the
        // last one can be read.
        eventData[0] = event.getData();
      }
    };
    getComponentContext().addEventListener("pieSectionClick", clickListener);
    return eventData;
  }
  
  /**
   * Builds the fixed mouse event that the assertion comment relies on; only its timestamp changes
   * from run to run, and no assertion reads that value.
   */
  private MouseEvent mouseEvent() {
    return new MouseEvent(getComponentRepresentation(), 123,
        new Date().getTime(), 0, 1, 2, 2, true, 3);
  }
}
