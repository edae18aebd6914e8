/*
 * Tests the function definition reader with jMock doubles only: the mocked builder hands back a
 * mocked service for the asset, the service lists three mocked operations, and each operation
 * returns a prebuilt FunctionDefinition. The reader's result is then checked against those
 * definitions by count and by name.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jmock.Expectations;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

/**
 * Checks that the reader maps every operation of the service to one function definition.
 */
@RunWith(BlockJUnit4ClassRunner.class)
public class SoapFunctionDefinitionReaderUnitTests extends MockTestCase {

  private final SoapFunctionDefinitionsReader functionDefinitionReader;
  private final DeviceAssetDefinition assetDefinition;
  /**
   * Mock builder; expectations below set what it returns for the asset.
   */
  private final SoapServiceBuilder serviceBuilder = getMockery().mock(SoapServiceBuilder.class, "soapServiceBuilder");

  {
    assetDefinition = new DeviceAssetDefinition("asset1", "Asset 1");
    // serviceBuilder is declared above this block, so its initializer has already run and the
    // reader gets the mock rather than null.
    functionDefinitionReader = new SoapFunctionDefinitionsReader(assetDefinition, serviceBuilder);
  }

  @Test
  public void testReadsFunctionDefinitions() throws Exception {
    // These names drive every structure below, so adding a name here adds an operation mock, its
    // expected definition and its expectation.
    final List<String> operationNames = new LinkedList<String>() {

      {
        add("operation1");
        add("operation2");
        add("operation3");
      }
    };

    // Each mock is named after its operation, which keeps the three SoapOperation mocks distinct
    // within one mockery.
    final Map<String, SoapOperation> operationsByName = new HashMap<String, SoapOperation>() {

      {
        for (String eachOperationName : operationNames) {
          put(eachOperationName, getMockery().mock(SoapOperation.class, eachOperationName));
        }
      }
    };

    final Map<String, FunctionDefinition> expectedFunctionDefinitionsByName = new HashMap<String, FunctionDefinition>() {

      {
        for (String eachOperationName : operationNames) {
          // Only the name is set; the other two arguments are null because the checks below look
          // at names alone.
          put(eachOperationName, new FunctionDefinition(eachOperationName, null, null));
        }
      }
    };

    final SoapService soapServiceDescription = getMockery().mock(SoapService.class, "soapServiceDescription");

    // Each call is expected exactly once; extra or missing calls make the mockery fail the test.
    getMockery().checking(new Expectations() {

      {
        oneOf(serviceBuilder).getService(assetDefinition);
        will(returnValue(soapServiceDescription));

        oneOf(soapServiceDescription).getOperations();

        // Built in operationNames order and handed back as the result of the single getOperations
        // call.
        List<SoapOperation> operations = new LinkedList<SoapOperation>() {

          {
            for (String each : operationNames) {
              add(operationsByName.get(each));
            }
          }
        };

        will(returnValue(operations));

        for (String eachOperationName : operationNames) {
          oneOf(operationsByName.get(eachOperationName)).asFunctionDefinition();
          will(returnValue(expectedFunctionDefinitionsByName.get(eachOperationName)));
        }
      }
    });

    // To meet the oneOf expectations, this call must ask the builder for the service once, list
    // its operations once and convert each operation once.
    List<FunctionDefinition> actualFunctionDefinitions = functionDefinitionReader.readFunctionDefinitions();

    // Only names and count are checked, not order, although the reader sorts by name.
    Assert.assertEquals(expectedFunctionDefinitionsByName.size(), actualFunctionDefinitions.size());

    for (FunctionDefinition eachFD : actualFunctionDefinitions) {
      // A definition whose name is not one of the three maps to null here and fails the test.
      Assert.assertNotNull(expectedFunctionDefinitionsByName.get(eachFD.getName()));
    }
  }
}
