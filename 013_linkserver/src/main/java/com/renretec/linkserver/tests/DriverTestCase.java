package com.renretec.linkserver.tests;

public abstract class DriverTestCase extends ServerTestCase
{
  public interface ContextSetupAction
  {
  }
}
