/*
 * Starts the monitoring profile setup for the device this action is defined on. It builds a fixed
 * list of seventeen monitoring tool groups and passes it to MonitoringProfileBuilder together with
 * the device, the action's processor and the caller. The builder keeps only the groups the device
 * supports, shows their parameters for editing, creates the tools from the edited rows and opens
 * the system tree on the results. The action returns no result of its own.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.tools.apache.ApacheMonitoringGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.availability.AvailabilityMonitoringGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.cpu.CpuMonitoringGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.dns.DnsMonitoringGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ftp.FtpMonitoringGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.generic.GenericServicesMonitoringGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.http.HttpMonitoringGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ldap.LdapMonitoringGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.mail.EmailMonitoringGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.network.NetworkInterfacesMonitoringGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.performance.PerformanceMonitoringGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.printers.PrinterMonitoringGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.processes.ProcessesMonitoringGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ssh.SshMonitoringGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.storage.StorageVolumesMonitoringGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.traceroute.TracerouteMonitoringGroup;
import com.renretec.linkserver.plugin.context.netmanagement.tools.vmware.VmWareMonitoringGroup;

import java.util.LinkedList;

/**
 * A server action whose whole job is to assemble the group list and hand it to the builder.
 */
public class SetupMonitoringProfileAction extends ServerAction
{
    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException
    {
        // The defining context is cast without a check, so the action only works on contexts that
        // are DefaultDeviceContext; on any other context the cast throws ClassCastException.
        final DefaultDeviceContext deviceContext = (DefaultDeviceContext) getDefiningContext();
        // Both locals are final because the anonymous list below captures them when it builds
        // ProcessesMonitoringGroup.
        final CallerController<ServerCallerData> callerController = getCallerController();
        
        // List order fixes the row order of the profile editor, because the builder keeps groups
        // in insertion order. Groups the device does not support are dropped by the builder.
        MonitoringProfileBuilder builder = new MonitoringProfileBuilder(deviceContext, getProcessor(), callerController, new LinkedList<AbstractToolGroup>()
        {
            {
                // The groups are added in an instance initializer of an anonymous LinkedList
                // subclass, so the list is full before the builder's constructor iterates it.
                // Availability is added first and therefore becomes the first row.
                add(new AvailabilityMonitoringGroup());
                // This group, unlike the others, is given the device and caller when it is
                // constructed.
                add(new ProcessesMonitoringGroup(deviceContext, callerController));
                add(new CpuMonitoringGroup());
                add(new NetworkInterfacesMonitoringGroup());
                add(new StorageVolumesMonitoringGroup());
                add(new PrinterMonitoringGroup());
                add(new VmWareMonitoringGroup());
                add(new ApacheMonitoringGroup());
                add(new PerformanceMonitoringGroup());
                add(new EmailMonitoringGroup());
                add(new HttpMonitoringGroup());
                add(new FtpMonitoringGroup());
                add(new DnsMonitoringGroup());
                add(new LdapMonitoringGroup());
                add(new SshMonitoringGroup());
                add(new TracerouteMonitoringGroup());
                // The generic services group is added last, so if it is supported it is the bottom
                // row of the editor.
                add(new GenericServicesMonitoringGroup());
            }
        });
        // Runs the edit, the creation and the tree display in that order; if the edit returns null
        // the builder stops early, and the action returns null either way.
        builder.execute();
        // The results are shown by the builder through the processor, so no action result is
        // returned.
        return null;
    }
}
