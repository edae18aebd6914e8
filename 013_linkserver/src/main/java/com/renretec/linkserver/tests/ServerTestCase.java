package com.renretec.linkserver.tests;

import com.renretec.aggregate.common.tests.CommonsTestCase;

public abstract class ServerTestCase extends CommonsTestCase
{
  public enum SetupType
  {
    LOGGING, MINIMAL, NORMAL, FULL
  }
  
  protected ServerFixture fixture = new ServerFixture();
  
  private final SetupType setupType;
  
  public ServerTestCase()
  {
    this(SetupType.NORMAL);
  }
  
  public ServerTestCase(SetupType setupType)
  {
    this.setupType = setupType;
  }
}
