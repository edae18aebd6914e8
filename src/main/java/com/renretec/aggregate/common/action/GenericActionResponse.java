/*
 * Carries a caller's answer to one action command in three mutable fields: the answered parameters
 * table, the remember flag and the request id that pairs the answer with its command.
 * ProtocolHandler turns it into a one-record table and back, and ServerAction hands it to the
 * action code that waits for it.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * The answer to a command: a parameters table (null when the caller cancelled or had nothing to
 * answer) and the request id of the command it answers.
 */
public class GenericActionResponse implements ActionResponse
{
  private DataTable parameters;
  private boolean remember;
  private RequestIdentifier requestId;
  
  /**
   * Leaves remember false and the request id null, so this response is not tied to any particular
   * command.
   */
  public GenericActionResponse(DataTable parameters)
  {
    this(parameters, false, null);
  }
  
  /**
   * With remember set, the same answer is given to the equal commands of the other actions of a
   * batch.
   */
  public GenericActionResponse(DataTable parameters, boolean remember, RequestIdentifier requestId)
  {
    this.parameters = parameters;
    this.remember = remember;
    this.requestId = requestId;
  }
  
  public DataTable getParameters()
  {
    return parameters;
  }
  
  public void setParameters(DataTable parameters)
  {
    this.parameters = parameters;
  }
  
  public boolean isRemember()
  {
    return remember;
  }
  
  public void setRemember(boolean remember)
  {
    this.remember = remember;
  }
  
  public RequestIdentifier getRequestId()
  {
    return requestId;
  }
  
  public void setRequestId(RequestIdentifier requestId)
  {
    this.requestId = requestId;
  }
  
  @Override
  public String toString()
  {
    return "Action response to request " + requestId;
  }
}
