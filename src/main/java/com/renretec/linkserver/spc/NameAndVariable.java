/*
 * An immutable pair of channel name and variable name used as a value key. equals compares both
 * parts with Util.equals, and hashCode mixes the same two parts, so equal pairs land in the same
 * hash bucket.
 */
package com.renretec.linkserver.spc;

import com.renretec.aggregate.common.util.Util;

/**
 * Key of a statistics channel of a context: the channel name and the variable it reads.
 */
public class NameAndVariable
{
  final String name;
  final String variable;

  public NameAndVariable(String name, String variable)
  {
    this.name = name;
    this.variable = variable;
  }

  public String getName()
  {
    return name;
  }

  public String getVariable()
  {
    return variable;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof NameAndVariable))
    {
      return false;
    }
    NameAndVariable other = (NameAndVariable) obj;
    return Util.equals(name, other.name) && Util.equals(variable, other.variable);
  }

  @Override
  public int hashCode()
  {
    // A null part contributes 0; for example, (null, null) hashes to 0.
    return 31 * (name != null ? name.hashCode() : 0) + (variable != null ? variable.hashCode() : 0);
  }

  @Override
  public String toString()
  {
    return name + " (" + variable + ")";
  }
}
