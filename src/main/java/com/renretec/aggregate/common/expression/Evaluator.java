/*
 * Evaluates parsed expressions by walking the root node, which calls back into resolveReference
 * and callFunction. resolveReference picks the resolver by the reference's schema, and
 * callFunction picks the function by name. Resolvers are bound to this evaluator when set, so they
 * can evaluate function parameters with it. The current environment is saved and restored around
 * every evaluation and function call, so nested evaluations see their own values. The evaluateTo
 * methods convert the raw result to the type the caller asked for.
 */
package com.renretec.aggregate.common.expression;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.field.ColorFieldFormat;
import com.renretec.aggregate.common.expression.function.Functions;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;

import java.awt.Color;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Evaluates expressions. References go to the resolver of their schema ("env" references to the
 * environment resolver, "previous" ones to the previous result), references without schema to the
 * default resolver; function calls go to the functions registered by name (the standard ones of
 * Functions and any added with registerFunction()).
 */
public class Evaluator
{
  public static final String ENVIRONMENT_SCHEMA = "env";
  public static final String PREVIOUS_SCHEMA = "previous";
  
  /**
   * Keyed by schema, with null as the key of the default resolver; the LinkedHashMap keeps
   * resolvers in the order they were first set.
   */
  private final Map<String, ReferenceResolver> resolvers = new LinkedHashMap<String, ReferenceResolver>();
  /**
   * Registered under "env" by the constructor; getEnvironmentResolver keeps returning it even if
   * another resolver is later set for that schema.
   */
  private final EnvironmentReferenceResolver environmentResolver = new EnvironmentReferenceResolver();
  /**
   * Null until the first registerFunction, and the default functions are used directly until then.
   */
  private Map<String, Function> functions;
  private final Map<String, Object> variables = new HashMap<String, Object>();
  /**
   * Set only inside evaluate() and callFunction(), and restored in their finally blocks.
   */
  private EvaluationEnvironment currentEnvironment;
  
  public Evaluator(ReferenceResolver defaultResolver)
  {
    // A null argument gets a DefaultReferenceResolver with no settings.
    setResolver(null, defaultResolver != null ? defaultResolver : new DefaultReferenceResolver());
    setResolver(ENVIRONMENT_SCHEMA, environmentResolver);
  }
  
  public Evaluator(DataTable defaultTable)
  {
    this(new DefaultReferenceResolver(defaultTable));
  }
  
  public Evaluator(ContextManager contextManager, CallerController callerController)
  {
    this(contextManager, null, null, callerController);
  }
  
  public Evaluator(ContextManager contextManager, Context defaultContext, DataTable defaultTable, CallerController callerController)
  {
    // Creates the default resolver first, then fills in its lookup settings; defaultContext and
    // defaultTable may be null.
    this(new DefaultReferenceResolver(defaultTable));
    
    ReferenceResolver resolver = getDefaultResolver();
    resolver.setContextManager(contextManager);
    resolver.setDefaultContext(defaultContext);
    resolver.setCallerController(callerController);
  }
  
  public ReferenceResolver getDefaultResolver()
  {
    return resolvers.get(null);
  }
  
  public ReferenceResolver getResolver(String schema)
  {
    return resolvers.get(schema);
  }
  
  /**
   * Sets the resolver of a schema (null: the default one); a null resolver removes it.
   */
  public void setResolver(String schema, ReferenceResolver resolver)
  {
    // Removing the default resolver (schema null) makes every reference without a schema fail in
    // resolveReference.
    if (resolver == null)
    {
      resolvers.remove(schema);
      return;
    }
    
    // Binds the resolver to this evaluator; a resolver set on several evaluators stays bound to
    // the last one.
    resolver.setEvaluator(this);
    resolvers.put(schema, resolver);
  }
  
  public Map<String, ReferenceResolver> getResolvers()
  {
    return Collections.unmodifiableMap(resolvers);
  }
  
  public boolean hasResolver(String schema)
  {
    return resolvers.containsKey(schema);
  }
  
  public EnvironmentReferenceResolver getEnvironmentResolver()
  {
    return environmentResolver;
  }
  
  public void setDefaultTable(DataTable defaultTable)
  {
    // Affects only the default resolver; the "previous" resolver keeps its own table.
    getDefaultResolver().setDefaultTable(defaultTable);
  }
  
  public void setDefaultContext(Context defaultContext)
  {
    getDefaultResolver().setDefaultContext(defaultContext);
  }
  
