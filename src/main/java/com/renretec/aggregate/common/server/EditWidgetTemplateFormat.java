/*
 * Defines the one field of the edit template action's input. The name constant is reused inside
 * the format string, so the field name and the format cannot drift apart.
 */
package com.renretec.aggregate.common.server;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Input of the "edit template" action of a widget: the context the template is edited for, in
 * place of the widget's default context.
 */
public interface EditWidgetTemplateFormat
{
  public static final String AF_EDIT_TEMPLATE_DEFAULT_CONTEXT = "defaultContext";
  
  public static final TableFormat AFT_EDIT_TEMPLATE = new TableFormat(1, 1, "<" + AF_EDIT_TEMPLATE_DEFAULT_CONTEXT + "><S><D=" + Cres.get().getString("defaultContext") + ">");
}
