/*
 * Reads traceroute settings from one record, runs an ICMP or UDP trace through TracerouteHelper,
 * and adds one row per hop to a details table. The constructor must run first: it copies the
 * settings into fields that check reads on every call. For each hop, the first packet reply
 * without an error supplies the row's address, its optional host name and its time. If a hop has
 * no such reply, the row holds only the last error string seen for that hop.
 */
package com.renretec.linkserver.plugin.device.ip.traceroute;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.device.ip.services.TCPServiceHelper;
import com.renretec.linkserver.util.ping.TracerouteHelper;
import com.renretec.linkserver.util.ping.TracerouteRequestResult;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;

public class TracerouteChecker {
	long timeout;
	int packetsOnHop;
	int maxTtl;
	boolean icmpProtocol;
	Boolean resolveHosts;

	public TracerouteChecker(DataRecord settingsDataRecord) {
		timeout = settingsDataRecord.getLong("timeout");
		packetsOnHop = settingsDataRecord.getInt(TracerouteServiceDefinition.VF_TRACEROUTE_SETTINGS_PACKETS_PER_HOP);
		maxTtl = settingsDataRecord.getInt(TracerouteServiceDefinition.VF_TRACEROUTE_SETTINGS_MAX_HOPS);
		icmpProtocol = settingsDataRecord.getBoolean("protocol");
		resolveHosts = settingsDataRecord.getBoolean(TracerouteServiceDefinition.VF_TRACEROUTE_SETTINGS_RESOLVE_HOSTS);
	}

	public void check(InetAddress destination, InetAddress source,
			  int tracerouteIdentifier,
			  DataTable detailsDataTable) {

		// A true protocol flag selects ICMP; otherwise UDP is used. The map is keyed by hop
		// number, and each value holds one result per packet sent to that hop.
		Map<Integer, TracerouteRequestResult[]> results = icmpProtocol ?
																	TracerouteHelper.icmpTraceroute(destination, source, tracerouteIdentifier, timeout, packetsOnHop, maxTtl) :
																	TracerouteHelper.udpTraceroute(destination, source, tracerouteIdentifier, timeout, packetsOnHop, maxTtl);

		for (int num : results.keySet()) {
			DataRecord dr = detailsDataTable.addRecord();

			InetAddress iaddr = null;
			String hostName = null;
			Long time = null;
			String error = null;

			// Indexes exactly packetsOnHop entries, so each hop's array must be at least that long
			// or the read throws. A null entry means no result for that packet and is skipped.
			for (int j = 0; j < packetsOnHop; j++) {
				TracerouteRequestResult res = results.get(num)[j];

				if (res != null) {
					// Only the first successful reply fills the address. Once an address is held,
					// later results fall to the else branch, which changes only error, and error
					// is read only when no address was found.
					if (res.getError() == null && iaddr == null) {
						try {
							iaddr = InetAddress.getByAddress(res.getAddress());

							if (resolveHosts) {
								hostName = TCPServiceHelper.getHostNameByIP(res.getAddress());
							}

							time = res.getTime();
						} catch (Exception ex) {
							dr.setValue("error", ex);
						}
					} else {
						error = res.getError();
					}
				}
			}

			// No successful reply: the row gets the last error seen, or null if every entry was
			// null, and no ip, host or time.
			if (iaddr == null) {
				dr.setValue("error", error);
				continue;
			}

			dr.setValue("ip", iaddr.getHostAddress());
			dr.setValue("host", hostName);
			// The long time is narrowed to an int, and a missing time stays null.
			dr.setValue("time", time != null ? time.intValue() : null);

			if (num == results.size() && Arrays.equals(destination.getAddress(), iaddr.getAddress())) {
			}
		}
	}
}
