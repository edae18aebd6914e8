/*
 * Names for event filter contexts: rule, field, highlighting and history variables, the
 * getParameters, activate and additionalReferences functions, and the parameterize action.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of event filter contexts.
 */
public interface EventFilterContextConstants
{
  public static final String V_RULES = "rules";
  public static final String V_SHOWN_FIELDS = "shownFields";
  public static final String V_ADDITIONAL_FIELDS = "additionalFields";
  public static final String V_CUSTOM_HIGHLIGHTING = "customHighlighting";
  public static final String V_HISTORY_SETTINGS = "historySettings";
  public static final String F_GET_PARAMETERS = "getParameters";
  public static final String F_ACTIVATE = "activate";
  public static final String F_ADDITIONAL_REFERENCES = "additionalReferences";
  public static final String A_PARAMETERIZE = "parameterize";
  /**
   * Input fields of activate. FIF_ACTIVATE_PARAMETERS has the same "parameters" string as the
   * dashboard names but belongs to this function.
   */
  public static final String FIF_ACTIVATE_REALTIME = "realtime";
  public static final String FIF_ACTIVATE_LISTENER = "listener";
  public static final String FIF_ACTIVATE_PARAMETERS = "parameters";
}
