/*
 * Hooks that wrap every command execution; deinit runs even when execution fails.
 */
package com.renretec.aggregate.common.action.execution;

/**
 * Prepares each command executor before it carries out a command, and releases it after.
 */
public interface ExecutorInitializer
{
  void init(CommandExecutor commandExecutor);
  
  void deinit(CommandExecutor commandExecutor);
}
