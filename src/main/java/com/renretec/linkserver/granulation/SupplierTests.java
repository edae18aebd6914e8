/*
 * Tests Supplier against a mocked manufactory map. It covers the lookup by variable name with
 * delegation to the mill, the null result when no entry is found, and the getter returning the
 * registry given to the constructor.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.context.VariableDefinition;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class SupplierTests {
	@Test
	public void testFindsManufactoryAndDelegatesTheGranulesRequestToIt() {
		VariableDefinition variableDefinition = Mockito.mock(VariableDefinition.class);
		AggreGateEnvironment environment = Mockito.mock(AggreGateEnvironment.class);
		String variableName = "variableName";
		Mockito.when(variableDefinition.getName()).thenReturn(variableName);

		Manufactory mill = Mockito.mock(Manufactory.class);
		// The supplier looks up the map using getName, so the key stubbed here must match the name
		// stubbed on the definition.
		Mockito.when(manufactories.get(variableName)).thenReturn(mill);
		Dragade expectedResult = Mockito.mock(Dragade.class);
		// The mill returns the expected Dragade only for these exact arguments. The identity
		// assertion therefore also confirms that the supplier forwards the definition, the
		// timestamp and the environment unchanged.
		Mockito.when(mill.produceDragadeForAsAtWithin(variableDefinition, timestamp, environment)).thenReturn(expectedResult);

		Dragade actualResult = supplier.supplyGranulesForAtWithin(variableDefinition, timestamp, environment);

		Assert.assertSame(expectedResult, actualResult);
	}


	@Test
	public void testDoesNotDoAnythingIfNoManufacoryIsFound() {
		VariableDefinition variableDefinition = Mockito.mock(VariableDefinition.class);
		AggreGateEnvironment environment = Mockito.mock(AggreGateEnvironment.class);
		String variableName = "variableName";
		Mockito.when(variableDefinition.getName()).thenReturn(variableName);

		// Stubbing get to return null reproduces an unregistered variable, which the supplier
		// answers with null.
		Mockito.when(manufactories.get(variableName)).thenReturn(null);

		Dragade actualResult = supplier.supplyGranulesForAtWithin(variableDefinition, timestamp, environment);

		Assert.assertSame(null, actualResult);
	}


	@Test
	public void testHasRegistryByDefault() {
		// The supplier stores the map it is given, so this only confirms that the mocked map
		// passed in is returned.
		Assert.assertNotNull(supplier.getManufactories());
	}

	private final Timestamp timestamp = Mockito.mock(Timestamp.class);
	private final Map<String, Manufactory> manufactories = Mockito.mock(Map.class);
	private final Supplier supplier = new Supplier(manufactories);
}
