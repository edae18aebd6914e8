/*
 * Gives every mail service definition its settings group. Subclasses pass their name and
 * description to the base definition, and their settings variable lands in a shared mail services
 * group.
 */
package com.renretec.linkserver.plugin.device.ip.email.pop3;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.device.service.AbstractServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.Lres;

public abstract class MailServiceDefinition extends AbstractServiceDefinition
{
    
    public MailServiceDefinition(String nameString, String descriptionString)
    {
        super(nameString, descriptionString);
    }
    
    @Override
    protected String getSettingsVariableGroup()
    {
        // The group path joins the fixed key "access" with two localized labels, so settings of
        // all mail services appear together.
        return ContextUtils.createGroup("access", Lsres.get().getString("servicesGroup"), Lres.get().getString(
                "mailServicesGroup"));
    }
    
}
