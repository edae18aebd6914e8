/*
 * Checked exception that carries, besides message and cause, two optional strings set by
 * constructor or setter: longer details and a code.
 */
package com.renretec.aggregate.common;

/**
 * Base of the project's checked exceptions. Besides the message it may carry details: a longer,
 * technical text that error dialogs show on demand.
 */
public class AggreGateException extends Exception
{
  /**
   * Set only through setCode; no constructor takes it.
   */
  private String code;
  private String details;
  
  public AggreGateException()
  {
    super();
  }
  
  public AggreGateException(String message)
  {
    super(message);
  }
  
  public AggreGateException(Throwable cause)
  {
    // A wrapped cause lends its own message, so getMessage shows the underlying error text. A null
    // cause gives a null message.
    super(cause != null ? cause.getMessage() : null, cause);
  }
  
  public AggreGateException(String message, Throwable cause)
  {
    super(message, cause);
  }
  
  public AggreGateException(String message, String details)
  {
    super(message);
    this.details = details;
  }
  
  public AggreGateException(String message, Throwable cause, String details)
  {
    super(message, cause);
    this.details = details;
  }
  
  public String getDetails()
  {
    return details;
  }
  
  public void setDetails(String details)
  {
    this.details = details;
  }
  
  public String getCode()
  {
    return code;
  }
  
  public void setCode(String code)
  {
    this.code = code;
  }
}
