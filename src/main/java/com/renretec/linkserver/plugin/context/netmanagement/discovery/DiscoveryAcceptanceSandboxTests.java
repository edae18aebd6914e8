/*
 * Ignored JUnit 4 class that only inherits the discovery test helpers with the normal server
 * setup.
 */
package com.renretec.linkserver.plugin.context.netmanagement.discovery;

import org.junit.Ignore;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@Ignore
@RunWith(BlockJUnit4ClassRunner.class)
public class DiscoveryAcceptanceSandboxTests extends DiscoveryTestCase
{

  public DiscoveryAcceptanceSandboxTests() throws Exception
  {
    super();
  }
}
