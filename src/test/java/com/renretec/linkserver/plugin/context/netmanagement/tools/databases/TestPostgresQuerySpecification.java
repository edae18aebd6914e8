/*
 * Checks that versionStringToInt reads a version string that has a distribution suffix in
 * parentheses, turning 10.5 into 1005.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.databases;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TestPostgresQuerySpecification
{
  @Test
  public void testVersionWithDistributionSuffix()
  {
    assertEquals(Integer.valueOf(1005), PostgresQuerySpecification.versionStringToInt("10.5 (Ubuntu 10.5-1.pgdg18.04+1)"));
  }
}
