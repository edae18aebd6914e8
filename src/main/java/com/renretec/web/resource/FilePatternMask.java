package com.renretec.web.resource;

/**
 * Matches resource names segment by segment; segments are split on '.' and '/'.
 */
public class FilePatternMask implements ResourceMask
{

/**
 * A regex: either a dot or a slash.
 */
public static String PATH_SEPARATOR = "[\\./]";
public static String ANY_WORD = "*";

private String pattern;

public FilePatternMask(String pattern)
{
  if (pattern == null)
    throw new IllegalArgumentException("Pattern is null");
  
  this.pattern = pattern;
}

@Override
public boolean matches(String resourceName)
{
  if (resourceName == null)
    return false;
  
  if (resourceName.startsWith("/"))
    resourceName = resourceName.substring(1);
  
  String pattern = this.pattern;
  if (pattern.startsWith("/"))
    pattern = pattern.substring(1);
  
  // For example, "img/logo.png" gives [img, logo, png].
  String[] nameParts = resourceName.split(PATH_SEPARATOR);
  String[] patternParts = pattern.split(PATH_SEPARATOR);
  
  if (pattern.endsWith("/" + ANY_WORD) && nameParts.length >= patternParts.length)
  {
    String[] b = new String[patternParts.length];
    System.arraycopy(nameParts, 0, b, 0, b.length);
    
    nameParts = b;
  }

  if (nameParts.length != patternParts.length)
    return false;
  
  for (int i = 0; i < patternParts.length; i++)
  {
    // "*" matches any one segment.
    if (!ANY_WORD.equals(patternParts[i]) && !nameParts[i].equals(patternParts[i]))
      return false;
  }
  
  return true;
}

@Override
public String toString()
{
  return getClass().getSimpleName() + ": " + pattern;
}

@Override
public int hashCode()
{
  return toString().hashCode();
}

@Override
public boolean equals(Object o)
{
  if (!(o instanceof FilePatternMask))
    return false;
  
  FilePatternMask m = (FilePatternMask) o;
  
  return pattern.equals(m.pattern);
}

@Override
public String getResourcePath()
{
  return pattern;
}

}
