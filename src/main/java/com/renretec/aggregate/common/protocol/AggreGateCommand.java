/*
 * Defines the framing characters, parameter positions and codes of the protocol's commands, plus
 * the escaping that lets arbitrary text sit inside one parameter. header and footer supply the
 * single start and end characters. escape maps every framing or escape character to ESCAPE_CHAR
 * followed by that character shifted by ESCAPE_SHIFT, and unescape reverses this.
 */
package com.renretec.aggregate.common.protocol;

import com.renretec.aggregate.common.communication.Command;

/**
 * A command of the client protocol. On the wire it is START_CHAR, the parameters separated by
 * PARAMETER_SEPARATOR, and END_CHAR. Inside a parameter the framing characters and ESCAPE_CHAR
 * itself are written as ESCAPE_CHAR followed by the character plus 0x40, so any text (e.g. an
 * encoded data table) can be a parameter.
 * <p>
 * Parameters: the command id, then COMMAND_CODE_MESSAGE or COMMAND_CODE_REPLY.<br>
 * A message goes on with its code: MESSAGE_CODE_START and the protocol version;
 * MESSAGE_CODE_OPERATION, the operation code, the context path, the entity name and the
 * operation's own parameters; MESSAGE_CODE_EVENT, the context path, the event name, level,
 * encoded data, event id, creation time (ms) and listener code.<br>
 * A reply carries the id of the message it answers, then the reply code and, for REPLY_CODE_OK,
 * the result (if any), else an error message and its details.
 */
public abstract class AggreGateCommand extends Command
{
  public static final byte START_CHAR = 2;
  public static final byte END_CHAR = 13;
  public static final char PARAMETER_SEPARATOR = 23;
  public static final char ESCAPE_CHAR = 27;
  /**
   * Adding 0x40 moves each special character out of the special set: 2 becomes 0x42, 13 becomes
   * 0x4D, 23 becomes 0x57 and 27 becomes 0x5B.
   */
  private static final int ESCAPE_SHIFT = 0x40;
  
  public static final int PROTOCOL_VERSION = 4;
  
  public static final String COMMAND_CODE_MESSAGE = "M";
  public static final String COMMAND_CODE_REPLY = "R";
  
  public static final String MESSAGE_CODE_START = "S";
  public static final String MESSAGE_CODE_OPERATION = "O";
  public static final String MESSAGE_CODE_EVENT = "E";
  
  public static final String COMMAND_OPERATION_GET_VARIABLE = "G";
  public static final String COMMAND_OPERATION_SET_VARIABLE = "S";
  public static final String COMMAND_OPERATION_CALL_FUNCTION = "C";
  public static final String COMMAND_OPERATION_ADD_EVENT_LISTENER = "L";
  public static final String COMMAND_OPERATION_REMOVE_EVENT_LISTENER = "R";
  
  public static final String REPLY_CODE_OK = "A";
  public static final String REPLY_CODE_DENIED = "D";
  public static final String REPLY_CODE_ERROR = "E";
  
  public static final int INDEX_ID = 0;
  public static final int INDEX_COMMAND_CODE = 1;
  public static final int INDEX_MESSAGE_CODE = 2;
  /**
   * Indexes overlap, and which one applies depends on the command and message codes. For example,
   * index 3 holds the result in an OK reply but the error message in any other reply.
   */
  public static final int INDEX_REPLY_CODE = 2;
  public static final int INDEX_REPLY_DATA = 3;
  public static final int INDEX_REPLY_ERROR_MESSAGE = 3;
  public static final int INDEX_REPLY_ERROR_DETAILS = 4;
  public static final int INDEX_PROTOCOL_VERSION = 3;
  public static final int INDEX_OPERATION_CODE = 3;
  public static final int INDEX_OPERATION_CONTEXT = 4;
  public static final int INDEX_OPERATION_NAME = 5;
  public static final int INDEX_OPERATION_DATA = 6;
  /**
   * Index 6 is either data or a listener code, and index 7 is either a filter or flags; the
   * operation code decides which is meant.
   */
  public static final int INDEX_OPERATION_LISTENER = 6;
  public static final int INDEX_OPERATION_FILTER = 7;
  public static final int INDEX_OPERATION_FINGERPRINT = 8;
  public static final int INDEX_OPERATION_FLAGS = 7;
  public static final int INDEX_EVENT_CONTEXT = 3;
  public static final int INDEX_EVENT_NAME = 4;
  public static final int INDEX_EVENT_LEVEL = 5;
  public static final int INDEX_EVENT_DATA = 6;
  public static final int INDEX_EVENT_ID = 7;
  public static final int INDEX_EVENT_CREATION_TIME = 8;
  public static final int INDEX_EVENT_LISTENER = 9;
  
  public AggreGateCommand()
  {
  }
  
  public AggreGateCommand(byte[] data)
  {
    super(data);
  }
  
  @Override
  protected String header()
  {
    return String.valueOf((char) START_CHAR);
  }
  
  @Override
  protected String footer()
  {
    return String.valueOf((char) END_CHAR);
  }
  
  public static String escape(String param)
  {
    // The builder is created only at the first special character, so text with none is returned as
    // the same instance without a copy.
    StringBuilder sb = null;
    
    for (int i = 0; i < param.length(); i++)
    {
      char c = param.charAt(i);
      boolean special = c == START_CHAR || c == END_CHAR || c == PARAMETER_SEPARATOR || c == ESCAPE_CHAR;
      
      if (special && sb == null)
      {
        sb = new StringBuilder(param.length() + 8);
        // Copies the plain prefix seen so far, before the first escape is written.
        sb.append(param, 0, i);
      }
      
      if (special)
      {
        // For example, a parameter holding char 23 becomes the two chars 27 and 87.
        sb.append(ESCAPE_CHAR).append((char) (c + ESCAPE_SHIFT));
      }
      else if (sb != null)
      {
        sb.append(c);
      }
    }
    
    return sb != null ? sb.toString() : param;
  }
  
  public static String unescape(String param)
  {
    // Text without ESCAPE_CHAR is returned unchanged.
    if (param.indexOf(ESCAPE_CHAR) == -1)
    {
      return param;
    }
    
    StringBuilder sb = new StringBuilder(param.length());
    
    for (int i = 0; i < param.length(); i++)
    {
      char c = param.charAt(i);
      
      if (c == ESCAPE_CHAR && i + 1 < param.length())
      {
        // Each ESCAPE_CHAR consumes the next char and subtracts 0x40, so chars 27 and 66 give 2. A
        // trailing ESCAPE_CHAR with nothing after it is kept as it is.
        sb.append((char) (param.charAt(++i) - ESCAPE_SHIFT));
      }
      else
      {
        sb.append(c);
      }
    }
    
    return sb.toString();
  }
}
