/*
 * Checks that the maker creator passes the event definition, environment and sinter plant into the
 * maker unchanged, comparing each one by identity.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.context.EventDefinition;

import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.sameInstance;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class MakerCreatorCreatesMakerTests {

  @Test
  public void testWithCorrectEventDefintion() {
    Maker actualAgglomerator = sut.createOnInWith(expectedEventDefinition, environment, expectedSinterPlant);
    assertThat(actualAgglomerator.getEventDefinition(), is(sameInstance(expectedEventDefinition)));
  }

  @Test
  public void testWithCorrectContextPath() {
    Maker actualAgglomerator = sut.createOnInWith(expectedEventDefinition, environment, expectedSinterPlant);
    String expectedContextPath = "expectedContextPath";
    // Stubbed after the maker already exists. This works because getContextPath asks the
    // environment on every call instead of storing the path. sameInstance holds because the maker
    // returns the stubbed string object itself.
    when(environment.getContextPath()).thenReturn(expectedContextPath);
    assertThat(actualAgglomerator.getContextPath(), is(sameInstance(expectedContextPath)));
  }

  @Test
  public void testWithCorrectSinterPlant() {
    Maker actualAgglomerator = sut.createOnInWith(expectedEventDefinition, environment, expectedSinterPlant);
    assertThat(actualAgglomerator.getSinterPlant(), is(sameInstance(expectedSinterPlant)));
  }


  private final EventDefinition expectedEventDefinition = mock(EventDefinition.class);
  private final AggreGateEnvironment environment = mock(AggreGateEnvironment.class);
  private final SinterPlant expectedSinterPlant = mock(SinterPlant.class);

  MakerCreator sut = new MakerCreator();

}
