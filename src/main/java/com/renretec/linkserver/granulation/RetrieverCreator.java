/*
 * Makes retrievers that all share one request creator, built over the given machinery, and one
 * eventory creator; only the environment differs between the retrievers it returns.
 */
package com.renretec.linkserver.granulation;

public class RetrieverCreator {

  public RetrieverCreator(Machinery aMachinery) {
    requestCreator = new EventsRequestCreator(aMachinery);
    eventoryCreator = new EventoryCreator();
  }

  public Retriever create(AggreGateEnvironment anAggreGateEnvironment) {
    return new Retriever(requestCreator, eventoryCreator, anAggreGateEnvironment);
  }

  private final EventsRequestCreator requestCreator;
  private final EventoryCreator eventoryCreator;
}
