/*
 * Holds one warning produced while running a query. It carries a required message, a Type
 * category, an optional context path and an optional cause. Both shorter constructors pass to the
 * three-argument one, which throws if the message is null. The setters change any field
 * afterwards.
 */
package com.renretec.linkserver.plugin.context.queries.sql;

public class SQLWarning
{

  public static enum Type
  {
    UNKNOWN,
    MISSING_CONTEXT_MEMBER,
    GETTER_EXCEPTION,
    CONTEXT_STATE,
    MISSING_CONTEXT,
    MISSING_METADATA,
    DEBUG;
  }

  private String  contextPath;
  private String  message;
  /**
   * The UNKNOWN default holds only until a constructor runs. Every constructor assigns the type it
   * is given, even null.
   */
  private Type    type = Type.UNKNOWN;
  private Throwable cause;

  public SQLWarning(String message)
  {
    // The type passed here is null, so getType returns null for warnings built with this
    // constructor.
    this(message, null, null);
  }

  public SQLWarning(String message, Type type)
  {
    this(message, type, null);
  }

  public SQLWarning(String message, Type type, String contextPath)
  {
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
