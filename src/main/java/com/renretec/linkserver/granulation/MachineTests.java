/*
 * Checks how a machine turns a timestamp and an eventory into a granule. If the eventory holds an
 * event for this machine, the maker rebuilds the granule from that event. Otherwise the timestamp
 * is converted to a data table, the timing evaluator derives the granule's timestamp from it, and
 * the maker creates a fresh granule at that time.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;

import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.sameInstance;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class MachineTests {

  @Test
  public void testProducesRecreatedGranuleFromEventIfPresentsInEventory() throws Exception {
    Granule expectedResult = mock(Granule.class);
    Event event = mock(Event.class);
    when(eventory.getEventFor(sut)).thenReturn(event);
    when(maker.recreateFrom(event)).thenReturn(expectedResult);

    Granule actualResult = sut.produce(timestamp, eventory);

    assertThat(actualResult, is(sameInstance(expectedResult)));
  }

  @Test
  public void testProducesANewlyCreatedGranuleFromEventIfMissingInEventory() throws Exception {
    Granule expectedResult = mock(Granule.class);
    // A null event from the eventory is what selects the create path; recreateFrom is not stubbed,
    // so only createAt can supply the expected granule.
    when(eventory.getEventFor(sut)).thenReturn(null);

    DataTable timestampTable = mock(DataTable.class);
    when(timestamp.toDataTable()).thenReturn(timestampTable);
    Timestamp granuleTimestamp = mock(Timestamp.class);
    // The evaluator receives the table made from the given timestamp, not the timestamp itself,
    // and the maker must get the evaluator's result rather than the original timestamp.
    when(timeIntervalEvaluator.evaluateTimestamp(timestampTable)).thenReturn(granuleTimestamp);
    when(maker.createAt(granuleTimestamp)).thenReturn(expectedResult);

    Granule actualResult = sut.produce(timestamp, eventory);

    assertThat(actualResult, is(sameInstance(expectedResult)));
  }


  private final Timestamp timestamp = mock(Timestamp.class);
  private final Eventory eventory = mock(Eventory.class);
  private final EventDefinition eventDefinition = mock(EventDefinition.class);
  private final GranuleTimingEvaluator timeIntervalEvaluator = mock(GranuleTimingEvaluator.class);
  private final SinterPlant sinterPlant = mock(SinterPlant.class);
  private final Maker maker = mock(Maker.class);

  Machine sut = new Machine(eventDefinition, timeIntervalEvaluator, maker, sinterPlant);

}
