package com.renretec.web.databinding;

import com.renretec.web.visualization.ValueExpressinUtils;

/**
 * Represents simplified EL (Expression Language) providing access to object
 * properties through dot-separated property chains (e.g.
 * #{listBox.selectedElement}).
 * 
 * <p>
 * To be resolved correctly a ValueExpression should be associated with
 * appropriate NamingContext. After that value of an expression can be obtained
 * using {@link ValueExpression#getValue()} method, if value is not an
 * expression itself.
 * 
 * @see NamingContext
 * 
 */
public class ValueExpression {
  
  public static final String  EL_START = "#{";
  
  public static final String  EL_END   = "}";
  
  public static final String  EL_ACCESS = ".";
  
  public static final String  THIS      = "this";
  
  private Object              value;
  private NamingContext       namingContext;
  
  // Cached reference parts.
  private String[]            parts;
  
  public ValueExpression() {
  }
  
  public ValueExpression(Object value) {
    
    setValue(value);
    
  }
  
  public ValueExpression(String expr) {
    if (!isValueReference(expr)) {
      // Constant values go through the Object constructor; this one only accepts strings of the
      // form #{...}.
      throw new IllegalArgumentException("Expression expected: " + expr);
    }
    
    setValue(expr);
    
  }
  
  /**
   * 
   * @param namingObj
   *        the naming context object to get property values.
   * @param propertyRef
   *        the property reference.
   */
  public ValueExpression(NamingContext namingObj, String propertyRef) {
    if (!isValueReference(propertyRef)) {
      throw new IllegalArgumentException("Not a value reference: " + propertyRef);
    }
    
    setNamingContext(namingObj);
    setValue(propertyRef);
  }
  
  /**
   * Creates new value expression. Value expression belongs to single object. In
   * other words naming context consists of only one object which is returned
   * for any object name supplied.
   * 
   * @param object
   *        the object.
   * @param propertyRef
   *        the property reference e.g. #{this.property} or #{property}.
   */
  public ValueExpression(Object object, String propertyRef) {
    // The SingletonNamingContext constructor throws NullPointerException for a null object.
    this(new SingletonNamingContext(object), propertyRef);
    
  }
  
  /**
   * Assigns value object for expression.
   * 
   * @param value
   *        value object for expression.
   */
  public void setValue(Object value) {
    this.value = value;
    // Clears the cached parts so the next getReferenceParts call splits the new value.
    this.parts = null;
  }
  
  /**
   * Assigns naming context for expression.
   * 
   * @param namingContext
   *        naming context for expression.
   */
  public void setNamingContext(NamingContext namingContext) {
    // Changing the context does not clear the parts cache, because the parts depend only on the
    // value.
    this.namingContext = namingContext;
  }
  
  /**
   * Returns value object for expression.
   * 
   * @return value object for expression.
   */
  public Object getValue() {
    return value;
  }
  
  /**
   * Returns naming context for expression.
   * 
   * @return naming context for expression.
   */
  public NamingContext getNamingContext() {
    return namingContext;
  }
  
  /**
   * Returns <code>true</code> if value of expression is expression itself,
   * otherwise returns <code>false</code> if its value is a constant.
   * 
   * @return <code>true</code> if value of expression is expression itself.
   */
  public boolean isValueReference() {
    // Non-string values, including null, count as constants.
    return value instanceof String ? isValueReference((String) value) : false;
  }
  
  /**
   * Returns <code>true</code> if <code>value</code> is expression itself,
   * otherwise returns <code>false</code> if it is a constant.
   * 
   * @param value
   *        the object check.
   * @return <code>true</code> if <code>value</code> is expression itself.
   */
  public static boolean isValueReference(String value) {
    
    if (!(value instanceof String))
      return false;
    
    // Only the #{ prefix and } suffix are checked here, so "#{}" still counts as a reference.
    // Property syntax is checked later in getReferenceParts. A null argument makes the undecorate
    // step throw NullPointerException.
    String ex = undecorateEL(value);
    
    if (ex != null)
      return true;
    else
      return false;
  }
  
