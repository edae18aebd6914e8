/*
 * Checks that firing a WmiEvent in a context looks up the "wmiEvent" definition and fires
 * "wmiEvent" with a one-record table in that definition's format, holding the request name and the
 * event's own data table.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.events;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.tests.ChaetalClassImposteriser;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEvent;

import org.jmock.Expectations;
import org.jmock.integration.junit4.JMock;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMock.class)
public class WmiEventTests {

    /**
     * A standalone mockery, since this class has no base fixture; the custom imposteriser is set
     * before any mock is made.
     */
    private JUnit4Mockery mockery = new JUnit4Mockery() {

	{
	    setImposteriser(ChaetalClassImposteriser.INSTANCE);
	}
    };

    @Test
    public void testFiresEventWithCorrectData() throws Exception {
	final Context context = mockery.mock(Context.class, "context");

	final String expectedRequestName = "requestName";

	final DataTable expectedEventObject = new DataTable();

	final WmiEvent event = new WmiEvent(expectedEventObject);

	// The expected table is built in the definition's format with one record of request name and
	// event object, the same shape the event must build.
	final DataTable expectedData = new DataTable(WmiEvent.DEFINITION.getFormat());
	expectedData.addRecord(new Object[] { "requestName", expectedEventObject });

	mockery.checking(new Expectations() {

	    {
		// The event must ask the context for the "wmiEvent" definition exactly once.
		oneOf(context).getEventDefinition("wmiEvent");
		will(returnValue(WmiEvent.DEFINITION));
		// jMock compares plain arguments with equals, so the fired table must equal expectedData,
		// not be the same object.
		oneOf(context).fireEvent("wmiEvent", expectedData);
	    }
	});

	event.fireIn(context, expectedRequestName);
    }

}
