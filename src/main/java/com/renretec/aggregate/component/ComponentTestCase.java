/*
 * Gives each JUnit 3 test the shared client state by delegating to a ComponentFixture.
 */
package com.renretec.aggregate.component;

import junit.framework.TestCase;

/**
 * Base of the tests of client components, run with the client's shared state prepared.
 */
public abstract class ComponentTestCase extends TestCase
{
  private final ComponentFixture fixture = new ComponentFixture();
  
  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
    fixture.setUp();
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    // Windows are disposed before the JUnit teardown, which reverses the order used in setUp.
    fixture.tearDown();
    super.tearDown();
  }
}
