/*
 * Builds a maker from an event definition, an environment and a sinter plant, passing each
 * straight to the constructor; as an instance method it can be mocked, as the machine creator's
 * tests do.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.context.EventDefinition;

public class MakerCreator {

  public Maker createOnInWith(EventDefinition anEventDefinition,
                              AggreGateEnvironment anAggreGateEnvironment,
                              SinterPlant aSinterPlant) {
    return new Maker(anEventDefinition, anAggreGateEnvironment, aSinterPlant);
  }

}
