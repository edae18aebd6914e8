/*
 * Fixes the shared Netflow resource-builder settings for dashboards: version 1, the dashboards
 * context-path pattern and the localized "dashboard" type description. Callers supply only the
 * name, the description and the group the dashboard is moved into. The protected 600-pixel-wide
 * dimensions are available to subclasses for sizing dashboard layouts.
 */
package com.renretec.linkserver.plugin.context.netflow.builders;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.linkserver.group.Group;

import java.awt.Dimension;

/**
 * Builder for a dashboard for one of the widgets in "Netflow" context
 *
 */
public class NetFlowDashboardBuilder extends NetFlowDefaultResourceBuilder{
    
    
    private static final String contextPattern = ContextUtils.dashboardsContextPath("%");
    private static final String typeDescription = Cres.get().getString("dashboard");
    
    protected static final Dimension detailsDimension = new Dimension(600, 350);
    protected static final Dimension details2Dimension = new Dimension(600, 320);
    protected static final Dimension top10Dimension = new Dimension(600, 700);
    protected static final Dimension top5Dimension = new Dimension(600, 650);
    protected static final Dimension subTop5Dimension = new Dimension(600, 550);
    
    
    public NetFlowDashboardBuilder(String name, String description, Group group) {
        super(1, contextPattern, name, typeDescription, description, group);
    }
    
    
}
