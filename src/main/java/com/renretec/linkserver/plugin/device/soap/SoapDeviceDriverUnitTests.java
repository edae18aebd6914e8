/*
 * Unit tests for SoapDeviceDriver that inject jMock mocks for the factories and service builder,
 * plus a fake connection-properties object, through the driver's setters. They check that
 * readAssets and readFunctionDefinitions chain factory, builder and reader, and pass the readers'
 * results through. The remaining tests check that a new driver already holds non-null
 * collaborators. The static block sets up log4j once for the class.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.linkserver.plugin.device.soap.testDoubles.FakeSoapConnectionProperties;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.jmock.Expectations;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class SoapDeviceDriverUnitTests extends MockTestCase {

	static {
		// BasicConfigurator adds a console appender to the root logger, and the levels below
		// silence noisy packages.
		BasicConfigurator.configure();
		LogManager.getLogger("ag").setLevel(Level.WARN);
		LogManager.getLogger("com.renretec.linkserver.scheduler").setLevel(Level.WARN);
		LogManager.getLogger("com.mchange").setLevel(Level.OFF);
		LogManager.getLogger("org.java.plugin").setLevel(Level.OFF);
		LogManager.getLogger("org.hibernate").setLevel(Level.OFF);
		LogManager.getLogger("org.apache.commons").setLevel(Level.OFF);
		LogManager.getLogger("org.quartz").setLevel(Level.OFF);
		LogManager.getLogger("net.sf").setLevel(Level.OFF);

		// Debug level makes handleException output from the driver visible.
		SoapLog.GENERIC.setLevel(Level.DEBUG);
	}

	/**
	 * JUnit 4 creates a new test instance for each test method, so each test gets a fresh driver
	 * with its default factories.
	 */
	private final SoapDeviceDriver driver = new SoapDeviceDriver();

	@Test
	public void testReadsAssetDefinitions() throws Exception {
		final SoapAssetReader assetReader = getMockery().mock(SoapAssetReader.class, "assetReader");

		final AssetReaderFactory assetReaderFactory = getMockery().mock(AssetReaderFactory.class, "assetReaderFactory");
		getDriver().setAssetReaderFactory(assetReaderFactory);

		final List<DeviceAssetDefinition> expectedResult = new LinkedList<DeviceAssetDefinition>();

		final ServiceBuilderFactory serviceBuilderFactory = getMockery().mock(ServiceBuilderFactory.class, "serviceBuilderFactory");
		getDriver().setServiceBuilderFactory(serviceBuilderFactory);

		final SoapServiceBuilder serviceBuilder = getMockery().mock(SoapServiceBuilder.class, "serviceBuilder");

		// jMock matches instantiate's argument against this exact instance.
		final SoapDriverConnectionProperties connectionProperties = new FakeSoapConnectionProperties("some WSDL URL");
		getDriver().setConnectionProperties(connectionProperties);

		// oneOf requires each call exactly once, so the chain must run factory, then builder, then
		// reader, with no repeats.
		getMockery().checking(new Expectations() {{
			oneOf(serviceBuilderFactory).instantiate(connectionProperties);
			will(returnValue(serviceBuilder));

			oneOf(assetReaderFactory).instantiate(serviceBuilder);
			will(returnValue(assetReader));

			oneOf(assetReader).readAssets();
			will(returnValue(expectedResult));
		}});

		List<DeviceAssetDefinition> actualResult = getDriver().readAssets();
		// assertSame proves the driver returns the reader's list itself, not a copy.
		Assert.assertSame(expectedResult, actualResult);
	}

	@Test
	public void testReadsFunctionDefinitions() throws Exception {
		// Three groups expecting 3, 2 and 4 functions.
		final Map<String, DeviceAssetDefinition> groupById = new HashMap<String, DeviceAssetDefinition>() {{
			put("group1", new DeviceAssetDefinition("group1", "Group 1"));
			put("group2", new DeviceAssetDefinition("group2", "Group 2"));
			put("group3", new DeviceAssetDefinition("group3", "Group 3"));
		}};

		final Map<String, Map<String, FunctionDefinition>> expectedFunctionDefinitionsByGroupId = new HashMap<String, Map<String, FunctionDefinition>>() {{
			put("group1", new HashMap<String, FunctionDefinition>() {{
				put("fd11", new FunctionDefinition("fd11", null, null, null, "group1"));
				put("fd12", new FunctionDefinition("fd12", null, null, null, "group1"));
				put("fd13", new FunctionDefinition("fd13", null, null, null, "group1"));

			}});

			put("group2", new HashMap<String, FunctionDefinition>() {{
				put("fd21", new FunctionDefinition("fd21", null, null, null, "group2"));
				put("fd22", new FunctionDefinition("fd22", null, null, null, "group2"));
			}});

			put("group3", new HashMap<String, FunctionDefinition>() {{
				put("fd31", new FunctionDefinition("fd31", null, null, null, "group3"));
				put("fd32", new FunctionDefinition("fd32", null, null, null, "group3"));
				put("fd33", new FunctionDefinition("fd33", null, null, null, "group3"));
				put("fd34", new FunctionDefinition("fd34", null, null, null, "group3"));
			}});
		}};

		// HashMap values come in no fixed order, so the test regroups the results instead of
		// relying on their order.
		final LinkedList<DeviceAssetDefinition> groups = new LinkedList<DeviceAssetDefinition>(groupById.values());

		final FunctionDefinitionReaderFactory functionDefinitionReaderFactory = getMockery().mock(FunctionDefinitionReaderFactory.class, "functionDefinitonReaderFactory");
		getDriver().setFunctionDefinitionReaderFactory(functionDefinitionReaderFactory);

		final ServiceBuilderFactory serviceBuilderFactory = getMockery().mock(ServiceBuilderFactory.class, "serviceBuilderFactory");
		getDriver().setServiceBuilderFactory(serviceBuilderFactory);

		final SoapServiceBuilder serviceBuilder = getMockery().mock(SoapServiceBuilder.class, "serviceBuilder");

		final SoapDriverConnectionProperties connectionProperties = new FakeSoapConnectionProperties("some WSDL URL");
		getDriver().setConnectionProperties(connectionProperties);

		getMockery().checking(new Expectations() {{
			oneOf(serviceBuilderFactory).instantiate(connectionProperties);
			will(returnValue(serviceBuilder));

			for(DeviceAssetDefinition eachGroup : groups) {
				// Each mock gets a name that includes the group id, so the mocks of the same type
				// stay distinct.
				final FunctionDefinitionsReader fdReader = getMockery().mock(FunctionDefinitionsReader.class, "functionDefinitionReader: " + eachGroup.getId());

				oneOf(functionDefinitionReaderFactory).instantiate(eachGroup, serviceBuilder);
				will(returnValue(fdReader));

				oneOf(fdReader).readFunctionDefinitions();
				will(returnValue(new LinkedList<FunctionDefinition>(expectedFunctionDefinitionsByGroupId.get(eachGroup.getId()).values())));
			}
		}});

		List<FunctionDefinition> actualFunctionDefinitions = getDriver().readFunctionDefinitions(groups);

		// Definitions whose group is not one of the three ids are collected here but never checked
		// by the loop below.
		Map<String, List<FunctionDefinition>> actualFunctionDefinitionsByGroupId = new HashMap<String, List<FunctionDefinition>>();

		for(FunctionDefinition each : actualFunctionDefinitions) {
			String groupId = each.getGroup();
			List<FunctionDefinition> functionDefinitions = actualFunctionDefinitionsByGroupId.get(groupId);

			if(functionDefinitions == null) {
				functionDefinitions = new LinkedList<FunctionDefinition>();
				actualFunctionDefinitionsByGroupId.put(groupId, functionDefinitions);
			}

			functionDefinitions.add(each);
		}

		for(String eachGroupId : groupById.keySet()) {
			List<FunctionDefinition> actualFunctionDefinitionsInGroup = actualFunctionDefinitionsByGroupId.get(eachGroupId);

			Map<String, FunctionDefinition> expectedFunctionDefinitionsByName = expectedFunctionDefinitionsByGroupId.get(eachGroupId);

			// For example, group3 must yield exactly 4 definitions.
			Assert.assertEquals(expectedFunctionDefinitionsByName.size(), actualFunctionDefinitionsInGroup.size());

			for(FunctionDefinition eachActualFunctionDefinition : actualFunctionDefinitionsInGroup) {
				// Each definition must be the very instance the group's reader returned for that
				// name.
				Assert.assertSame(eachActualFunctionDefinition, expectedFunctionDefinitionsByName.get(eachActualFunctionDefinition.getName()));
			}
		}
	}

	@Test
	public void testHasAssetReaderFactoryByDefault() {
		// These defaults come from the constructor's setter calls.
		AssetReaderFactory assetReaderFactory = getDriver().getAssetReaderFactory();
		Assert.assertNotNull(assetReaderFactory);
	}

	@Test
	public void testHasConnectionPropertiesByDefault() {
		Assert.assertNotNull(getDriver().getConnectionProperties());
	}

	@Test
	public void testHasServiceBuilderFactoryByDefault() {
		Assert.assertNotNull(getDriver().getServiceBuilderFactory());
	}

	@Test
	public void testHasFunctionDefinitionReaderFactoryByDefault() {
		Assert.assertNotNull(getDriver().getFunctionDefinitionReaderFactory());
	}

	private SoapDeviceDriver getDriver() {
		return driver;
	}
}
