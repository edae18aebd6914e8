/*
 * Tests that EventsRequestCreator groups machines' event references by the search interval each
 * machine computes. Machines, intervals and the environment are mocks, and the resulting map is
 * compared with an expected one built independently.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.context.EntityList;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static java.util.Arrays.asList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class EventsRequestCreatorTests {
	
	
	@Test
	public void testCreatesRequestWithCorrectTimeIntervals() throws Exception {
		String contextPath = "context";
		when(environment.getContextPath()).thenReturn(contextPath);
		
		final List<String> eventNames = asList("event1", "event2", "event3");
		// Each event name gets its own distinct interval mock, so no two machines share a key. The
		// expected map therefore has three entries, each with a one-reference list.
		Map<String, TimeInterval> eventNamesAndIntervals = new HashMap<String, TimeInterval>() {{
			for (String each : eventNames) {
				put(each, mock(TimeInterval.class));
			}
		}};
		
		Map<TimeInterval, EntityList> expectedTimeIntervals = new HashMap<TimeInterval, EntityList>() {{
			for (String each : eventNames) {
				// The expected lists come from the EntityList(contextPath, name) constructor,
				// while the creator builds them with add. The comparison depends on EntityList
				// equality treating both forms alike.
				put(eventNamesAndIntervals.get(each), new EntityList(contextPath, each));
			}
		}};
		
		List<Machine> machines = new LinkedList<Machine>() {{
			for (String eventName : eventNames) {
				Machine machine = mock(Machine.class);
				add(machine);
				
				when(machine.getEventName()).thenReturn(eventName);
				// The stub is keyed on the same timestamp mock that is later passed to
				// createRequest, so each machine returns its assigned interval.
				when(machine.calculateGranuleSearchTimeInterval(timestamp)).thenReturn(eventNamesAndIntervals.get(eventName));
			}
		}};
		when(machinery.getMachines()).thenReturn(machines);
		
		EventsRequest actualRequest = sud.createRequest(timestamp, environment);
		// Map equality compares the interval keys by mock identity and the entity lists with
		// equals.
		assertThat(actualRequest.getTimeIntervals(), is(equalTo(expectedTimeIntervals)));
	}
	
	
	private final Machinery machinery = mock(Machinery.class);
	
	private final AggreGateEnvironment environment = mock(AggreGateEnvironment.class);
	private final Timestamp timestamp = mock(Timestamp.class);
	
	
	
	EventsRequestCreator sud = new EventsRequestCreator(machinery);
	
	
}
