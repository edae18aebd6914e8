/*
 * Checks how MonitoredFolder.getRelativePath strips the folder prefix from a child path. The tests
 * cover a folder path with and without a trailing backslash, and a sibling folder whose name
 * merely begins with the same text. Because the folder path holds a backslash, the backslash is
 * used as separator on any platform.
 */
package com.renretec.linkserver.plugin.device.folder;

import java.io.File;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;

public class TestMonitorFolderReturnsRelativePathCorrectly
{
  
  @Before
  public void setUp()
  {
    
  }
  
  @Test
  public void testWithoutEndingDelimiter()
  {
    String path = "c:\\PrefixStart\\PrefixFinish";
    MonitoredFolder mf = new MonitoredFolder("c:\\PrefixStart\\PrefixFinish");
    String relativePath = "anything\\else\\including\\file.name";

    String actualPath = mf.getRelativePath(new File("c:\\PrefixStart\\PrefixFinish\\anything\\else\\including\\file.name"));

    MatcherAssert.assertThat(actualPath, Matchers.equalTo("anything\\else\\including\\file.name"));
  }
  
  @Test
  public void testWithEndingDelimiter()
  {
    String path = "c:\\PrefixStart\\PrefixFinish\\";
    // The trailing backslash is not doubled when the prefix is built, so the result equals the
    // first test's.
    MonitoredFolder mf = new MonitoredFolder("c:\\PrefixStart\\PrefixFinish\\");
    String relativePath = "anything\\else\\including\\file.name";

    String actualPath = mf.getRelativePath(new File("c:\\PrefixStart\\PrefixFinish\\anything\\else\\including\\file.name"));

    MatcherAssert.assertThat(actualPath, Matchers.equalTo("anything\\else\\including\\file.name"));
  }
  
  @Test
  public void testDoesNotRemoveAnotherPathWithSameStart()
  {
    String path = "c:\\PrefixStart\\PrefixFinish";
    MonitoredFolder mf = new MonitoredFolder("c:\\PrefixStart\\PrefixFinish");
    String relativePath = "continued\\else\\including\\file.name";

    // With no separator after the folder name, the prefix does not match, so the full path comes
    // back unchanged.
    String actualPath = mf.getRelativePath(new File("c:\\PrefixStart\\PrefixFinishcontinued\\else\\including\\file.name"));

    MatcherAssert.assertThat(actualPath, Matchers.equalTo("c:\\PrefixStart\\PrefixFinishcontinued\\else\\including\\file.name"));
  }
}
