/*
 * Turns the per-packet results for one traceroute hop into one outcome and writes it as a row of a
 * details table. TracerouteService builds one node per hop, calls addAsRecordTo, then reads
 * getAddress to learn which address the hop reached. A node either holds an address, an optional
 * host name and a time taken from the first error-free result, or holds only the last error.
 */
package com.renretec.linkserver.plugin.device.ip.traceroute;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.device.ip.services.TCPServiceHelper;
import com.renretec.linkserver.util.ping.TracerouteRequestResult;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class TracerouteNode {

	private InetAddress address = null;
	private String hostName = null;
	private Long time = null;
	private String error = null;



	/**
	 * If no result succeeded, construction stops with address still null, which addAsRecordTo
	 * treats as a failed hop. Lookup failures in constructFromSuccess propagate as IOException.
	 */
	public TracerouteNode(TracerouteRequestResult[] results,
		Boolean resolveHosts)
		throws IOException {

		TracerouteRequestResult successResult = findSuccessfulResultTracingErrors(results);

		if(successResult == null) return;

		constructFromSuccess(successResult, resolveHosts);
	}

	/**
	 * Clears the error left by earlier failed packets so a successful node carries none.
	 * resolveHosts is unboxed, so it must not be null.
	 */
	public void constructFromSuccess(TracerouteRequestResult successResult, Boolean resolveHosts) throws UnknownHostException, IOException {
		error = null;
		address = InetAddress.getByAddress(successResult.getAddress());
		if (resolveHosts) {
			hostName = TCPServiceHelper.getHostNameByIP(successResult.getAddress());
		}

		time = successResult.getTime();
	}

	/**
	 * Scans in array order and returns at the first result with no error, overwriting error at
	 * each failure before it. For example, with [fail "A", null, ok, fail "B"], it returns ok and
	 * error is "A". With no success, the result is null and error holds the last failure.
	 */
	public TracerouteRequestResult findSuccessfulResultTracingErrors(TracerouteRequestResult[] results) {

		for (TracerouteRequestResult res : results) {

			if (res != null) {
				if(res.getError() == null) return res;
				else error = res.getError();
			}
		}

		return null;
	}

	public void addAsRecordTo(DataTable aDataTable) {
		DataRecord dr = aDataTable.addRecord();

		// A null address means no packet to this hop succeeded, so only the error is written.
		if(this.address == null) {
			dr.setValue("error", this.error);
			return;
		}

		fillSuccessRecord(dr);
	}

	public void fillSuccessRecord(DataRecord aDataRecord) {
		aDataRecord.setValue(TracerouteService.VF_RESULT_DETAILS_IP, address.getHostAddress());
		aDataRecord.setValue(TracerouteService.VF_RESULT_DETAILS_HOST, hostName);
		aDataRecord.setValue(TracerouteService.VF_RESULT_TIME, this.getTimeAsIntegerOrNull());
	}

	/**
	 * Narrows the long time to an int, or returns null when no time was set.
	 */
	public Integer getTimeAsIntegerOrNull() {
		return time != null ? time.intValue() : null;
	}

	public InetAddress getAddress() {
		return this.address;
	}
}
