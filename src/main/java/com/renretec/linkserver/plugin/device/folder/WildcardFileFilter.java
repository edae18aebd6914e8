/*
 * Filters directory listings on the file name alone, not the path, using
 * FilenameUtils.wildcardMatch, whose two-argument form compares case-sensitively.
 */
package com.renretec.linkserver.plugin.device.folder;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.FilenameUtils;

/**
 * Accepts a file when its name matches the wildcard ('?' one character, '*' any number).
 */
public class WildcardFileFilter implements FileFilter
{
  private final String wildcard;
  
  public WildcardFileFilter(String wildcard)
  {
    this.wildcard = wildcard;
  }
  
  @Override
  public boolean accept(File pathname)
  {
    return FilenameUtils.wildcardMatch(pathname.getName(), wildcard);
  }
}
