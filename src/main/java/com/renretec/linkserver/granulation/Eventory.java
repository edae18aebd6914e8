/*
 * Indexes a batch of events by event name so that each machine can find the event it granulates.
 * The map is built once from the iterator and is exposed directly by getContent.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.data.Event;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Eventory {
	
	
	private final Map<String, Event> events = new HashMap<>();
	
	
	
	
	public Eventory(Iterator<Event> eventIterator) {
		while (eventIterator.hasNext()) {
			Event event = eventIterator.next();
			// When two events share a name, the later one replaces the earlier.
			events.put(event.getName(), event);
		}
	}
	
	
	
	
	/**
	 * Returns null when no event with the machine's event name was read.
	 */
	public Event getEventFor(Machine aMachine) {
		return events.get(aMachine.getEventName());
	}
	
	
	public Map<String, Event> getContent() {
		return events;
	}
	
	
}
