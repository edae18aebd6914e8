/*
 * Holds the action names of a widgets context: the actions that make a widget, a map, or a chart
 * or widget for a variable or an event.
 */
package com.renretec.aggregate.common.server;

/**
 * Names of the variables, functions, events and actions of widgets contexts.
 */
public interface WidgetsContextConstants
{
  public static final String A_CREATE = "create";
  public static final String A_CREATE_MAP = "createMap";
  public static final String A_CHART_FOR_VARIABLE = "chartForVariable";
  public static final String A_CHART_FOR_EVENT = "chartForEvent";
  public static final String A_WIDGET_FOR_VARIABLE = "widgetForVariable";
}
