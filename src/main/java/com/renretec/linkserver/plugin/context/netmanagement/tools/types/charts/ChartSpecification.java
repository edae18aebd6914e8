/*
 * Chart tool specification that supplies a default parameters table. The table is built in a clone
 * of the given format, filled by a subclass and passed through fixRecords before it is returned.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.types.charts;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractNetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolSpecificationRegistry;

public abstract class ChartSpecification extends AbstractNetworkManagementToolSpecification {
    protected TableFormat parametersFormat;

    public ChartSpecification(String nameString, String descriptionString,
            TableFormat parametersTableFormat) {
        super(nameString, descriptionString, ToolSpecificationRegistry.CHART);

        parametersFormat = parametersTableFormat;
    }

    /**
     * Called by getDefaultParametersDataTable with a new table whose format is the clone of
     * parametersFormat; implementations fill it.
     */
    public abstract void fillParametersTable(DataTable parametersDataTable, DeviceContext aDeviceContext, CallerController aCallerController);

    @Override
    public DataTable getDefaultParametersDataTable(DeviceContext aDeviceContext, CallerController aCallerController) {
        final DataTable interfaces = new DataTable(parametersFormat.clone());

        fillParametersTable(interfaces, aDeviceContext, aCallerController);
        // fixRecords runs after the subclass has filled the table, so it sees every row added.
        interfaces.fixRecords();
        return interfaces;

    }

}
