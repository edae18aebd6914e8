/*
 * Checks that a database password survives a save and a load through ConfigManager, using a file
 * in the system temp directory. setUp creates a fresh default configuration before each test, and
 * tearDown drops it.
 */
package com.renretec.linkserver.config;

import com.renretec.linkserver.tests.ServerTestCase;

import java.io.File;

public class TestConfig extends ServerTestCase {
  private DefaultServerConfig config = null;

  public TestConfig() throws Exception {
    super(SetupType.LOGGING);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    config = new DefaultServerConfig();
  }

  @Override
  protected void tearDown() throws Exception {
    config = null;
    super.tearDown();
  }

  public void testConfig() throws Exception {
    config = new DefaultServerConfig();
    // The file is placed in tmpdir; the file is not removed if an assertion fails.
    String fn = new File(System.getProperty("java.io.tmpdir"), "temp_linkserver_config").getPath();
    String pwd = "123_789";
    config.setDatabasePassword(pwd);
    ConfigManager.save(fn, config);
    // Replaces the instance with the one read back, so the assertion checks loaded data rather
    // than the original object.
    config = ConfigManager.load(fn);

    assertEquals(pwd, config.getDatabasePassword());

    new File(fn).delete();
  }
}
