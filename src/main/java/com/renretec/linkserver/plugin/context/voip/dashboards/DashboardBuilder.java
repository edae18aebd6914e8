/*
 * Shared base for the VoIP dashboard builders: the pattern is the dashboards context path built
 * with '%' as its argument and the description is the localized 'dashboard' string, while
 * subclasses supply the name, details and build.
 */
package com.renretec.linkserver.plugin.context.voip.dashboards;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.linkserver.plugin.context.voip.builders.VoipDefaultResourceBuilder;

public class DashboardBuilder extends VoipDefaultResourceBuilder {

    private static final String DASHBOARDS_PATTERN = ContextUtils.dashboardsContextPath("%");
    private static final String DASHBOARD = Cres.get().getString("dashboard");

    public DashboardBuilder(String name, String details) {
        super(DASHBOARDS_PATTERN, name, DASHBOARD, details);
    }
}
