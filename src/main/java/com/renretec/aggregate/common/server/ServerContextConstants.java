/*
 * Names shared by all server contexts: visible children, visible info, group membership, alerts,
 * permissions and status variables; the initAction, stepAction, raw statistics and reorder
 * functions; change events; and the perms and replicate actions.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of server contexts.
 */
public interface ServerContextConstants
{
  public static final String V_VISIBLE_CHILDREN = "visibleChildren";
  public static final String V_VISIBLE_INFO = "visibleInfo";
  public static final String V_GROUP_MEMBERSHIP = "groupMembership";
  public static final String V_ACTIVE_ALERTS = "activeAlerts";
  public static final String V_PERMS = "perms";
  public static final String V_CONTEXT_STATISTICS = "contextStatistics";
  public static final String V_CONTEXT_STATUS = "contextStatus";
  public static final String F_INIT_ACTION = "initAction";
  /**
   * The input fields of stepAction are actionId and actionResponse, named by the FIF_STEP_ACTION_
   * constants below.
   */
  public static final String F_STEP_ACTION = "stepAction";
  public static final String F_RAW_STATISTICS_SPECIFIC = "rawStatisticsSpecific";
  public static final String F_REORDER = "reorder";
  public static final String E_VISIBLE_INFO_CHANGED = "visibleInfoChanged";
  public static final String E_VISIBLE_CHILD_ADDED = "visibleChildAdded";
  public static final String E_VISIBLE_CHILD_REMOVED = "visibleChildRemoved";
  public static final String E_CONTEXT_STATUS_CHANGED = "contextStatusChanged";
  /**
   * A_PERMS and V_PERMS share "perms"; the prefix tells the action from the variable.
   */
  public static final String A_PERMS = "perms";
  public static final String A_REPLICATE = "replicate";
  public static final String VF_PERMS_TYPE = "type";
  public static final String VF_PERMS_USER = "user";
  public static final String FIF_STEP_ACTION_ACTION_RESPONSE = "actionResponse";
  public static final String FIF_STEP_ACTION_ACTION_ID = "actionId";
  /**
   * The two input fields of reorder are index and child.
   */
  public static final String FIF_REORDER_INDEX = "index";
  public static final String FIF_REORDER_CHILD = "child";
}
