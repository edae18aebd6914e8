/*
 * Thrown by VersionManager.checkVersion. Because it is a FlowParsingException, any handler for
 * parsing failures also catches it.
 */
package com.renretec.linkserver.plugin.context.netflow.protocol;

import com.renretec.linkserver.plugin.context.netflow.FlowParsingException;

/**
 * A packet whose version field names no version the parser reads.
 */
public class UnsupportedNetflowPacketVersionException extends FlowParsingException
{
  public UnsupportedNetflowPacketVersionException(String message)
  {
    super(message);
  }
}
