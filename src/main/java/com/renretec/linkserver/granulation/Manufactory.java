/*
 * Produces a dragade for a timestamp in an environment. A fresh retriever is made for the
 * environment and run at the timestamp to gather an eventory. The machinery then produces granules
 * from that eventory at the same timestamp.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.context.VariableDefinition;

public class Manufactory {

  private final Machinery machinery;
  private final RetrieverCreator retrieverCreator;

  public Manufactory(Machinery aMachinery, RetrieverCreator aRetrieverCreator) {
    retrieverCreator = aRetrieverCreator;
    machinery = aMachinery;
  }

  public Dragade produceDragadeForAsAtWithin(VariableDefinition aVariableDefinition,
                                             Timestamp timestamp,
                                             AggreGateEnvironment anAggreGateEnvironment) {
    // A new retriever per call, so no eventory is kept between calls.
    Retriever retriever = retrieverCreator.create(anAggreGateEnvironment);
    Eventory eventory = retriever.run(timestamp);
    return machinery.produce(timestamp, eventory);
  }

}
