/*
 * Builds the outgoing messages of the client protocol as ordered parameter lists. message lays
 * down the common head of every message: a new id, COMMAND_CODE_MESSAGE and the message code.
 * operation extends that head with the operation code, the context and the entity name, and the
 * public builders append their own trailing data. The order of addParam calls is the wire layout:
 * DefaultClientController reads these fields back by fixed INDEX_ constants, so reordering calls
 * here breaks the peer. The static id counter is shared by every thread, so ids stay unique within
 * the process.
 */
package com.renretec.aggregate.common.protocol;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Builds the messages of the client protocol. Each gets a new id, which its reply carries back.
 */
public class AggreGateCommandUtils
{
  /**
   * incrementAndGet makes the first id "1" and gives concurrent callers distinct values without
   * locking.
   */
  private static final AtomicLong ID_COUNTER = new AtomicLong();
  
  public static String generateId()
  {
    return String.valueOf(ID_COUNTER.incrementAndGet());
  }
  
  private static OutgoingAggreGateCommand message(String code)
  {
    OutgoingAggreGateCommand cmd = new OutgoingAggreGateCommand();
    // The id goes first, so the reply that echoes it can be matched to this message.
    cmd.addParam(generateId());
    cmd.addParam(AggreGateCommand.COMMAND_CODE_MESSAGE);
    cmd.addParam(code);
    return cmd;
  }
  
  private static OutgoingAggreGateCommand operation(String code, String context, String name)
  {
    // For example, getVariableOperation(c, n) yields the parameters id, COMMAND_CODE_MESSAGE,
    // MESSAGE_CODE_OPERATION, COMMAND_OPERATION_GET_VARIABLE, c, n.
    OutgoingAggreGateCommand cmd = message(AggreGateCommand.MESSAGE_CODE_OPERATION);
    cmd.addParam(code);
    cmd.addParam(context);
    cmd.addParam(name);
    return cmd;
  }
  
  /**
   * Opens a session and states the protocol version; the reply carries the peer's version. It
   * also serves as a ping.
   */
  public static OutgoingAggreGateCommand startMessage()
  {
    OutgoingAggreGateCommand cmd = message(AggreGateCommand.MESSAGE_CODE_START);
    // The version is sent as its decimal text, and the server compares it as text.
    cmd.addParam(String.valueOf(AggreGateCommand.PROTOCOL_VERSION));
    return cmd;
  }
  
  public static OutgoingAggreGateCommand getVariableOperation(String context, String name)
  {
    return operation(AggreGateCommand.COMMAND_OPERATION_GET_VARIABLE, context, name);
  }
  
  public static OutgoingAggreGateCommand setVariableOperation(String context, String name, String encodedValue)
  {
    OutgoingAggreGateCommand cmd = operation(AggreGateCommand.COMMAND_OPERATION_SET_VARIABLE, context, name);
    cmd.addParam(encodedValue);
    return cmd;
  }
  
  public static OutgoingAggreGateCommand callFunctionOperation(String context, String name, String encodedParameters)
  {
    OutgoingAggreGateCommand cmd = operation(AggreGateCommand.COMMAND_OPERATION_CALL_FUNCTION, context, name);
    cmd.addParam(encodedParameters);
    return cmd;
  }
  
  /**
   * context and name may be masks; listener, filter and fingerprint may be null.
   */
  public static OutgoingAggreGateCommand addEventListenerOperation(String context, String name, Integer listener, String filter, String fingerprint)
  {
    return listenerOperation(AggreGateCommand.COMMAND_OPERATION_ADD_EVENT_LISTENER, context, name, listener, filter, fingerprint);
  }
  
  public static OutgoingAggreGateCommand removeEventListenerOperation(String context, String name, Integer listener, String filter, String fingerprint)
  {
    return listenerOperation(AggreGateCommand.COMMAND_OPERATION_REMOVE_EVENT_LISTENER, context, name, listener, filter, fingerprint);
  }
  
  private static OutgoingAggreGateCommand listenerOperation(String code, String context, String name, Integer listener, String filter, String fingerprint)
  {
    OutgoingAggreGateCommand cmd = operation(code, context, name);
    // Listener, filter and fingerprint always take their three positions even when null, so that
    // each field keeps its index.
    cmd.addParam(listener);
    cmd.addParam(filter);
    cmd.addParam(fingerprint);
    return cmd;
  }
}
