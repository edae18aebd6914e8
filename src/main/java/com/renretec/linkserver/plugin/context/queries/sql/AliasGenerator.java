/*
 * Builds names from context names by keeping only letters, falling back to DEFAULT_PREFIX when
 * nothing is left, cutting to maxPrefixLength and then adding a numeric suffix. Table names take
 * the suffix from a counter shared by all calls on the instance. Context aliases take the smallest
 * suffix not already used by the given descriptors. Both methods are synchronized.
 */
package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.linkserver.plugin.context.queries.sql.model.ContextDescriptor;

import java.util.HashSet;
import java.util.List;

class AliasGenerator
{
  public static final int DEFAULT_MAX_PREFIX_LENGTH = 500;
  public static final String DEFAULT_PREFIX = "dbobject_";
  
  public static final String SCHEMA_PREFIX = "schema";

  private int maxPrefixLength = DEFAULT_MAX_PREFIX_LENGTH;
  
  /**
   * Incremented on every generateTableName call, so table names stay distinct even for equal
   * seeds.
   */
  private int uniqueCount;
  
  public AliasGenerator()
  {
    
  }
  
  public int getMaxPrefixLength()
  {
    return maxPrefixLength;
  }
  
  public synchronized String generateTableName(String prefixSeed)
  {
    String filteredSeed = null;
    
    // First, prepare the seed string
    if ((prefixSeed != null) && (prefixSeed.length() > 0))
    {
      filteredSeed = filterChars(prefixSeed);
    }
    
    // Then check it and fix it's length if needed
    if ((filteredSeed == null) || (filteredSeed.length() == 0))
    {
      filteredSeed = DEFAULT_PREFIX;
    }
    
    if (filteredSeed.length() > maxPrefixLength)
    {
      filteredSeed = filteredSeed.substring(0, maxPrefixLength);
    }
    
    // Example: seed "my table" filters to "mytable", so the first call returns "mytable0" and the
    // next call with the same seed returns "mytable1".
    filteredSeed += uniqueCount;
    uniqueCount++;
    
    return filteredSeed;
  }
  
  public synchronized String generateContextAlias(String contextName, List<ContextDescriptor> cds)
  {
    String filteredSeed = null;
    
    // First, prepare the seed string
    if ((contextName != null) && (contextName.length() > 0))
    {
      filteredSeed = filterChars(contextName);
    }
    
    // Then check it and fix it's length if needed
    if ((filteredSeed == null) || (filteredSeed.length() == 0))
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
    
    int uniqueSeed = 0;
    // Suffixes are tried from 0 upwards: with existing aliases users0 and users1, the context name
    // "users.*" gives "users2". The suffix is added after truncation, so the result can be longer
    // than maxPrefixLength.
    while (aliases.contains(filteredSeed + uniqueSeed))
    {
      uniqueSeed++;
    }
    
    return filteredSeed + uniqueSeed;
  }

  /**
   * Drops every character for which Character.isLetter is false, including digits, so "user2"
   * becomes "user".
   */
  private String filterChars(String s)
  {
    StringBuffer sb = new StringBuffer();
    
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (Character.isLetter(c))
      {
        //only letters allowed
        sb.append(c);
      }
    }
    
    return sb.toString();
  }

}
