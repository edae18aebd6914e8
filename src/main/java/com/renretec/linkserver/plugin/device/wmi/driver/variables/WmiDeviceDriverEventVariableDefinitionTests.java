/*
 * Checks that the driver, given an empty list of existing definitions, reports exactly one
 * variable definition, named wmiEvents, which is read-only and uses the events table format from
 * WmiService. Each test reads the list from a field that is filled when the instance is built.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.variables;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.linkserver.plugin.device.wmi.WmiService;

import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class WmiDeviceDriverEventVariableDefinitionTests extends
    WmiDeviceDriverVariableDefinitionsAcceptanceTestCase {
  
  /**
   * The field initializer runs after the base-class constructor, so the driver exists by then.
   * JUnit creates a fresh instance for each test method, so every test works on its own read.
   */
  private List<VariableDefinition> definitions = getDriver().
      readVariableDefinitions(Collections.emptyList());
  
  public WmiDeviceDriverEventVariableDefinitionTests() throws Exception {
  }
  
  @Test
  public void testHasOne() throws Exception {
    Assert.assertEquals(1, definitions.size());
    Assert.assertEquals("wmiEvents", definitions.get(0).getName());
  }
  
  @Test
  public void testIsNotWritable() throws Exception {
    VariableDefinition definition = definitions.get(0);
    Assert.assertFalse("Definition must not be writable", definition.isWritable());
  }
  
  @Test
  public void testHasCorrectTableFormat() throws Exception {
    VariableDefinition definition = definitions.get(0);
    Assert.assertEquals(WmiService.EVENTS_VARIABLE_FORMAT, definition.getFormat());
  }
}
