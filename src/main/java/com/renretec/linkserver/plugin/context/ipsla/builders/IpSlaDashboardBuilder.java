/*
 * Dashboard resource builder in the IP SLA category: it passes the dashboards context path with
 * "%" as the name, plus the localized "dashboard" label, to the shared parent together with the
 * caller's version, name and description.
 */
package com.renretec.linkserver.plugin.context.ipsla.builders;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextUtils;

public class IpSlaDashboardBuilder extends IpSlaDefaultResourceBuilder
{
    private static final String contextPattern = ContextUtils.dashboardsContextPath("%");
    private static final String typeDescription = Cres.get().getString("dashboard");

    public IpSlaDashboardBuilder(int version, String name, String description)
    {
        super(version, contextPattern, name, typeDescription, description);
    }

}
