/*
 * Holds the inputs of a test import and, when execute is called, hands them to the builder that
 * matches the path code; that builder creates the tests and shows their report. Codes outside 0 to
 * 2 create nothing and show no report.
 */
package com.renretec.linkserver.plugin.context.ipsla.builders;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaDeviceDescription;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaException;

import java.util.List;

/**
 * Chooses a builder by the path code and runs it with the given sources, targets, parameters and
 * schedule.
 */
public class IpSlaTestsBuilder {

    List<IpSlaDeviceDescription> sourceList;

    List<IpSlaDeviceDescription> targetList;

    DataTable tableParameters;

    DataTable tableSchedule;

    int path;

    /**
     * Arguments are only stored here; nothing is checked or built until execute runs.
     */
    public IpSlaTestsBuilder(List<IpSlaDeviceDescription> sourceList, List<IpSlaDeviceDescription> targetList, DataTable tableParameters, DataTable tableSchedule, int path) {

        this.sourceList = sourceList;
        this.targetList = targetList;
        this.tableParameters = tableParameters;
        this.tableSchedule = tableSchedule;
        this.path = path;
    }

    public void execute(String username, ServerActionCommandProcessor processor) throws ContextException, IpSlaException {

        // Stays null when the path matches none of the three codes.
        AbstractBuilder builder = null;

        // path: 0 - one to one, 1 - one to many, 2 - many to many
        if (path == 0)
        {
            builder = new OneToOneBuilder(sourceList, targetList, tableParameters, tableSchedule);
        }
        else if (path == 1)
        {
            builder = new OneToManyBuilder(sourceList, targetList, tableParameters, tableSchedule);
        }
        else if (path == 2)
        {
            builder = new ManyToManyBuilder(sourceList, targetList, tableParameters, tableSchedule);
        };
        // This check turns an unknown code, such as 3 or -1, into a silent no-op instead of an
        // error.
        if (builder != null)
        {
            // Context and IP SLA exceptions from the chosen builder reach the caller unchanged.
            builder.execute(username, processor);
        };

    }

}
