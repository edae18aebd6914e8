/*
 * Runs the client's one-time startup and loads resources, with the customization jar when one
 * exists, before each component test. Afterwards it disposes every window still displayable, so
 * none carries over into the next test.
 */
package com.renretec.aggregate.component;

import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.resource.Resource;

import java.awt.Window;

/**
 * Prepares the client's shared state for a test of its components and closes the windows the test
 * left open.
 */
public class ComponentFixture
{
  public void setUp() throws Exception
  {
    ComponentHelper.initialStartup();
    ResourceManager.initialize(ComponentHelper.getCustomizationUrl(), Resource.class);
  }
  
  public void tearDown() throws Exception
  {
    for (Window w : Window.getWindows())
    {
      if (w.isDisplayable())
      {
        w.dispose();
      }
    }
  }
}
