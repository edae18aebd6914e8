package com.renretec.linkserver.plugin.context.ipsla.builders;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaException;
import com.renretec.linkserver.plugin.context.ipsla.Lres;
import com.renretec.linkserver.plugin.context.ipsla.actions.ImportTestsActionReportRecord;

import java.util.LinkedList;
import java.util.List;

/**
 * Base for the builders that create tests and collect one report record per created test.
 */
public abstract class AbstractBuilder {

    /**
     * Records are only added, never cleared, so a builder that runs twice also shows the rows from
     * its first run.
     */
    protected List<ImportTestsActionReportRecord> report = new LinkedList<ImportTestsActionReportRecord>();

    private static final String CREATE_REPORT = Lres.get().getString("createReport");

    /**
     * Shows the collected records as a table in the action's data editor, using the report record
     * format.
     */
    public void showReport(ServerActionCommandProcessor processor) throws DataTableException {
        processor.editData(CREATE_REPORT, DataTableConversion.beansToTable(report, ImportTestsActionReportRecord.FORMAT, true), false, true);
    };

    /**
     * Creates the tests for this builder's source and target devices and shows a report
     * @param username - current authorized user
     * @param processor - server action command processor, just for show information report
     * @throws ContextException
     * @throws IpSlaException
     */
    abstract void execute(String username, ServerActionCommandProcessor processor) throws ContextException, IpSlaException;
}
