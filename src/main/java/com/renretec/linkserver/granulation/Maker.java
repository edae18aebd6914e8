/*
 * Makes granules for one event definition, either by creating a new event at a timestamp or by
 * wrapping an event that already exists. Both paths bind the same sinter plant, event definition
 * and environment to the resulting granule.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;

public class Maker {

  public Maker(EventDefinition anEventDefinition, AggreGateEnvironment anAggreGateEnvironment, SinterPlant aSinterPlant) {
    eventDefinition = anEventDefinition;
    environment = anAggreGateEnvironment;
    sinterPlant = aSinterPlant;
  }

  public Granule createAt(Timestamp aTimestamp) {
    // A new table with the definition's format is built on each call, so granules made by one
    // maker do not share a data table.
    DataTable value = new SimpleDataTable(eventDefinition.getFormat(), true);

    // The context path is read from the environment at this moment, not fixed at construction.
    Event event = eventCreator.create(
        getContextPath(),
        eventDefinition,
        eventDefinition.getLevel(),
        value,
        aTimestamp
    );
    Log.GRANULATION.debug("+++ Created event: " + event + " at " + event.getCreationtime() + " with data " + event.getData());
    return new Granule(sinterPlant, event, eventDefinition, environment);
  }

  public Granule recreateFrom(Event anEvent) {
    // No event is created here; the given event is wrapped as it is.
    return new Granule(sinterPlant, anEvent, eventDefinition, environment);
  }

  public void setEventCreator(EventCreator anEventCreator) {
    eventCreator = anEventCreator;
  }

  public EventDefinition getEventDefinition() {
    return eventDefinition;
  }

  public String getContextPath() {
    return environment.getContextPath();
  }

  public SinterPlant getSinterPlant() {
    return sinterPlant;
  }

  public EventCreator getEventCreator() {
    return eventCreator;
  }


  private final EventDefinition eventDefinition;
  private final AggreGateEnvironment environment;
  private final SinterPlant sinterPlant;
  /**
   * Not final, so setEventCreator swaps the creator for every later createAt call; the tests use
   * this to control the created event.
   */
  private EventCreator eventCreator = new EventCreator();

}
