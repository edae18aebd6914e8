/*
 * Widget counterpart of the dashboard builder: it uses the widgets context path with "%" and the
 * localized "widget" label, and always fixes the version at 1, so callers give only name and
 * description.
 */
package com.renretec.linkserver.plugin.context.ipsla.builders;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextUtils;

public class IpSlaWidgetBuilder extends IpSlaDefaultResourceBuilder
{
    private static final String contextPattern = ContextUtils.widgetsContextPath("%");
    private static final String typeDescription = Cres.get().getString("widget");

    public IpSlaWidgetBuilder(String name, String description)
    {
        super(1, contextPattern, name, typeDescription, description);
    }

}
