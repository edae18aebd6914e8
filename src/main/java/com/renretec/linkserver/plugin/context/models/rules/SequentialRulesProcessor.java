/*
 * Evaluates a rule set as a short script. Each call makes its own Evaluator, loads the caller's
 * environment into that evaluator's environment resolver, and then runs the rules in list order,
 * so every rule can read the targets written by the rules before it. A rule's condition decides
 * whether it runs, and its target decides whether its value is stored, returned at once or only
 * kept as the running result.
 */
package com.renretec.linkserver.plugin.context.models.rules;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.EnvironmentReferenceResolver;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.SyntaxErrorException;

import java.util.Map;

/**
 * Runs the rules of a rule set in order (see Rule). Each rule is evaluated with the given context
 * as default context and the given table as default table (so {0} or {field} read the parameters
 * of a rule set called as a function); the values of the targets so far, and the given
 * environment, are read as {env/name}.
 */
public class SequentialRulesProcessor
{
  private final RuleSet ruleSet;
  
  public SequentialRulesProcessor(RuleSet ruleSet)
  {
    this.ruleSet = ruleSet;
  }
  
  /**
   * The value of the first "result" rule that runs, or else of the last rule that ran (null when
   * none did).
   */
  public Object process(ContextManager contextManager, Context defaultContext, DataTable defaultTable, CallerController caller, Map<String, Object> environment)
      throws SyntaxErrorException, EvaluationException
  {
    Evaluator evaluator = new Evaluator(contextManager, defaultContext, defaultTable, caller);
    
    EnvironmentReferenceResolver env = evaluator.getEnvironmentResolver();
    // A null environment adds nothing. The entries are loaded before the loop so that the first
    // rule can already read them.
    if (environment != null)
    {
      for (Map.Entry<String, Object> entry : environment.entrySet())
      {
        env.set(entry.getKey(), entry.getValue());
      }
    }
    
    Object result = null;
    
    for (Rule rule : ruleSet.getRules())
    {
      String condition = rule.getCondition();
      // A null or blank condition means the rule always runs. A false condition skips the rule
      // without changing the result or the environment.
      if (condition != null && condition.trim().length() > 0)
      {
        if (!evaluator.evaluateToBoolean(new Expression(condition)))
        {
          continue;
        }
      }
      
      Object value = evaluator.evaluate(new Expression(rule.getExpression()));
      
      String target = rule.getTarget();
      
      // This returns before the environment write below, so later rules never run. Calling equals
      // on the constant also handles a null target.
      if (Rule.TARGET_RESULT.equals(target))
      {
        return value;
      }
      
      if (target != null && target.length() > 0)
      {
        env.set(target, value);
      }
      
      // A rule with no target still becomes the running result, so the last rule that ran supplies
      // the return value when no "result" rule fired.
      result = value;
    }
    
    return result;
  }
  
  public RuleSet getRuleSet()
  {
    return ruleSet;
  }
}
