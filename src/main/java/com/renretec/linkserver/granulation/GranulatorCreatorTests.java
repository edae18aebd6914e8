/*
 * Tests that GranulatorCreator passes the manufactories built from the context's "granulator"
 * variable straight through to the granulator's supplier. The environment, context, caller
 * controller and director are mocks, and the chain is stubbed from context lookup to manufactory
 * building.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.context.EditableChildContext;

import java.util.Map;

import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class GranulatorCreatorTests {
	
	
	@Test
	public void testAddsAManufactoryToSupplierForEveryVariableDefinitionInGranulatorPropertiesFromContext() throws Exception {
		// A mocked Map's equals is identity, so the equalTo assertion passes only if this exact
		// map object reaches the Supplier.
		Map<String, Manufactory> expectedManufactories = mock(Map.class);
		
		EditableChildContext context = mock(EditableChildContext.class);
		when(environment.getContext()).thenReturn(context);
		
		CallerController callerController = mock(CallerController.class);
		when(environment.getCallerController()).thenReturn(callerController);
		
		DataTable granulatorsDataTable = mock(DataTable.class);
		// The stub matches only the "granulator" variable name and this caller controller, so any
		// other lookup returns null from the mock.
		when(context.getVariable("granulator", callerController)).thenReturn(granulatorsDataTable);
		
		when(director.buildManufactories(granulatorsDataTable, environment)).thenReturn(expectedManufactories);
		
		Granulator actualGranulator = sud.create(environment);
		
		Supplier actualSupplier = actualGranulator.getSupplier();
		assertThat(actualSupplier.getManufactories(), is(equalTo(expectedManufactories)));
	}
	
	
	private final AggreGateEnvironment environment = mock(AggreGateEnvironment.class);
	
	private final Ceo director = mock(Ceo.class);
	
	
	
	/**
	 * Declared after director, so field initialization order hands the constructor the director
	 * mock rather than null.
	 */
	GranulatorCreator sud = new GranulatorCreator(director);
	
	
}
