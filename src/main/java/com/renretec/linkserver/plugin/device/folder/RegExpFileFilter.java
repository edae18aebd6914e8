/*
 * Accepts a file when a regular expression, compiled once per filter, matches its whole path
 * string.
 */
package com.renretec.linkserver.plugin.device.folder;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class RegExpFileFilter implements FileFilter
{
  private Pattern pattern;
  
  public RegExpFileFilter(String regExpString)
  {
      pattern = Pattern.compile(regExpString);
  }

  @Override
  public boolean accept(File pathname)
  {
    // matches() needs the entire path, not just the name: a.* rejects dir/a.txt.
    return pattern.matcher(pathname.getPath()).matches();
  }
}
