/*
 * Holds two mutable values; equality, hash and text all use both, and either may be null.
 */
package com.renretec.aggregate.common.util;

import java.util.Objects;

/**
 * Two values; equal pairs hold equal values, so a pair may serve as a map key.
 */
public class Pair<F, S>
{
  private F first;
  private S second;
  
  public Pair(F first, S second)
  {
    this.first = first;
    this.second = second;
  }
  
  public F getFirst()
  {
    return first;
  }
  
  public void setFirst(F first)
  {
    this.first = first;
  }
  
  public S getSecond()
  {
    return second;
  }
  
  public void setSecond(S second)
  {
    this.second = second;
  }
  
  /**
   * Any Pair counts, whatever its type arguments, so a Pair<Object, Object> holding (1, "a")
   * equals a Pair<Integer, String> holding the same values.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof Pair))
    {
      return false;
    }
    Pair other = (Pair) obj;
    return Objects.equals(first, other.first) && Objects.equals(second, other.second);
  }
  
  @Override
  public int hashCode()
  {
    // Setting a value changes this hash, so a pair must not be changed while it is a key in a
    // hashed map or set.
    return Objects.hash(first, second);
  }
  
  @Override
  public String toString()
  {
    return "(" + first + ", " + second + ")";
  }
}
