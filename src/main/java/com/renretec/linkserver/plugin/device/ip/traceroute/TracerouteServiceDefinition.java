/*
 * Describes the traceroute device service: its identifiers, the settings table format with
 * defaults and enable bindings, the settings variable definition and default synchronization
 * timing. createService produces a TracerouteService for each device context, and that service
 * reads its settings using the field names declared here. Discovery is not offered: the
 * discoverable definition and the discovery name, description and format all return null, and
 * asking for a discovery settings table throws NotImplementedException.
 */
package com.renretec.linkserver.plugin.device.ip.traceroute;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.AbstractServiceDefinition;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;

public class TracerouteServiceDefinition extends AbstractServiceDefinition {

	
    /**
     * Uses the same string as V_TRACEROUTE, so the service id and the result variable name
     * coincide.
     */
    public static final String SERVICE_ID = "traceroute";
    public static final String SERVICE_DESCRIPTION = Lres.get().getString("traceroute");
    /**
     * getSettingsVariableName returns the same literal, so the two must be kept equal.
     */
    public static final String V_TRACEROUTE_SETTINGS = "tracerouteSettings";
    public static final String V_TRACEROUTE = "traceroute";
    /**
     * One-record settings format, populated by the static block below.
     */
    public static TableFormat VFT_TRACEROUTE_SETTINGS = new TableFormat(1, 1);
    public static final String VF_TRACEROUTE_SETTINGS_MAX_HOPS = "maxHops";
    public static final String VF_TRACEROUTE_SETTINGS_RESOLVE_HOSTS = "resolveHosts";
    public static final String VF_TRACEROUTE_SETTINGS_PACKETS_PER_HOP = "packetsPerHop";

    
    /**
     * Defaults: enabled false (placed first at index 0), protocol true (ICMP), 3 packets per hop,
     * 32 max hops, a 1000 ms timeout with a minimum bound, and host resolution on. The "timeout"
     * and "protocol" names are repeated as literals where the settings are read.
     */
    static
    {
        VFT_TRACEROUTE_SETTINGS.addField(CommonFieldFormat.enabled("enabled", Cres.get().getString("enabled"), false), 0);
        FieldFormat tracertProtocolF = FieldFormat.create("<protocol><B><D=" + Lres.get().getString("protocol") + "><A=" + true + ">");
        tracertProtocolF.setSelectionValues(getTracertProtocols());
        VFT_TRACEROUTE_SETTINGS.addField(tracertProtocolF);
        VFT_TRACEROUTE_SETTINGS.addField(FieldFormat.create("<" + VF_TRACEROUTE_SETTINGS_PACKETS_PER_HOP + "><I><D=" + Lres.get().getString("packetsPerHop") + "><A=3>"));
        FieldFormat maxHopsF = FieldFormat.create("<" + VF_TRACEROUTE_SETTINGS_MAX_HOPS + "><I><D=" + Lres.get().getString("maxHops") + "><A=32>");
        VFT_TRACEROUTE_SETTINGS.addField(maxHopsF);
        FieldFormat traceertTimeoutF = CommonFieldFormat.timeout("timeout", Cres.get().getString("timeout"), 1000, CommonFieldFormat.MIN_TIMEOUT_MILLIS);
        VFT_TRACEROUTE_SETTINGS.addField(traceertTimeoutF);
        FieldFormat resolvHostsF = FieldFormat.create("<" + VF_TRACEROUTE_SETTINGS_RESOLVE_HOSTS + "><B><D=" + Lres.get().getString("resolveHostNames") + "><A=1>");
        VFT_TRACEROUTE_SETTINGS.addField(resolvHostsF);
        
        
        // Binds each setting's enabled property to the enabled field, so the other settings follow
        // the service's on/off switch.
        VFT_TRACEROUTE_SETTINGS.addBinding("packetsPerHop#enabled", "{enabled}");
        VFT_TRACEROUTE_SETTINGS.addBinding("protocol#enabled", "{enabled}");
        VFT_TRACEROUTE_SETTINGS.addBinding("maxHops#enabled", "{enabled}");
        VFT_TRACEROUTE_SETTINGS.addBinding("timeout#enabled", "{enabled}");
        VFT_TRACEROUTE_SETTINGS.addBinding("resolveHosts#enabled", "{enabled}");
    }
    
    
    
    /**
     * Registers the service under SERVICE_ID with its localized description.
     */
    public TracerouteServiceDefinition()
    {
        super(SERVICE_ID, SERVICE_DESCRIPTION);
    }
    
    
	public String getResultVariableName() {
		return V_TRACEROUTE;
	}
    
    /**
     * Each device context gets its own service instance, and each instance holds its own
     * traceroute identifier.
     */
    @Override
    public Service createService(DeviceContext deviceContext)
    {
        return new TracerouteService(deviceContext, this);
    }

    /**
     * Only the result variable receives default synchronization options from this method.
     */
    @Override
    public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
    {
        // Defaults: 7 days and 30 minutes
        return Collections.singletonMap(V_TRACEROUTE, 
            new SettingSynchronizationOptions(Long.valueOf(604800000L), Long.valueOf(1800000L), 0));
    }
    
    /**
     * Editing the settings requires manager write permissions; the variable is placed in the
     * standard settings group.
     */
    @Override
    public VariableDefinition createSettingsVariableDefinition()
    {
        VariableDefinition vd = new VariableDefinition(V_TRACEROUTE_SETTINGS, VFT_TRACEROUTE_SETTINGS, true, true, Lres.get().getString("tracerouteSettings"), getSettingsVariableGroup());
        vd.setHelpId("ls_drivers_ip_host_traceroute_settings");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        return vd;
    }
    
    /**
     * LinkedHashMap keeps insertion order, so ICMP (true) is offered before UDP (false) in the
     * protocol selection.
     */
    private static Map getTracertProtocols()
    {
        Map map = new LinkedHashMap();
        map.put(true, "ICMP");
        map.put(false, "UDP");
        
        return map;
    }
    
	/**
	 * Returning null means the service provides no discoverable definition.
	 */
	@Override
	public DiscoverableServiceDefinition createDiscoverableServiceDefinition(
			DiscoveryProvider aDiscoveryProvider) {
		return null;
	}

	@Override
	public String getSettingsVariableName() {
		return "tracerouteSettings";
	}

	/**
	 * Fails on every call, because the service has no discovery settings.
	 */
	public DataTable createDefaultDiscoverySettingsTable() {
		throw new NotImplementedException("Traceroute Service does not have Discovery Settings");
	}

	/**
	 * No discovery settings description exists, so null is returned.
	 */
	public String getDefaultDiscoverySettingsVariableDescription() {
		return null;
	}

	/**
	 * No discovery settings format exists, so null is returned.
	 */
	public TableFormat getDefaultDiscoverySettingsVariableFormat() {
		return null;
	}

	/**
	 * No discovery settings variable exists, so null is returned.
	 */
	public String getDefaultDiscoverySettingsVariableName() {
		return null;
	}
}
