/*
 * Wires a manufactory so that it and its retriever creator share one Machinery built over the
 * given machine list.
 */
package com.renretec.linkserver.granulation;

import java.util.List;

public class ManufactoryCreator {

  public Manufactory create(List<Machine> machinesList) {
    Machinery machinery = new Machinery(machinesList);
    return new Manufactory(machinery, new RetrieverCreator(machinery));
  }

}
