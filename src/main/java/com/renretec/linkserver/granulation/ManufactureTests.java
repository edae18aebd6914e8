/*
 * Checks that the manufactory returns the machinery's dragade by identity. It also checks the
 * order of calls: retriever creation for the environment, then the retriever's run at the
 * timestamp, then machinery production with the eventory that run returned.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.context.VariableDefinition;

import org.junit.Test;
import org.mockito.InOrder;

import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.sameInstance;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class ManufactureTests {

  @Test
  public void testProducesDragade() throws Exception {
    when(retrieverCreator.create(environment)).thenReturn(retriever);

    Eventory eventory = mock(Eventory.class);
    when(retriever.run(timestamp)).thenReturn(eventory);

    Dragade expectedDragade = mock(Dragade.class);
    when(machinery.produce(timestamp, eventory)).thenReturn(expectedDragade);

    Dragade actualDragade = sut.produceDragadeForAsAtWithin(variableDefinition, timestamp, environment);

    assertThat(actualDragade, is(sameInstance(expectedDragade)));
    // InOrder checks the relative order of these calls across the three mocks, so producing before
    // retrieving would fail here even if the returned dragade were right.
    InOrder inOrder = inOrder(retrieverCreator, retriever, machinery);
    inOrder.verify(retrieverCreator).create(environment);
    inOrder.verify(retriever).run(timestamp);
    inOrder.verify(machinery).produce(timestamp, eventory);
  }

  private final Retriever retriever = mock(Retriever.class);
  private final RetrieverCreator retrieverCreator = mock(RetrieverCreator.class);
  private final VariableDefinition variableDefinition = mock(VariableDefinition.class);
  private final Timestamp timestamp = mock(Timestamp.class);
  private final AggreGateEnvironment environment = mock(AggreGateEnvironment.class);
  private final Machinery machinery = mock(Machinery.class);

  private final Manufactory sut = new Manufactory(machinery, retrieverCreator);

}
