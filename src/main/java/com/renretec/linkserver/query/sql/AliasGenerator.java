/*
 * Produces names for the SQL layer. It keeps only the letters of a seed string, falls back to
 * DEFAULT_PREFIX when none remain, cuts the result to maxPrefixLength characters and appends a
 * number. Table names take their number from a per-instance counter that only grows, so calls on
 * one generator never repeat a name. Context aliases instead take the smallest number not already
 * used by an alias in the given descriptor list. Both public generators are synchronized on the
 * instance.
 */
package com.renretec.linkserver.query.sql;

import com.renretec.linkserver.query.sql.model.ContextDescriptor;

import java.util.HashSet;
import java.util.List;

class AliasGenerator 
{
  public static final int DEFAULT_MAX_PREFIX_LENGTH = 500;
  public static final String DEFAULT_PREFIX = "dbobject_";
  public static final String SCHEMA_PREFIX = "schema";

  private int maxPrefixLength = DEFAULT_MAX_PREFIX_LENGTH;
  
  /**
   * Starts at 0 and is never reset, so the first table name ends in 0.
   */
  private int uniqueCount;
  
  public AliasGenerator()
  {
  }
  
  public int getMaxPrefixLength()
  {
    return maxPrefixLength;
  }

  /**
   * Builds a unique table name from the letters of <code>prefixSeed</code>
   * (or DEFAULT_PREFIX if none remain) followed by a running counter.
   */
  public synchronized String generateTableName(String prefixSeed)
  {
    String filteredSeed = null;
    if (prefixSeed != null && prefixSeed.length() > 0)
    {
      filteredSeed = filterChars(prefixSeed);
    }
    if (filteredSeed == null || filteredSeed.length() == 0)
    {
      filteredSeed = DEFAULT_PREFIX;
    }
    if (filteredSeed.length() > maxPrefixLength)
    {
      filteredSeed = filteredSeed.substring(0, maxPrefixLength);
    }

    // Example: seed "my_table1" filters to "mytable", giving "mytable0" on the first call and
    // "mytable1" on the next.
    filteredSeed = filteredSeed + uniqueCount;
    uniqueCount++;
    return filteredSeed;
  }

  public synchronized String generateContextAlias(String contextName, List<ContextDescriptor> cds)
  {
    String filteredSeed = null;
    if (contextName != null && contextName.length() > 0)
    {
      filteredSeed = filterChars(contextName);
    }
    if (filteredSeed == null || filteredSeed.length() == 0)
    {
      filteredSeed = DEFAULT_PREFIX;
    }
    if (filteredSeed.length() > maxPrefixLength)
    {
      filteredSeed = filteredSeed.substring(0, maxPrefixLength);
    }

    HashSet<String> aliases = new HashSet<String>();
    for (ContextDescriptor cd : cds)
    {
      aliases.add(cd.getAlias());
    }

    // Example: contextName "users.admin" filters to "usersadmin"; if a descriptor already has
    // alias usersadmin0, the loop stops at 1 and returns "usersadmin1".
    int uniqueSeed = 0;
    while (aliases.contains(filteredSeed + uniqueSeed))
    {
      uniqueSeed++;
    }

    return filteredSeed + uniqueSeed;
  }

  private String filterChars(String s)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      // Digits, dots, underscores and spaces are all dropped, so a seed made only of them falls
      // back to DEFAULT_PREFIX.
      if (Character.isLetter(c))
      {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
