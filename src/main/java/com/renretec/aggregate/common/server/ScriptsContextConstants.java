/*
 * Names the four child info fields of scripts contexts. Name and description equal the child info
 * fields in EditableChildContextConstants.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of scripts contexts.
 */
public interface ScriptsContextConstants
{
  public static final String VF_CHILD_INFO_NAME = "name";
  public static final String VF_CHILD_INFO_DESCRIPTION = "description";
  public static final String VF_CHILD_INFO_TEXT = "text";
  public static final String VF_CHILD_INFO_AUTORUN = "autorun";
}
