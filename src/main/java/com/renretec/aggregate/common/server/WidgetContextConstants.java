/*
 * Holds a widget context's editTemplate and launch action names, plus the edit-template format,
 * which is the same object EditWidgetTemplateFormat defines.
 */
package com.renretec.aggregate.common.server;

import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Names of the variables, functions, events and actions of widget contexts.
 */
public interface WidgetContextConstants
{
  public static final TableFormat AFT_EDIT_TEMPLATE = EditWidgetTemplateFormat.AFT_EDIT_TEMPLATE;
  public static final String A_EDIT_TEMPLATE = "editTemplate";
  public static final String A_LAUNCH = "launch";
}
