/*
 * Exposes the commands an action may send, so callers can prepare their answers before the action
 * runs.
 */
package com.renretec.aggregate.common.action;

import java.util.List;

/**
 * An action definition that lists the commands its action may send, so their answers can be
 * prepared before it runs.
 */
public interface ActionCommandList
{
  List<ActionCommand> getCommands();
}