  /**
   * Returns expression which represents parent object of this expression.
   * 
   * @throws IllegalStateException
   *         if expression is static and doesn't have parent.
   * @return expression which represents parent object of this expression or
   *         <code>null</code> if there is no.
   */
  public ValueExpression getParentExpression() {
    if (!isValueReference())
      throw new IllegalStateException("Can't get parent expression from a static value");
    
    // getReferenceParts can throw IllegalArgumentException if a part is not a valid property.
    String[] parts = getReferenceParts();
    
    if (parts == null)
      throw new AssertionError();
    
    if (parts.length < 2)
      return null;
    
    // Rebuilds all parts but the last: #{a.b.c} gives #{a.b}; a single part such as #{a} has no
    // parent.
    StringBuffer sb = new StringBuffer();
    
    sb.append(EL_START);
    
    for (int i = 0; i < parts.length - 1; i++) {
      sb.append(parts[i]);
      
      if (i < parts.length - 2)
        sb.append(EL_ACCESS);
    }
    
    sb.append(EL_END);
    
    // The parent shares this expression's naming context, so it resolves against the same objects.
    ValueExpression parentExpr = new ValueExpression();
    
    parentExpr.setNamingContext(getNamingContext());
    parentExpr.setValue(sb.toString());
    
    return parentExpr;
    
  }
  
  /**
   * Returns name of object referenced by expression.
   * 
   * @throws IllegalStateException
   *         if expression is static.
   * 
   * @return name of object referenced by expression.
   */
  public String getObjectName() {
    if (!isValueReference())
      throw new IllegalStateException("Can't get object name from a static value");
    
    String[] parts = getReferenceParts();
    
    if (parts == null)
      throw new AssertionError();
    
    // For #{this.x} this returns "this"; a SingletonNamingContext returns its object for any name.
    return parts[0];
  }
  
  /**
   * Returns last property in property chain. E.g, for expression #{obj} last
   * property is <code>null</code> and for expression #{obj.prop} last property
   * is <code>prop</code>.
   * 
   * @throws IllegalStateException
   *         if expression is static.
   * 
   * @return name of last property in property chain.
   */
  public String getLastProperty() {
    if (!isValueReference())
      throw new IllegalStateException("Can't get property from a static value");
    
    String[] parts = getReferenceParts();
    
    if (parts == null)
      throw new AssertionError();
    
    if (parts.length < 2)
      return null;
    
    return parts[parts.length - 1];
    
  }
  
  /**
   * Undecorates value reference. Returns the value reference without markings
   * or <code>null</code> if <code>expr</code> is not a value expression.
   * 
   * @param expr
   *        the expression to undecorate.
   * @return the value reference without markings or <code>null</code> if
   *         <code>expr</code> is not a value expression.
   */
  private static String undecorateEL(String expr) {
    if (!expr.startsWith(EL_START))
      return null;
    
    // The prefix is removed before the suffix check, so "#{" followed by "}" still works and the
    // two markers never overlap.
    expr = expr.substring(EL_START.length());
    
    if (!expr.endsWith(EL_END))
      return null;
    
    expr = expr.substring(0, expr.length() - EL_END.length());
    
    return expr;
  }
  
  /**
   * Returns value reference parts as array of strings or <code>null</code> if
   * value of expression is not a value reference.
   * 
   * @return value reference parts as array of strings.
   */
  public String[] getReferenceParts() {
    
    if (this.parts != null)
      return this.parts;
    
    if (!(value instanceof String))
      return null;
    
    String ref = (String) value;
    
    ref = undecorateEL(ref);
    
    if (ref == null)
      return null;
    
    // The split is a regex on a literal dot; trailing empty parts are dropped, so "a.b." gives
    // ["a", "b"]. An empty part in the middle, as in "a..b", is passed to the property check.
    String[] parts = ref.split("\\.");
    
    for (int i = 0; i < parts.length; i++) {
      // Every part is checked before caching, so a bad reference throws on every call and is never
      // cached.
      if (!ValueExpressinUtils.isValidProperty(parts[i]))
        throw new IllegalArgumentException("Illegal value reference syntax: '" + ref + "'" + ", error: '" + parts[i] + "'");
    }
    
    // The returned array is the cached one, so callers that change it change later results too.
    this.parts = parts;
    
    return parts;
  }
  
}
