/*
 * A command is matched to its answer through its request identifier; non-interactive commands can
 * be answered before the run.
 */
package com.renretec.aggregate.common.action;

/**
 * A request that a running action sends to its caller (show something, ask for data, ...).
 */
public interface ActionCommand
{
  RequestIdentifier getRequestId();
  
  /**
   * False for a command whose answer can only be supplied before the action starts (it is never
   * asked while the action runs).
   */
  boolean isInteractive();
}
