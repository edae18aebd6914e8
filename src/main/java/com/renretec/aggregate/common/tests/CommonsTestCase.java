/*
 * Both constructors set up log4j once per class loader, guarded by a static flag under a
 * class-level lock, before any test method runs. setUp and tearDown add nothing to TestCase's
 * versions.
 */
package com.renretec.aggregate.common.tests;

import junit.framework.TestCase;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Base of the common library's JUnit 3 style tests. Logging gets a console appender once, when the
 * first test is built, so subclasses that skip super.setUp() still log.
 */
public abstract class CommonsTestCase extends TestCase
{
  private static boolean loggingConfigured;
  
  public CommonsTestCase()
  {
    configureLogging();
  }
  
  public CommonsTestCase(String name)
  {
    super(name);
    configureLogging();
  }
  
  private static synchronized void configureLogging()
  {
    if (loggingConfigured)
    {
      return;
    }
    
    // An existing log4j setup with root appenders is left untouched; only a bare root logger gets
    // the console appender and the WARN threshold.
    if (!Logger.getRootLogger().getAllAppenders().hasMoreElements())
    {
      BasicConfigurator.configure();
      Logger.getRootLogger().setLevel(Level.WARN);
    }
    
    loggingConfigured = true;
  }
  
  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    super.tearDown();
  }
}
