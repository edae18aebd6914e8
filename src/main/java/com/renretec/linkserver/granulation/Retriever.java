/*
 * Fetches the events for a timestamp and builds an eventory from them. A request is built for the
 * timestamp and this retriever's environment, then executed to get an iterator of events, and the
 * iterator is handed to the eventory creator.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.data.Event;

import java.util.Iterator;

public class Retriever {

  public Retriever(EventsRequestCreator aRequestCreator, EventoryCreator anEventoryCreator,
                   AggreGateEnvironment anAggreGateEnvironment) {
    requestCreator = aRequestCreator;
    eventoryCreator = anEventoryCreator;
    environment = anAggreGateEnvironment;
  }

  public Eventory run(Timestamp aTimestamp) {
    EventsRequest request = requestCreator.createRequest(aTimestamp, environment);
    // The iterator is passed on without being read here, so consuming it is left to the eventory
    // creator.
    Iterator<Event> eventIterator = request.execute();
    return eventoryCreator.create(eventIterator);
  }

  private final AggreGateEnvironment environment;
  private final EventsRequestCreator requestCreator;
  private final EventoryCreator eventoryCreator;

}
