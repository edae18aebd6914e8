/*
 * Contract that compiled script classes implement so the server can run them with an environment
 * and parameters.
 */
package com.renretec.linkserver.script;

import com.renretec.aggregate.common.script.ScriptException;

public interface Script
{
  Object execute(ScriptExecutionEnvironment environment, Object... parameters) throws ScriptException;
}
