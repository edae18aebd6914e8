/*
 * Builds a command by writing each parameter, escaped and encoded, through the inherited write
 * methods, with a separator before every parameter but the first. A count and the parameter at the
 * id index are kept alongside. reset clears both with the written bytes, and every construct
 * method resets first, so one instance can be reused.
 */
package com.renretec.aggregate.common.protocol;

import java.util.Date;

/**
 * A protocol command being built, parameter by parameter. A null parameter is sent as an empty
 * one.
 */
public class OutgoingAggreGateCommand extends AggreGateCommand
{
  /**
   * Set only when the parameter at INDEX_ID is added; null before that and after reset.
   */
  private String id;
  private int paramCount;
  
  public OutgoingAggreGateCommand()
  {
  }
  
  public OutgoingAggreGateCommand addParam(String param)
  {
    if (paramCount > 0)
    {
      write(PARAMETER_SEPARATOR);
    }
    
    if (paramCount == INDEX_ID)
    {
      id = param;
    }
    
    // A null parameter becomes an empty one, which getOptionalParameter on the receiving side
    // turns back into null.
    byte[] bytes = escape(param != null ? param : "").getBytes(CHARSET);
    write(bytes, 0, bytes.length);
    paramCount++;
    
    return this;
  }
  
  public OutgoingAggreGateCommand addParam(Object param)
  {
    return addParam(param != null ? param.toString() : null);
  }
  
  /**
   * Drops all parameters, so the command can be built again.
   */
  @Override
  public synchronized void reset()
  {
    super.reset();
    id = null;
    // Both must clear with the bytes, or the next addParam would write a leading separator.
    paramCount = 0;
  }
  
  public void constructReply(String id, String code)
  {
    reset();
    addParam(id);
    addParam(COMMAND_CODE_REPLY);
    addParam(code);
  }
  
  public void constructReply(String id, String code, String data)
  {
    constructReply(id, code);
    addParam(data);
  }
  
  public void constructReply(String id, String code, String message, String details)
  {
    constructReply(id, code);
    addParam(message);
    addParam(details);
  }
  
  public void constructEvent(String context, String name, int level, String encodedData, Long eventId, Date creationtime, Integer listener)
  {
    reset();
    // Empty id: the receiving side treats anything but a reply as unasked.
    addParam("");
    addParam(COMMAND_CODE_MESSAGE);
    addParam(MESSAGE_CODE_EVENT);
    addParam(context);
    addParam(name);
    addParam(String.valueOf(level));
    addParam(encodedData);
    addParam(eventId);
    // Creation time is sent as epoch milliseconds; a null time, event id or listener is sent as an
    // empty parameter.
    addParam(creationtime != null ? String.valueOf(creationtime.getTime()) : null);
    addParam(listener);
  }
  
  public String getId()
  {
    return id;
  }
  
  public int getNumberOfParameters()
  {
    return paramCount;
  }
}
