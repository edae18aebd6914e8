/*
 * Builds an EventsRequestCreator over a mocked Machinery of two machines, "first" and "second",
 * that both report the same one-minute search interval, and checks that the resulting request
 * groups both machines under that one interval.
 */
package com.renretec.linkserver.granulation;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The events request that granules are made of asks for the events of every machine.
 */
public class TestEventsRequestCreator
{
  @Test
  public void testEqualIntervalsRequestEveryMachinesEvents() throws Exception
  {
    TimeInterval interval = new TimeInterval(new Date(0), new Date(60000));
    List<Machine> machines = new LinkedList<Machine>();
    for (String event : new String[] { "first", "second" })
    {
      Machine machine = mock(Machine.class);
      when(machine.getEventName()).thenReturn(event);
      when(machine.calculateGranuleSearchTimeInterval(any())).thenReturn(interval);
      machines.add(machine);
    }
    Machinery machinery = mock(Machinery.class);
    when(machinery.getMachines()).thenReturn(machines);
    EventsRequest request = new EventsRequestCreator(machinery).createRequest(mock(Timestamp.class), mock(AggreGateEnvironment.class));
    // Both mocks return the same interval for any timestamp, so the request's map has a single key
    // whose list must hold two entries, one per machine.
    assertEquals(2, request.getTimeIntervals().get(interval).size());
  }
}