  /**
   * Makes a table readable as the default table of the "previous" schema ("{previous/#records}").
   */
  public void setPreviousResult(DataTable previousResult)
  {
    ReferenceResolver resolver = getResolver(PREVIOUS_SCHEMA);
    
    // Created once, copying the default resolver's context manager, default context and caller
    // controller as they are now; later changes to the default resolver do not reach it.
    if (resolver == null)
    {
      resolver = new DefaultReferenceResolver();
      ReferenceResolver def = getDefaultResolver();
      resolver.setContextManager(def.getContextManager());
      resolver.setDefaultContext(def.getDefaultContext());
      resolver.setCallerController(def.getCallerController());
      setResolver(PREVIOUS_SCHEMA, resolver);
    }
    
    // Each call replaces the table, so only the latest result is visible.
    resolver.setDefaultTable(previousResult);
  }
  
  public void registerFunction(String name, Function function)
  {
    if (functions == null)
    {
      // The defaults are copied on first registration, so the map from
      // Functions.getDefaultFunctions() is never changed here; a name already present is replaced.
      functions = new HashMap<String, Function>(Functions.getDefaultFunctions());
    }
    functions.put(name, function);
  }
  
  /**
   * The functions expressions can call: the standard ones and those registered here.
   */
  public Map<String, Function> getFunctions()
  {
    return functions != null ? Collections.unmodifiableMap(functions) : Functions.getDefaultFunctions();
  }
  
  /**
   * Local variables of the evaluator, kept between evaluations (see functions "st" and "ld").
   */
  public Map<String, Object> getVariables()
  {
    return variables;
  }
  
  /**
   * The environment of the evaluation in progress, for functions that evaluate nested expressions.
   */
  public EvaluationEnvironment getCurrentEnvironment()
  {
    return currentEnvironment;
  }
  
  public Object evaluate(Expression expression) throws SyntaxErrorException, EvaluationException
  {
    return evaluate(expression, null);
  }
  
