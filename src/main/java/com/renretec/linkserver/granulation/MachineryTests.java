/*
 * Checks that machinery collects each machine's granule for a shared timestamp and eventory into a
 * dragade whose list equals the granules in machine order.
 */
package com.renretec.linkserver.granulation;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class MachineryTests {

  @Test
  public void testDragadesOutputOfEveryMachine() throws Exception {
    List<Granule> expectedResult = Arrays.asList(mock(Granule.class), mock(Granule.class), mock(Granule.class));
    Timestamp timestamp = mock(Timestamp.class);
    Eventory eventory = mock(Eventory.class);
    // Each mock machine returns its own granule only for this exact timestamp and eventory pair;
    // since the result is compared by list equality, a dragade built in any other order fails.
    when(machines.get(0).produce(timestamp, eventory)).thenReturn(expectedResult.get(0));
    when(machines.get(1).produce(timestamp, eventory)).thenReturn(expectedResult.get(1));
    when(machines.get(2).produce(timestamp, eventory)).thenReturn(expectedResult.get(2));

    Dragade actualResult = sut.produce(timestamp, eventory);

    assertThat(actualResult.asList(), is(equalTo(expectedResult)));
  }


  /**
   * Arrays.asList gives a fixed-size list, and this same list object is handed to the machinery,
   * so machines.get(i) reaches the machine it will run.
   */
  private final List<Machine> machines =
      Arrays.asList(mock(Machine.class), mock(Machine.class), mock(Machine.class));

  Machinery sut = new Machinery(machines);

}
