/*
 * Mutable record for one non-fatal note produced while a query runs: a required message, a
 * category, an optional context path, and an optional cause that can only be attached through
 * setCause.
 */
package com.renretec.linkserver.query.sql;

public class SQLWarning
{
  public enum Type
  {
    UNKNOWN, MISSING_CONTEXT_MEMBER, GETTER_EXCEPTION, CONTEXT_STATE, MISSING_CONTEXT, MISSING_METADATA
  }
  
  private String contextPath;
  private String message;
  /**
   * Every constructor chains to the three-argument one, which assigns the given type, so this
   * default is overwritten; the one-argument constructor leaves type null.
   */
  private Type type = Type.UNKNOWN;
  private Throwable cause;
  
  public SQLWarning(String message)
  {
    this(message, null, null);
  }
  
  public SQLWarning(String message, Type type)
  {
    this(message, type, null);
  }
  
  public SQLWarning(String message, Type type, String contextPath)
  {
    // Only construction enforces a non-null message; setMessage does not repeat the check.
    if (message == null)
    {
      throw new IllegalArgumentException("Message is null");
    }
    
    this.message = message;
    this.type = type;
    this.contextPath = contextPath;
  }
  
  public void setContextPath(String contextPath)
  {
    this.contextPath = contextPath;
  }
  
  public void setMessage(String message)
  {
    this.message = message;
  }
  
  public void setType(Type type)
  {
    this.type = type;
  }
  
  public void setCause(Throwable cause)
  {
    this.cause = cause;
  }
  
  public String getContextPath()
  {
    return contextPath;
  }
  
  public String getMessage()
  {
    return message;
  }
  
  public Type getType()
  {
    return type;
  }
  
  public Throwable getCause()
  {
    return cause;
  }
}
