/*
 * A named bit-pattern level with a display description. DefaultPermissionChecker looks levels up
 * by name and compares them with covers.
 */
package com.renretec.aggregate.common.security;

/**
 * One permission level. Levels are bit masks: a level covers another when it holds all of its
 * bits, so a longer mask is a superset of a shorter one.
 */
public class PermissionType
{
  private final int pattern;
  private final String name;
  private final String description;
  
  public PermissionType(int pattern, String name, String description)
  {
    this.pattern = pattern;
    this.name = name;
    this.description = description;
  }
  
  public int getPattern()
  {
    return pattern;
  }
  
  public String getName()
  {
    return name;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public boolean covers(PermissionType other)
  {
    // E.g. operator 0x03 covers observer 0x01, since 0x03 & 0x01 = 0x01; every level covers
    // pattern 0.
    return (pattern & other.pattern) == other.pattern;
  }
  
  @Override
  public String toString()
  {
    return name;
  }
}
