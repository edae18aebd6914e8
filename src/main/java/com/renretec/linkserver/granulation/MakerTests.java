/*
 * Checks that creating a granule passes the maker's context path, event definition and level, plus
 * the given timestamp, to the event creator. It also checks that the granule carries the sinter
 * plant, the event definition and the event that creator returned.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;

import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.sameInstance;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.same;
import static org.mockito.Mockito.when;

public class MakerTests {

  @Test
  public void testProvidesAllCollaboratorsWhenCreatingGranule() {
    EventCreator eventCreator = mock(EventCreator.class);
    sut.setEventCreator(eventCreator);

    Event expectedEvent = mock(Event.class);
    // same(level) compares references. It autoboxes 101, and Integer.valueOf caches values from
    // -128 to 127, so boxing the same value elsewhere yields the same object; a level outside that
    // range would stop matching.
    int level = 101;
    when(expectedEventDefinition.getLevel()).thenReturn(level);
    String contextPath = "expectedContextPath";
    when(environment.getContextPath()).thenReturn(contextPath);

    when(eventCreator.create(
        same(contextPath),
        same(expectedEventDefinition),
        same(level),
        any(DataTable.class),
        same(timestamp))
    ).thenReturn(expectedEvent);

    Granule actualGranule = sut.createAt(timestamp);

    assertThat(actualGranule.getSinterPlant(), is(sameInstance(expectedSinterPlant)));
    assertThat(actualGranule.getEventDefinition(), is(sameInstance(expectedEventDefinition)));
    assertThat(actualGranule.getEvent(), is(sameInstance(expectedEvent)));
  }


  EventDefinition expectedEventDefinition = mock(EventDefinition.class);
  AggreGateEnvironment environment = mock(AggreGateEnvironment.class);
  Timestamp timestamp = mock(Timestamp.class);
  SinterPlant expectedSinterPlant = mock(SinterPlant.class);
  Maker sut = new Maker(expectedEventDefinition, environment, expectedSinterPlant);

}
