/*
 * Snapshot of one host, with runtime, hardware and config data captured at construction plus the
 * names of its datacenter and cluster. Performance metrics can be attached afterwards through
 * setMetrics. Most getters drill into the vim25 structures and return null when a needed part is
 * absent, converting XML calendar values to java.util.Date.
 */
package com.renretec.linkserver.plugin.device.vmware.managed;

import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.HostIpConfig;
import com.vmware.vim25.HostNetworkInfo;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfEntityMetric;

import java.util.Date;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

public class HostSystem extends Entity {

    public static final String MOR_TYPE = "HostSystem";

    private final String dataCenterName;
    private final String clusterName;
    private final HostRuntimeInfo runtimeInfo;
    private final HostHardwareInfo hardwareInfo;
    private final HostConfigInfo configInfo;
    /**
     * The only mutable field, which stays null until setMetrics is called.
     */
    private PerfEntityMetric metrics;

    public HostSystem(String id, String name, HostRuntimeInfo runtimeInfo, HostHardwareInfo hardwareInfo,
                      HostConfigInfo configInfo, String dataCenterName, String clusterName, ManagedObjectReference mor) {
        super(id, name, mor);
        this.runtimeInfo = runtimeInfo;
        this.hardwareInfo = hardwareInfo;
        this.configInfo = configInfo;
        this.dataCenterName = dataCenterName;
        this.clusterName = clusterName;
    }

    public PerfEntityMetric getMetrics() {
        return metrics;
    }

    public void setMetrics(PerfEntityMetric metrics) {
        this.metrics = metrics;
    }

    public HostRuntimeInfo getRuntimeInfo() {
        return runtimeInfo;
    }

    public HostSystemPowerState getPowerState() {
        return runtimeInfo.getPowerState();
    }

    public Date getBootTime() {
        XMLGregorianCalendar bootTime = runtimeInfo.getBootTime();
        // Converts through GregorianCalendar to a Date, and a missing boot time yields null.
        return bootTime == null ? null : bootTime.toGregorianCalendar().getTime();
    }

    public String getBIOSVersion() {
        // Returns null if either the hardware info or its BIOS info is absent.
        return hardwareInfo == null ? null :
                hardwareInfo.getBiosInfo() != null ? hardwareInfo.getBiosInfo().getBiosVersion() :
                        null;
    }

    public Date getBIOSReleaseDate() {
        if (hardwareInfo == null) {
            return null;
        }
        // Applies the same two-level null check as getBIOSVersion before the date conversion.
        XMLGregorianCalendar releaseDate = hardwareInfo.getBiosInfo() != null ? hardwareInfo.getBiosInfo().getReleaseDate() : null;
        if (releaseDate == null) {
            return null;
        }
        return releaseDate.toGregorianCalendar().getTime();
    }

    public String getVnicIpAddress() {
        if (configInfo == null) {
            return null;
        }
        // Checks config, network, the virtual NIC list and the IP config in turn, returning null
        // at the first one missing.
        HostNetworkInfo network = this.configInfo.getNetwork();
        if (network == null) {
            return null;
        }
        List<HostVirtualNic> VNICs = network.getVnic();
        if (VNICs == null || VNICs.isEmpty()) {
            return null;
        }
        // Uses only the first virtual NIC, so with two vNICs the second one's address is never
        // returned.
        HostIpConfig ip = VNICs.get(0).getSpec().getIp();
        if (ip == null) {
            return null;
        }
        return ip.getIpAddress();
    }

    public String getProductName() {
        if (configInfo == null) {
            return null;
        }
        return configInfo.getProduct().getName();
    }

    public String getProductVersion() {
        if (configInfo == null) {
            return null;
        }
        return configInfo.getProduct().getVersion();
    }

    public Integer getNumCPUCores() {
        // Boxes the core count into an Integer, which is null only when hardware info is absent.
        return hardwareInfo == null ? null : Integer.valueOf(hardwareInfo.getCpuInfo().getNumCpuCores());
    }

    public Long getCPUFreq() {
        // Returns the Hz value from the CPU info, or null when either the hardware info or the CPU
        // info is missing.
        return hardwareInfo == null ? null :
                hardwareInfo.getCpuInfo() != null ? hardwareInfo.getCpuInfo().getHz() :
                        null;
    }

    public String getDataCenterName() {
        return dataCenterName;
    }

    public String getClusterName() {
        return clusterName;
    }

    public Long getMemorySize() {
        // Returns the memory size from the hardware info, or null without it.
        return hardwareInfo == null ? null : hardwareInfo.getMemorySize();
    }
}
