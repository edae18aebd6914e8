/*
 * Checks that running a retriever passes results through unchanged. The request built for the
 * timestamp and environment is executed, its iterator goes to the eventory creator, and that
 * creator's eventory is returned by identity.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.data.Event;

import java.util.Iterator;

import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.sameInstance;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class RetrieverTests {
  @Test
  public void testBuildsEventoryOnRequestResultsArrangingResultsByMachineWhenRun()  {
    Eventory expectedResult = mock(Eventory.class);

    EventsRequest request = mock(EventsRequest.class);
    when(requestCreator.createRequest(timestamp, environment)).thenReturn(request);

    // The raw Iterator mock is never read; only its identity matters, since the eventory creator
    // is stubbed for this exact object.
    Iterator<Event> events = mock(Iterator.class);
    when(request.execute()).thenReturn(events);

    when(eventoryCreator.create(events)).thenReturn(expectedResult);

    Eventory actualResult = sut.run(timestamp);

    assertThat(actualResult, is(sameInstance(expectedResult)));
  }

  private final Timestamp timestamp = mock(Timestamp.class);
  private final AggreGateEnvironment environment = mock(AggreGateEnvironment.class);
  private final EventsRequestCreator requestCreator = mock(EventsRequestCreator.class);
  private final EventoryCreator eventoryCreator = mock(EventoryCreator.class);

  Retriever sut = new Retriever(requestCreator, eventoryCreator, environment);
}
