/*
 * Resolves references of the "env" schema by name. It looks first in the environment passed for
 * the current evaluation, then in this resolver's own map. That map lives as long as the resolver
 * and is filled through set() or getEnvironment().
 */
package com.renretec.aggregate.common.expression;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves "env" references ({env/name}): the environment of the current evaluation first, then
 * the values set here.
 */
public class EnvironmentReferenceResolver extends AbstractReferenceResolver
{
  private final Map<String, Object> environment = new HashMap<String, Object>();
  
  public Object resolveReference(Reference ref, EvaluationEnvironment evaluationEnvironment) throws EvaluationException
  {
    // The field is the name when present; otherwise the entity is.
    String name = ref.getField() != null ? ref.getField() : ref.getEntity();
    
    if (name == null)
    {
      throw new EvaluationException("Environment reference names no variable: " + ref.getImage());
    }
    
    // contains() is used rather than get(), so a name set to null for this evaluation still hides
    // a value set here.
    if (evaluationEnvironment != null && evaluationEnvironment.contains(name))
    {
      return evaluationEnvironment.get(name);
    }
    
    // An unknown name gives null, not an error.
    return environment.get(name);
  }
  
  public Map<String, Object> getEnvironment()
  {
    return environment;
  }
  
  public Object get(String name)
  {
    return environment.get(name);
  }
  
  public void set(String name, Object value)
  {
    environment.put(name, value);
  }
}
