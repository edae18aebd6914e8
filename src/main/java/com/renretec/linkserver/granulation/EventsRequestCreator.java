/*
 * Builds an EventsRequest covering every machine in the machinery at a given timestamp. Each
 * machine computes its own granule search interval, and an entity reference to its event in the
 * environment's context path is filed under that interval.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EntityReference;

import java.util.HashMap;
import java.util.Map;

public class EventsRequestCreator {
	
	
	private final Machinery machinery;
	
	
	
	
	public EventsRequestCreator(Machinery aMachinery) {
		machinery = aMachinery;
	}
	
	
	/**
	 * Each machine's reference goes into the list for its interval. Grouping relies on
	 * TimeInterval's equals and hashCode, since the intervals are HashMap keys.
	 */
	public EventsRequest createRequest(Timestamp aTimestamp, AggreGateEnvironment anAggreGateEnvironment) {
		Map<TimeInterval, EntityList> timeIntervals = new HashMap<>();
		String contextPath = anAggreGateEnvironment.getContextPath();
		
		for (Machine each : machinery.getMachines()) {
			String eventName = each.getEventName();
			TimeInterval searchInterval;
			try {
				searchInterval = each.calculateGranuleSearchTimeInterval(aTimestamp);
			} catch (GranulationException ex) {
				Log.GRANULATION.info("Unable to calculate granule search time interval on " + each + " at " + aTimestamp, ex);
				continue;
			}
			// Keyed by interval: machines with equal intervals share one entity list.
			timeIntervals.computeIfAbsent(searchInterval, key -> new EntityList()).add(new EntityReference(contextPath, eventName));
		}
		
		return new EventsRequest(timeIntervals, anAggreGateEnvironment);
	}
	
	
}
