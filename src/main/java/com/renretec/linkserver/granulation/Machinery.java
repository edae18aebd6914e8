/*
 * Runs every configured machine against one timestamp and eventory and gathers their granules into
 * a dragade in list order.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.Log;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class Machinery {

  /**
   * Holds the caller's list by reference rather than a copy, so later changes to that list show
   * through here and in getMachines.
   */
  private final List<Machine> machines;


  public Machinery(List<Machine> machinesList) {
    machines = machinesList;
  }

  public Dragade produce(Timestamp aTimestamp, Eventory anEventory) {
    Dragade dragade = new Dragade();
    for (Machine each : machines) {
      try {
        dragade.add(each.produce(aTimestamp, anEventory));
      } catch (GranulationException ex) {
        Log.GRANULATION.info("Unable to produce granule on " + each + " at " +  aTimestamp, ex);
      }
    }
    return dragade;
  }

  public List<Machine> getMachines() {
    return machines;
  }

  public Collection<String> getEventDefinitionNames() {
    // One name per machine, in list order, with duplicates kept.
    List<String> defs = new LinkedList<String>();
    for (Machine each : this.getMachines()) {
      defs.add(each.getEventDefinition().getName());
    }
    return defs;
  }

}
