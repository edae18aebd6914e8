/*
 * Only fixes the setup level: without an argument the test runs at LOGGING, otherwise at the given
 * SetupType, which is passed up to ServerTestCase.
 */
package com.renretec.linkserver.tests;

/**
 * Base of the tests of one context class: the test builds a context manager with its context as
 * the root (setUpContextManager), on the server's database and plugins.
 */
public abstract class ContextTestCase extends ServerTestCase
{
  public ContextTestCase()
  {
    super(SetupType.LOGGING);
  }
  
  public ContextTestCase(SetupType setupType)
  {
    super(setupType);
  }
}
