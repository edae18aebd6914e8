/*
 * Supplies a display name and a description for a widget.
 */
package com.renretec.linkserver.plugin.context.netflow.interfaces;

public interface WidgetIdentificator
{
    public String getWidgetName();
    
    public String getWidgetDescription();
}
