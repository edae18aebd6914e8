/*
 * Snapshot of one virtual machine built from its summary, config and guest heartbeat status, with
 * performance metrics attached later through setMetrics. Runtime getters read from the summary's
 * runtime section. Guest getters return null when the summary has no guest section.
 */
package com.renretec.linkserver.plugin.device.vmware.managed;

import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineGuestSummary;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineSummary;

import java.util.Date;

import javax.xml.datatype.XMLGregorianCalendar;

public class VirtualMachine extends Entity {

    private VirtualMachineSummary summary;
    private PerfEntityMetric metrics;
    private VirtualMachineConfigInfo configInfo;
    private ManagedEntityStatus guestHeartbeatStatus;

    public VirtualMachine(String id, String name, VirtualMachineSummary summary, VirtualMachineConfigInfo configInfo, ManagedEntityStatus guestHeartbeatStatus, ManagedObjectReference mor) {
        super(id, name, mor);
        this.summary = summary;
        this.configInfo = configInfo;
        this.guestHeartbeatStatus = guestHeartbeatStatus;
    }

    public VirtualMachineSummary getSummary() {
        return summary;
    }

    public VirtualMachinePowerState getPowerState() {
        return summary.getRuntime().getPowerState();
    }

    public String getHypervisorId() {
        // Returns the value part of the runtime host reference, which identifies the host the VM
        // runs on.
        return summary.getRuntime().getHost().getValue();
    }

    public Date getBootTime() {
        XMLGregorianCalendar bootTime = summary.getRuntime().getBootTime();
        return bootTime == null ? null : bootTime.toGregorianCalendar().getTime();
    }

    public Date getSuspendTime() {
        XMLGregorianCalendar suspendTime = summary.getRuntime().getSuspendTime();
        // Null when no suspend time is recorded.
        return suspendTime == null ? null : suspendTime.toGregorianCalendar().getTime();
    }

    public Boolean getCleanPowerOff() {
        return summary.getRuntime().isCleanPowerOff();
    }

    public String getGuestHeartbeatStatus() {
        // Returns the enum's wire string, for example "green" for ManagedEntityStatus.GREEN.
        return guestHeartbeatStatus.value();
    }

    public String getGuestOSFullName() {
        // Null when no config info was captured.
        if (configInfo == null) {
            return null;
        }
        // Falls back from the full guest name to the alternate name and finally to the guest id.
        // For example, with no full name but an alternate name set, the alternate name is
        // returned.
        String guestFullName = configInfo.getGuestFullName();
        if (guestFullName != null) {
            return guestFullName;
        }
        String alternateName = configInfo.getAlternateGuestName();
        if (alternateName != null) {
            return alternateName;
        }
        return configInfo.getGuestId();
    }

    public String getHostName() {
        VirtualMachineGuestSummary guest = summary.getGuest();
        return guest == null ? null : guest.getHostName();
    }

    public String getIpAddress() {
        VirtualMachineGuestSummary guest = summary.getGuest();
        return guest == null ? null : guest.getIpAddress();
    }

    public String getToolsVersionStatus() {
        VirtualMachineGuestSummary guest = summary.getGuest();
        return guest == null ? null : guest.getToolsVersionStatus2();
    }

    public PerfEntityMetric getMetrics() {
        return metrics;
    }

    public void setMetrics(PerfEntityMetric metrics) {
        // Replaces any earlier metrics, and passing null clears them.
        this.metrics = metrics;
    }
}
