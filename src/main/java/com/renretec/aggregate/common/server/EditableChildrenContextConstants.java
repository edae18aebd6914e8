/*
 * Names for contexts holding editable children: the child list variable, the create, delete and
 * copy functions with their input fields, and the create-from-template, import, export and filter
 * actions.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of editable children contexts.
 */
public interface EditableChildrenContextConstants
{
  public static final String V_CHILD_LIST = "childList";
  public static final String F_CREATE = "create";
  public static final String F_DELETE = "delete";
  public static final String F_MAKE_COPY = "makeCopy";
  public static final String A_CREATE_FROM_TEMPLATE = "createFromTemplate";
  public static final String A_IMPORT = "import";
  public static final String A_EXPORT = "export";
  public static final String A_FILTER = "filter";
  /**
   * makeCopy takes context, name and description, while delete takes only name. Both name inputs
   * are the string "name", as is the child list's name field.
   */
  public static final String FIF_MAKE_COPY_CONTEXT = "context";
  public static final String FIF_MAKE_COPY_NAME = "name";
  public static final String FIF_MAKE_COPY_DESCRIPTION = "description";
  public static final String FIF_DELETE_NAME = "name";
  public static final String VF_CHILD_LIST_NAME = "name";
  public static final String VF_CHILD_LIST_READONLY = "readonly";
  public static final String VF_CHILD_LIST_TYPE = "type";
}
