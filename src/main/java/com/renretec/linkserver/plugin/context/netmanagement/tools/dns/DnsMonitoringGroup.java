/*
 * Groups the DNS monitoring tools under one localized title. TOOL_TYPES holds one
 * DNSResultAlertSpecification, and every instance passes that same static list to
 * AbstractToolGroup.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.dns;

import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;

import java.util.LinkedList;
import java.util.List;

public class DnsMonitoringGroup extends AbstractToolGroup
{
    public DnsMonitoringGroup()
    {
        super(Lres.get().getString("dnsMonitoringGroup"), null, TOOL_TYPES);
    }

    /**
     * The double-brace initializer creates an anonymous LinkedList subclass; the list is public,
     * static and mutable, so any change to it reaches every group.
     */
    public static List<NetworkManagementToolSpecification> TOOL_TYPES = new LinkedList<NetworkManagementToolSpecification>()
    {
        {
            add(new DNSResultAlertSpecification());
        }
    };
    
    
}
