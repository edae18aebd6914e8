/*
 * Base for acceptance tests that require more than one function definition once the driver has
 * read the assets; subclasses supply the descriptor and may add tests.
 */
package com.renretec.linkserver.plugin.device.soap.driver;

import com.renretec.aggregate.common.context.FunctionDefinition;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public abstract class SoapDeviceDriverAcceptanceFunctionDefinitionsReadingTestCase extends SoapDeviceDriverAcceptanceTestCase
{
  @Test
  public void testHasSomeFunctionDefinitions() throws Exception
  {
    List<FunctionDefinition> functionDefinitions = readAssetsThenFunctionDefinitions();
    Assert.assertNotNull(functionDefinitions);
    // Strictly more than one, so a single definition fails.
    Assert.assertTrue(functionDefinitions.size() > 1);
  }
}
