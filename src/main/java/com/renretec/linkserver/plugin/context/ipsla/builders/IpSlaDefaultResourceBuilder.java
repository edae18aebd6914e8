/*
 * Fixes the category and subcategory of the IP SLA resource builders to IpSlaHelper constants and
 * passes true as the parent's last argument. Subclasses therefore supply only version, context
 * pattern, name, type description and description.
 */
package com.renretec.linkserver.plugin.context.ipsla.builders;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaHelper;

public class IpSlaDefaultResourceBuilder extends DefaultResourceBuilder {
    private static final String category = IpSlaHelper.IP_SLA_CATEGORY;
    private static final String subcatecory = IpSlaHelper.IP_SLA_DESCRIPTION;

    public IpSlaDefaultResourceBuilder(int version, String contextPattern, String name, String typeDescription, String description) {
        super(version, contextPattern, name, typeDescription, category, subcatecory, description, true);
    }

    /**
     * Empty body; neither the dashboard builder nor the widget builder overrides it, so calling
     * build on them does nothing.
     */
    public void build(String username) throws ContextException {
    }

}
