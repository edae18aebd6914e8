/*
 * Server context named "netmanagement". When it is set up, it takes its description from this
 * package's bundle. Each feature helper then installs its functions into it: SNMP traps, syslog,
 * wake-on-LAN, process listing, the network-management functions, service status and the tool
 * registry.
 */
package com.renretec.linkserver.plugin.context.netmanagement;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.plugin.context.netmanagement.processes.ProcessLister;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractNetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.WakeOnLan;
import com.renretec.linkserver.plugin.context.syslog.SyslogMessageSender;
import com.renretec.linkserver.plugin.device.ip.ccm.functions.netmanagement.NetManagementFunctions;
import com.renretec.linkserver.plugin.device.snmp.SnmpTrapSender;

/**
 * The Server Context containing Network Management-related functions
 */
public class NetManagementContext extends BaseServerContext {

    public NetManagementContext() {
        super("netmanagement");
    }

    @Override
    public void setupMyself() throws ContextException {
        // The base setup runs first, so the context is prepared before the description and
        // functions are added to it.
        super.setupMyself();

        setDescription(Lres.get().getString("conNetManagement"));

        SnmpTrapSender.install(this);
        SyslogMessageSender.install(this);
        WakeOnLan.install(this);
        ProcessLister.installFunctions(this);
        NetManagementFunctions.install(this);
        NetworkManagementContextPlugin.addServicesStatus(this);
        AbstractNetworkManagementToolSpecification.REGISTRY.install(this);

    }

}
