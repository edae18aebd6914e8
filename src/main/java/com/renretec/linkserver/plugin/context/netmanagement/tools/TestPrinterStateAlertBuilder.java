/*
 * Tests that PrinterStateAlertBuilder turns a configurator record into an alert context with one
 * variable trigger. The device context and caller controller are jMock mocks, and expectations are
 * declared just before the step that makes those calls. The tool record is filled from the alert
 * type's default parameters with a chosen state. The test then checks the created context's name,
 * the alert's name and description, and the trigger's expression and message.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.tests.ChaetalClassImposteriser;
import com.renretec.linkserver.plugin.context.alerts.Alert;
import com.renretec.linkserver.plugin.context.alerts.AlertContext;
import com.renretec.linkserver.plugin.context.alerts.VariableTrigger;
import com.renretec.linkserver.plugin.context.netmanagement.tools.printers.PrinterStateAlertBuilder;
import com.renretec.linkserver.tests.ServerTestCase;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.jmock.Expectations;
import org.jmock.integration.junit4.JMock;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * With the JMock runner, a call that no expectation allows fails the test, and after the test any
 * oneOf call that did not happen also fails it.
 */
@RunWith(JMock.class)
public class TestPrinterStateAlertBuilder extends ServerTestCase
{
    /**
     * The imposteriser allows mocking classes as well as interfaces.
     */
    private JUnit4Mockery mockery = new JUnit4Mockery()
    {{
        // The imposteriser is set in an instance initializer, so it is in place before the test
        // creates any mock.
        setImposteriser(ChaetalClassImposteriser.INSTANCE);
    }};
    
    public TestPrinterStateAlertBuilder()
    {
        super(ServerTestCase.SetupType.NORMAL);
    }
    
    @Override
    @Before
    public void setUp() throws Exception
    {
        super.setUp();
    }
    
    @Test
    public void testResult() throws Exception
    {
        // The three values differ from each other so that each assertion shows which value reached
        // which place.
        final String alertName = "alertName";
        final String alertDescription = "alertDescription";
        final String triggeringState = "triggeringState";
        
        // The mocks are given names so that failure messages say which one got an unexpected call.
        final DeviceContext context = mockery.mock(DeviceContext.class, "context");
        final CallerController callerController = mockery.mock(CallerController.class, "callerController");
        
        // An empty table is returned as the printerStates variable, so the default parameters are
        // built with no known printer states.
        final DataTable printerStates = new DataTable();
        
        // Building the default alert parameters must read the printerStates variable exactly once.
        mockery.checking(new Expectations()
        {{
            oneOf(context).getVariable("printerStates", callerController);
            will(returnValue(printerStates));
        }});
        
        // A record in the generic alert configurator layout, with name, description and nested
        // parameters.
        final TableFormat format = AbstractToolGroup.createBasicConfiguratorFormat(null, ToolSpecificationRegistry.ALERT);
        final DataRecord toolRecord = new DataRecord(format)
        {{
            setValue("name", alertName);
            setValue("description", alertDescription);
            // This call makes the getVariable read expected above, so that expectation has to be
            // declared before the record is built.
            DataTable alertParameters = PrinterStateAlertBuilder.getType().getDefaultParametersDataTable(context, callerController);
            // The chosen state should appear in both the trigger expression and the message
            // checked below.
            alertParameters.rec().setValue("state", triggeringState);
            setValue("parameters", alertParameters);
        }};
        
        PrinterStateAlertBuilder builder = new PrinterStateAlertBuilder(toolRecord, "variable");
        
        // Creating the alert reads the device path and the caller's username once each.
        mockery.checking(new Expectations()
        {{
            oneOf(context).getPath();
            will(returnValue("path"));
            oneOf(callerController).getUsername();
            will(returnValue("user"));
        }});
        
        // create is declared to return Context, so the cast relies on the builder returning an
        // AlertContext.
        AlertContext alertContext = (AlertContext) builder.create(context, callerController);
        MatcherAssert.assertThat(alertContext.getName(), Matchers.is(Matchers.equalTo(alertName)));
        Alert alert = alertContext.getAlert();
        MatcherAssert.assertThat(alert.getName(), Matchers.is(Matchers.equalTo(alertName)));
        MatcherAssert.assertThat(alert.getDescription(), Matchers.is(Matchers.equalTo(alertDescription)));
        
        // The variable is read with the test base's caller rather than the mock, so no further
        // expectation on the mock is needed.
        DataTable variableTriggers = alertContext.getVariable("variableTriggers", getCaller());
        // The builder must create exactly one variable trigger.
        MatcherAssert.assertThat(variableTriggers.getRecordCount(), Matchers.is(Matchers.equalTo(1)));
        // Wraps the single trigger record to read its expression and message.
        VariableTrigger trigger = new VariableTrigger(variableTriggers.getRecord(0));
        
        // The trigger fires when the printer state script's first cell differs from the configured
        // state.
        MatcherAssert.assertThat(trigger.getExpression(), Matchers.is(Matchers.equalTo("cell({users.admin.scripts.printerState:execute({.:})}, 0) != 'triggeringState'")));
        // The message is compared as a whole, and it has to end with the configured state in
        // double quotes.
        MatcherAssert.assertThat(trigger.getMessage(), Matchers.is(Matchers.equalTo("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \"triggeringState\"")));
    }
}
