/*
 * Raised when a plugin's synchronized variable count reaches its licensed limit; the message gives
 * the plugin id and both counts.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.ContextException;

public class UnlicensedVariableSync extends ContextException {

  public UnlicensedVariableSync(String pluginId, int variablesCount, int allowedVariablesCount) {
    super("Exceeded number of variables in " + pluginId + ": actual - " + variablesCount + ", allowed - " + allowedVariablesCount);
  }

}
