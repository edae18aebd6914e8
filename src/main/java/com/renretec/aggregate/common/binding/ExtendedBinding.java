/*
 * Pairs a binding with the options that say when it is evaluated; after construction the options
 * are never null. Equality and hashing cover both parts, and clone() copies both deeply, so
 * changing a copy leaves the original as it was.
 */
package com.renretec.aggregate.common.binding;

/**
 * A binding together with its evaluation options.
 */
public class ExtendedBinding implements Cloneable
{
  private Binding binding;
  private EvaluationOptions evaluationOptions;
  
  public ExtendedBinding(Binding binding, EvaluationOptions evaluationOptions)
  {
    this.binding = binding;
    // Null options become the default of startup plus event processing.
    this.evaluationOptions = evaluationOptions != null ? evaluationOptions : new EvaluationOptions();
  }
  
  public Binding getBinding()
  {
    return binding;
  }
  
  public EvaluationOptions getEvaluationOptions()
  {
    return evaluationOptions;
  }
  
  @Override
  public ExtendedBinding clone()
  {
    try
    {
      ExtendedBinding clone = (ExtendedBinding) super.clone();
      // Each part is cloned only if present, so a null binding stays null in the copy.
      clone.binding = binding != null ? binding.clone() : null;
      clone.evaluationOptions = evaluationOptions != null ? evaluationOptions.clone() : null;
      return clone;
    }
    catch (CloneNotSupportedException ex)
    {
      throw new IllegalStateException(ex);
    }
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof ExtendedBinding))
    {
      return false;
    }
    ExtendedBinding other = (ExtendedBinding) obj;
    return (binding == null ? other.binding == null : binding.equals(other.binding))
        && (evaluationOptions == null ? other.evaluationOptions == null : evaluationOptions.equals(other.evaluationOptions));
  }
  
  @Override
  public int hashCode()
  {
    // Combines the same two fields that equals() compares, treating null as 0.
    return (binding != null ? binding.hashCode() : 0) * 31 + (evaluationOptions != null ? evaluationOptions.hashCode() : 0);
  }
  
  @Override
  public String toString()
  {
    return binding + " (" + evaluationOptions + ")";
  }
}
