/*
 * Holds the settings for one traceroute run, read from the first record of the settings table,
 * together with the destination, source and identifier. TracerouteService constructs it, calls
 * traceRoute to get per-hop results, and reads getResolveHosts to decide whether the hop nodes
 * look up host names.
 */
package com.renretec.linkserver.plugin.device.ip.traceroute;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.util.ping.TracerouteHelper;
import com.renretec.linkserver.util.ping.TracerouteRequestResult;

import java.net.InetAddress;
import java.util.Map;

public class TracerouteParameters {

    protected long timeout;
    protected int packetsOnHop;
    protected int maxTtl;
    protected boolean icmpProtocol;
    protected Boolean resolveHosts;
    protected InetAddress destination;
    protected InetAddress source;
    protected int tracerouteIdentifier;



    /**
     * Every setting comes from rec(), the table's first record. "timeout" and "protocol" are
     * literal field names that must match the settings format built in
     * TracerouteServiceDefinition.
     */
    public TracerouteParameters(DataTable setttingsDataTable,
        InetAddress destinationInetAddress, InetAddress sourceInetAddress,
        int tracerouteIdentifierInt) {
        timeout = setttingsDataTable.rec().getLong(
            "timeout");
        packetsOnHop = setttingsDataTable.rec().getInt(
            TracerouteServiceDefinition.VF_TRACEROUTE_SETTINGS_PACKETS_PER_HOP);
        maxTtl = setttingsDataTable.rec().getInt(
            TracerouteServiceDefinition.VF_TRACEROUTE_SETTINGS_MAX_HOPS);
        icmpProtocol = setttingsDataTable.rec().getBoolean(
            "protocol");
        resolveHosts = setttingsDataTable.rec().getBoolean(
            TracerouteServiceDefinition.VF_TRACEROUTE_SETTINGS_RESOLVE_HOSTS);
        destination = destinationInetAddress;
        source = sourceInetAddress;
        tracerouteIdentifier = tracerouteIdentifierInt;
    }



    /**
     * The protocol flag picks the helper: true runs ICMP and false runs UDP, matching the protocol
     * selection values in the settings format. The map goes from hop number to that hop's
     * per-packet results.
     */
    public Map<Integer, TracerouteRequestResult[]> traceRoute() {

        return icmpProtocol
                ? TracerouteHelper.icmpTraceroute(destination, source,
                    tracerouteIdentifier, timeout, packetsOnHop, maxTtl)
                : TracerouteHelper.udpTraceroute(destination, source,
                    tracerouteIdentifier, timeout, packetsOnHop, maxTtl);

    }



    /**
     * Returned boxed. TracerouteNode unboxes it, so a null value would fail there.
     */
    public Boolean getResolveHosts() {
        return resolveHosts;
    }
}
