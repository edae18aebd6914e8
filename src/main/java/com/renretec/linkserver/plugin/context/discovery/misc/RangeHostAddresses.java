/*
 * Describes a span of host addresses read from a data record's startAddress and finishAddress
 * fields, and expands it into the addresses between them.
 */
package com.renretec.linkserver.plugin.context.discovery.misc;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.linkserver.plugin.context.discovery.hostaddress.HostAddress;
import com.renretec.linkserver.plugin.context.discovery.hostaddress.HostAddresses;

import java.util.List;

public class RangeHostAddresses extends HostAddresses {

    private HostAddress startAddress;
    private HostAddress finishAddress;

    public RangeHostAddresses(DataRecord aDataRecord) {
        startAddress = new HostAddress(aDataRecord.getString("startAddress"));
        finishAddress = new HostAddress(aDataRecord.getString("finishAddress"));
    }

    @Override
    public List<HostAddress> addressesCollection() {
        // The list comes entirely from HostAddress.allAddressesTo, so its order and whether the
        // two ends are included follow that method.
        return startAddress.allAddressesTo(finishAddress);
    }

}
