/*
 * Fetches events from the event DAO for a set of time intervals, each with the entity list to
 * search in. The DAO, context manager and caller controller are taken from the environment at
 * construction. execute runs one DAO query per map entry and chains the resulting iterators into
 * one composite iterator.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.EventDao;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventsFilter;
import com.renretec.linkserver.util.CompositeIterator;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EventsRequest {
	
	
	private final EventDao dao;
	private final ContextManager contextManager;
	private final CallerController callerController;
	private final Map<TimeInterval, EntityList> timeIntervals;
	
	
	
	
	public EventsRequest(Map<TimeInterval, EntityList> timeIntervalsMap, AggreGateEnvironment anAggreGateEnvironment) {
		timeIntervals = timeIntervalsMap;
		dao = anAggreGateEnvironment.getEventDao();
		contextManager = (ContextManager) anAggreGateEnvironment.getContextManager();
		callerController = anAggreGateEnvironment.getCallerController();
	}
	
	
	public Iterator<Event> execute() {
		try {
			List<Iterator<Event>> eventIterators = new LinkedList<>();
			for (Map.Entry<TimeInterval, EntityList> each : timeIntervals.entrySet()) {
				TimeInterval interval = each.getKey();
				EntityList entityList = each.getValue();
				// The filter and the two null arguments are passed unchanged for every interval.
				// The interval's from and to bound the query.
				Iterator<Event> eventIterator = dao.getEvents(contextManager, callerController, entityList, filter,
															  interval.getFrom(), interval.getTo(), null, null,
															  false);
				eventIterators.add(eventIterator);
			}
			// The composite iterator walks the per-interval iterators in the order of the map's
			// entry set, which for a HashMap is not the order the intervals were added.
			return new CompositeIterator<>(eventIterators);
		} catch (DaoException ex) {
			Log.GRANULATION.info("Exception while executing events request for " + timeIntervals + ": " + ex.getMessage(), ex);
			return null;
		}
	}
	
	
	public Map<TimeInterval, EntityList> getTimeIntervals() {
		return timeIntervals;
	}
	
	
	/**
	 * Instance field initializers run before the constructor body whatever their position, so this
	 * is already null whenever execute runs.
	 */
	private final EventsFilter filter = null;
	
	
}
