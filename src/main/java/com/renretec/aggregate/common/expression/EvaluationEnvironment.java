/*
 * Wraps a name-to-value map that holds for one evaluation. A map passed in is kept as the same
 * object, so values added with set() are seen by whoever holds it; a null map is replaced by an
 * empty one.
 */
package com.renretec.aggregate.common.expression;

import java.util.HashMap;
import java.util.Map;

/**
 * Values known to one evaluation only, read by "env" references ({env/name}) before the
 * evaluator's own environment.
 */
public class EvaluationEnvironment
{
  private final Map<String, Object> environment;
  
  public EvaluationEnvironment()
  {
    this(new HashMap<String, Object>());
  }
  
  public EvaluationEnvironment(Map<String, Object> environment)
  {
    this.environment = environment != null ? environment : new HashMap<String, Object>();
  }
  
  public Map<String, Object> getEnvironment()
  {
    return environment;
  }
  
  public boolean contains(String name)
  {
    // Tells a name set to null apart from one never set, which get() alone cannot do.
    return environment.containsKey(name);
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
