/*
 * Checks that an AxisSoapOperation takes its name from the mocked BindingOperation it wraps; the
 * other two constructor arguments are null in this test.
 */
package com.renretec.linkserver.plugin.device.soap;

import javax.wsdl.BindingOperation;

import org.jmock.Expectations;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class SoapOperationTests extends MockTestCase {
  private static final String OPERATION_NAME = "operationName";

  AxisSoapOperation operation;

  {
    BindingOperation bindingOperation = getMockery().mock(BindingOperation.class, "operation");
    operation = new AxisSoapOperation(bindingOperation, null, null);
  }

  @Test
  public void testBuildsFunctionDefinition() {
    getMockery().checking(new Expectations() {{
      // The name comes from the binding operation, so the mock must answer getName once.
      oneOf(operation.getBindingOperation()).getName();
      will(returnValue(OPERATION_NAME));
    }});

    // getName is expected exactly once, so a second call to the mock during this step would fail
    // the test.
    String actualReslut = operation.getName();
    Assert.assertEquals(OPERATION_NAME, actualReslut);
  }
}