  public Object evaluate(Expression expression, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException
  {
    if (expression == null)
    {
      throw new EvaluationException("No expression to evaluate");
    }
    
    Node root = expression.getRoot();
    
    // Saves the outer environment so that an evaluation nested inside a function gives it back in
    // finally.
    EvaluationEnvironment previous = currentEnvironment;
    currentEnvironment = environment;
    
    try
    {
      Object result = root.evaluate(this, environment);
      
      if (Log.EXPRESSIONS.isDebugEnabled())
      {
        Log.EXPRESSIONS.debug("Evaluated '" + expression.getText() + "' to '" + result + "'" + (result != null ? " (" + result.getClass().getSimpleName() + ")" : ""));
      }
      
      return result;
    }
    catch (RuntimeException ex)
    {
      throw new EvaluationException("Error evaluating expression '" + expression.getText() + "': " + ex.getMessage(), ex);
    }
    finally
    {
      currentEnvironment = previous;
    }
  }
  
  public String evaluateToString(Expression expression) throws SyntaxErrorException, EvaluationException
  {
    Object result = evaluate(expression);
    // Null becomes "" here, but stays null in evaluateToStringOrNull.
    return result != null ? result.toString() : "";
  }
  
  public String evaluateToStringOrNull(Expression expression) throws SyntaxErrorException, EvaluationException
  {
    Object result = evaluate(expression);
    return result != null ? result.toString() : null;
  }
  
  /**
   * The result as a number: null stays null, and a non-numeric value is converted (strings,
   * booleans as 1 or 0, dates as milliseconds).
   */
  public Number evaluateToNumber(Expression expression) throws SyntaxErrorException, EvaluationException
  {
    return evaluateToNumber(expression, true, true);
  }
  
  /**
   * The result as a number, converted as Util.convertToNumber(result, validate, allowNull) does: a
   * null result is null if allowNull is set; what cannot be converted throws if validate is set,
   * else is null (allowNull) or 0.
   */
  public Number evaluateToNumber(Expression expression, boolean validate, boolean allowNull) throws SyntaxErrorException, EvaluationException
  {
    Object result = evaluate(expression);
    
    try
    {
      // With validate and allowNull both true, a null result gives null, and a value that cannot
      // be converted throws; that error is wrapped with the expression text.
      return Util.convertToNumber(result, validate, allowNull);
    }
    catch (IllegalArgumentException ex)
    {
      throw new EvaluationException("Expression '" + expression.getText() + "' evaluated to '" + result + "' that is not a number", ex);
    }
  }
  
  /**
   * The result as a boolean; null is false.
   */
  public boolean evaluateToBoolean(Expression expression) throws SyntaxErrorException, EvaluationException
  {
    return Operations.toBoolean(evaluate(expression));
  }
  
  public Boolean evaluateToBooleanOrNull(Expression expression) throws SyntaxErrorException, EvaluationException
  {
    Object result = evaluate(expression);
    return result != null ? Operations.toBoolean(result) : null;
  }
  
  public Comparable evaluateToComparable(Expression expression) throws SyntaxErrorException, EvaluationException
  {
    Object result = evaluate(expression);
    
    // Results that are not Comparable are compared by their text.
    if (result == null || result instanceof Comparable)
    {
      return (Comparable) result;
    }
    
    return result.toString();
  }
  
  public DataTable evaluateToDataTable(Expression expression) throws SyntaxErrorException, EvaluationException
  {
    Object result = evaluate(expression);
    
    // Null is allowed; any other result that is not a table throws.
    if (result == null || result instanceof DataTable)
    {
      return (DataTable) result;
    }
    
    throw new EvaluationException("Expression '" + expression.getText() + "' evaluated to '" + result + "' (" + result.getClass().getSimpleName() + ") instead of a data table");
  }
  
  public Date evaluateToDate(Expression expression) throws SyntaxErrorException, EvaluationException
  {
    Object result = evaluate(expression);
    
    if (result == null)
    {
      return null;
    }
    
    Date date = Operations.toDate(result);
    
    // A null result returns null above, while a non-null result that Operations.toDate turns into
    // null is an error.
    if (date == null)
    {
      throw new EvaluationException("Expression '" + expression.getText() + "' evaluated to '" + result + "' that is not a date");
    }
    
    return date;
  }
  
  /**
   * The result as a color: a color, an RGB number, or a text like "#FE7272".
   */
  public Color evaluateToColor(Expression expression) throws SyntaxErrorException, EvaluationException
  {
    Object result = evaluate(expression);
    
    if (result == null || result instanceof Color)
    {
      return (Color) result;
    }
    
    if (result instanceof Number)
    {
      // Numbers are cut to int by intValue() before ColorFieldFormat.toColor.
      return ColorFieldFormat.toColor(((Number) result).intValue());
    }
    
    try
    {
      // The trimmed text goes to Color.decode, which reads an integer as Integer.decode does:
      // "#FE7272", "0xFE7272" or decimal. Any other text gives the wrapped error.
      return Color.decode(result.toString().trim());
    }
    catch (NumberFormatException ex)
    {
      throw new EvaluationException("Expression '" + expression.getText() + "' evaluated to '" + result + "' that is not a color", ex);
    }
  }
  
  Object resolveReference(Reference ref, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException
  {
    // A reference without a schema finds the default resolver under the null key.
    ReferenceResolver resolver = resolvers.get(ref.getSchema());
    
    if (resolver == null)
    {
      throw new EvaluationException("No resolver for schema '" + ref.getSchema() + "' of reference: " + ref.getImage());
    }
    
    try
    {
      return resolver.resolveReference(ref, environment);
    }
    catch (ContextException ex)
    {
      // Context errors from resolvers become EvaluationException, keeping the cause.
      throw new EvaluationException("Error resolving reference '" + ref.getImage() + "': " + ex.getMessage(), ex);
    }
  }
  
  Object callFunction(String name, EvaluationEnvironment environment, Object[] parameters) throws EvaluationException
  {
    // Looked up on every call, so a function registered after parsing is still found.
    Function function = getFunctions().get(name);
    
    if (function == null)
    {
      throw new EvaluationException("Unknown function: " + name);
    }
    
    EvaluationEnvironment previous = currentEnvironment;
    // The call's environment is made current while the function runs, for functions that evaluate
    // nested expressions.
    currentEnvironment = environment;
    
    try
    {
      return function.execute(this, parameters);
    }
    catch (EvaluationException ex)
    {
      // Rethrown as is, so its message is not wrapped a second time.
      throw ex;
    }
    catch (RuntimeException ex)
    {
      throw new EvaluationException("Error in function '" + name + "': " + ex.getMessage(), ex);
    }
    finally
    {
      currentEnvironment = previous;
    }
  }
}
