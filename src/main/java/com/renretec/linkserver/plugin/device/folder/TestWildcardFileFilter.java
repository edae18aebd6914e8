/*
 * Checks that a star in a wildcard pattern spans a name containing further dots.
 */
package com.renretec.linkserver.plugin.device.folder;

import java.io.File;

import org.junit.Assert;
import org.junit.Test;

public class TestWildcardFileFilter
{

  @Test
  public void acceptance()
  {
    Assert.assertTrue(new WildcardFileFilter("*.log").accept(new File("file.abc.log")));
  }
}
