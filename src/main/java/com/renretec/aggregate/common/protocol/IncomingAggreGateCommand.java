/*
 * Splits a received command into parameters at each separator, unescaping each piece, and keeps
 * them in a list filled once during construction. Fixed indexes give the id and the command code;
 * the reply or message code is read only when that code marks a reply or a message.
 */
package com.renretec.aggregate.common.protocol;

import com.renretec.aggregate.common.util.SyntaxErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A received protocol command, split into its parameters.
 */
public class IncomingAggreGateCommand extends AggreGateCommand
{
  /**
   * Filled only by parse during construction; getParameters hands out a read-only view of it.
   */
  private final List<String> parameters = new ArrayList<String>();
  
  public IncomingAggreGateCommand(byte[] data) throws SyntaxErrorException
  {
    super(data);
    // Parsing happens once, here, so a malformed command makes construction fail with
    // SyntaxErrorException.
    parse();
  }
  
  public IncomingAggreGateCommand(String content) throws SyntaxErrorException
  {
    this(content.getBytes(CHARSET));
  }
  
  public IncomingAggreGateCommand(OutgoingAggreGateCommand cmd) throws SyntaxErrorException
  {
    // The outgoing command goes through its bytes, so it is parsed exactly as a received one would
    // be.
    this(cmd.toByteArray());
  }
  
  private void parse() throws SyntaxErrorException
  {
    String content = getContent();
    
    // Any non-empty content yields at least one parameter.
    if (content.length() == 0)
    {
      throw new SyntaxErrorException("Zero length command");
    }
    
    int start = 0;
    
    while (true)
    {
      // Splitting happens before unescaping. With separator S, content aSSb gives a, an empty
      // parameter and b, and a trailing S gives a final empty parameter.
      int end = content.indexOf(PARAMETER_SEPARATOR, start);
      
      if (end == -1)
      {
        parameters.add(unescape(content.substring(start)));
        break;
      }
      
      parameters.add(unescape(content.substring(start, end)));
      start = end + 1;
    }
  }
  
  public int getNumberOfParameters()
  {
    return parameters.size();
  }
  
  /**
   * The parameter at index, or null if the command has fewer parameters.
   */
  public String getParameter(int index)
  {
    return index < parameters.size() ? parameters.get(index) : null;
  }
  
  /**
   * Like getParameter(), but an empty parameter also gives null.
   */
  public String getOptionalParameter(int index)
  {
    String param = getParameter(index);
    return param == null || param.length() == 0 ? null : param;
  }
  
  public List<String> getParameters()
  {
    return Collections.unmodifiableList(parameters);
  }
  
  public String getId()
  {
    return getParameter(INDEX_ID);
  }
  
  public String getCommandCode()
  {
    return getParameter(INDEX_COMMAND_CODE);
  }
  
  public boolean isReply()
  {
    return COMMAND_CODE_REPLY.equals(getCommandCode());
  }
  
  public boolean isMessage()
  {
    return COMMAND_CODE_MESSAGE.equals(getCommandCode());
  }
  
  /**
   * Null unless this is a reply.
   */
  public String getReplyCode()
  {
    return isReply() ? getParameter(INDEX_REPLY_CODE) : null;
  }
  
  /**
   * Null unless this is a message.
   */
  public String getMessageCode()
  {
    return isMessage() ? getParameter(INDEX_MESSAGE_CODE) : null;
  }
  
  /**
   * Everything but replies arrives unasked.
   */
  @Override
  public boolean isAsync()
  {
    return !isReply();
  }
}
