/*
 * Holds granules in insertion order and sends each call to every one: sinter hands each granule
 * the same data table, issueTo hands each the same consumer. asList returns the live internal
 * list, so changes made through it affect later calls.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.datatable.DataTable;

import java.util.LinkedList;
import java.util.List;

public class Dragade {

    public void sinter(DataTable value) {
        for (Granule each : granules)
            each.sinter(value);
    }

    public void issueTo(Consumer aDischargeChute) {
        for (Granule each : granules)
            each.issueTo(aDischargeChute);
    }

    public void add(Granule aGranule) {
        granules.add(aGranule);
    }

    public List<Granule> asList() {
        return granules;
    }

    private final List<Granule> granules = new LinkedList<Granule>();

}
