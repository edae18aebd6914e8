/*
 * Checks that the machine creator builds a machine from a configuration record and an environment,
 * wiring in the parts its collaborators return. All four collaborators are Mockito mocks handed to
 * the creator at construction. Each test first calls checkMachineDataExtraction to stub the
 * record's fields and the event definition provider, then calls createFromWithin and compares one
 * getter of the result by identity. A record whose enabled flag is false is expected to yield null
 * instead of a machine.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Evaluator;

import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.Matchers.sameInstance;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.same;
import static org.mockito.Mockito.when;

public class MachineCreatorCreatesMachineTests {

  @Test
  public void testWithCorrectEventDefinition() {
    checkMachineDataExtraction(dataRecord, environment, expectedEventDefinition, true);
    Machine actualMachine = sut.createFromWithin(dataRecord, environment);
    assertThat(actualMachine.getEventDefinition(), is(sameInstance(expectedEventDefinition)));
  }

  @Test
  public void testDoesNotCreateIfDisabled() {
    checkMachineDataExtraction(dataRecord, environment, expectedEventDefinition, false);
    Machine actualMachine = sut.createFromWithin(dataRecord, environment);
    // With enabled stubbed to false the creator is expected to return null, so no getter is called
    // on the result.
    assertThat(actualMachine, is(nullValue()));
  }

  @Test
  public void testWithCorrectTimeIntervalEvaluator() {
    // The provider returns null here, so the expected evaluator must come from the time interval
    // evaluator creator whatever the event definition is.
    checkMachineDataExtraction(dataRecord, environment, null, true);
    DataTable timestampDataTable = mock(DataTable.class);
    when(timestamp.toDataTable()).thenReturn(timestampDataTable);
    GranuleTimingEvaluator expectedTimeIntervalEvaluator = mock(GranuleTimingEvaluator.class);
    // any(Evaluator.class) is used because the test has no Evaluator instance of its own that the
    // creator could pass and be matched by identity.
    when(timeIntervalEvaluatorCreator.create(
        same(dataRecord),
        any(Evaluator.class),
        same(environment))
    ).thenReturn(expectedTimeIntervalEvaluator);

    Machine actualMachine = sut.createFromWithin(dataRecord, environment);
    assertThat(actualMachine.getTimeIntervalEvaluator(), is(sameInstance(expectedTimeIntervalEvaluator)));
  }

  @Test
  public void testWithCorrectSinterPlant() {
    checkMachineDataExtraction(dataRecord, environment, expectedEventDefinition, true);
    SinterPlant expectedSinterPlant = mock(SinterPlant.class);
    // Matched by equals on the same record and environment the machine creator receives, so the
    // plant is only returned if both are passed through.
    when(sinterPlantCreator.createFromWithin(dataRecord, environment)).thenReturn(expectedSinterPlant);

    Machine actualMachine = sut.createFromWithin(dataRecord, environment);
    assertThat(actualMachine.getSinterPlant(), is(sameInstance(expectedSinterPlant)));
  }

  @Test
  public void testWithCorrectMaker() {
    checkMachineDataExtraction(dataRecord, environment, expectedEventDefinition, true);
    Maker expectedMaker = mock(Maker.class);
    // sinterPlantCreator is not stubbed in this test, so as a Mockito mock it returns null, and
    // the maker creator is stubbed to expect that null sinter plant together with the provided
    // event definition and the environment.
    when(makerCreator.createOnInWith(expectedEventDefinition, environment, null)).thenReturn(expectedMaker);
    Machine actualMachine = sut.createFromWithin(dataRecord, environment);
    assertThat(actualMachine.getMaker(), is(sameInstance(expectedMaker)));
  }


  /**
   * Stubs every record field the creator is expected to read (enabled, name, granuleValueFormat,
   * granuleExpirationPeriod) and the environment's caller controller. It ties the provider's
   * answer to exactly those values, so the event definition only comes back if the creator passes
   * the name, format table, environment and period through unchanged. The parameters shadow the
   * fields of the same name, and callers pass in those fields.
   */
  protected void checkMachineDataExtraction(DataRecord dataRecord,
                                            AggreGateEnvironment environment,
                                            EventDefinition expectedEventDefinition,
                                            boolean enabledBoolean) {
    when(dataRecord.getBoolean("enabled")).thenReturn(enabledBoolean);
    String granuleEventName = "granuleEventName";
    when(dataRecord.getString("name")).thenReturn(granuleEventName);
    when(dataRecord.getDataTable("granuleValueFormat")).thenReturn(eventFormatTable);
    Long granuleExpirationPeriod = 31536000000L;
    // Boxed to a Long so the provider stub matches it by equals; any other value reaching the
    // provider makes that stub return null.
    when(dataRecord.getLong("granuleExpirationPeriod")).thenReturn(granuleExpirationPeriod);

    CallerController callerController = mock(CallerController.class);
    when(environment.getCallerController()).thenReturn(callerController);

    when(eventDefinitionProvider.provide(
        granuleEventName,
        eventFormatTable,
        environment,
        granuleExpirationPeriod)
    ).thenReturn(expectedEventDefinition);
  }

  private final DataRecord dataRecord = mock(DataRecord.class);
  private final AggreGateEnvironment environment = mock(AggreGateEnvironment.class);
  private final EventDefinition expectedEventDefinition = mock(EventDefinition.class);
  private final Timestamp timestamp = mock(Timestamp.class);
  private final TimeIntervalEvaluatorCreator timeIntervalEvaluatorCreator = mock(TimeIntervalEvaluatorCreator.class);
  private final MakerCreator makerCreator = mock(MakerCreator.class);
  private final SinterPlantCreator sinterPlantCreator = mock(SinterPlantCreator.class);
  private final EventDefinitionProvider eventDefinitionProvider = mock(EventDefinitionProvider.class);
  private final DataTable eventFormatTable = mock(DataTable.class);

  /**
   * Built after the mocks above because Java runs field initialisers in declaration order, so
   * every collaborator exists before the constructor receives it.
   */
  MachineCreator sut = new MachineCreator(timeIntervalEvaluatorCreator, makerCreator, sinterPlantCreator, eventDefinitionProvider);

}
