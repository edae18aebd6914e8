package com.renretec.linkserver.plugin.context.netflow;

/*
 * The exception if counted UDPs cannot be interpreted.
 */
public class FlowParsingException extends UdpParsingException {

  /**
   * Message is passed to the parent unchanged.
   */
  public FlowParsingException(String string) {
    super(string);
  }

}
