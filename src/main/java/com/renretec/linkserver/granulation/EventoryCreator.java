package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.data.Event;

import java.util.Iterator;

public class EventoryCreator {
	
	
	/**
	 * Creates an eventory out of the supplied events, keyed by event name
	 * @param eventIterator events to put into the eventory
	 * @return new eventory holding the supplied events
	 */
	public Eventory create(Iterator<Event> eventIterator) {
		// Separate creator lets collaborators substitute the construction in tests.
		return new Eventory(eventIterator);
	}
	
	
}
