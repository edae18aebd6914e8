/*
 * Names for a single editable child: resource info, statistics and child info variables, and the
 * copy, statistics and status actions.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of editable child contexts.
 */
public interface EditableChildContextConstants
{
  public static final String V_RESOURCE_INFO = "resourceInfo";
  public static final String V_STATISTICS_PROPERTIES = "statisticsProperties";
  public static final String V_STATISTICS = "statistics";
  public static final String V_GRANULATOR = "granulator";
  public static final String V_CHILD_INFO = "childInfo";
  /**
   * A_MAKE_COPY has the same string as F_MAKE_COPY in EditableChildrenContextConstants; the A_ and
   * F_ prefixes keep the action and the function apart.
   */
  public static final String A_MAKE_COPY = "makeCopy";
  public static final String A_VIEW_STATISTICS = "viewStatistics";
  public static final String A_STATUS = "status";
  public static final String VF_CHILD_INFO_NAME = "name";
  public static final String VF_CHILD_INFO_DESCRIPTION = "description";
}
