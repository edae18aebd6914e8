/*
 * Chart tool that plots the size of one FTP file, taken from the device's "ftp" variable. It
 * shares FtpFileToolHelper with the FTP alerts, which supplies both the parameter fields and the
 * extraction expression. createBuilder makes one helper from the specification record and returns
 * a ChartBuilder whose getSeries yields a single VariableSeries. The tool is offered only when an
 * enabled FTP service is found.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.ftp;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractNetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ServiceAccessHelpers;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolSpecificationRegistry;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolType;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.charts.ChartBuilder;
import com.renretec.linkserver.plugin.device.ip.ftp.FtpService;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

public class FtpFileSizeChartSpecification extends
        AbstractNetworkManagementToolSpecification implements
        NetworkManagementToolSpecification
{

    public FtpFileSizeChartSpecification()
    {
        // Uses the same name, "ftpFileSize", as the size alert; the CHART type given here is what
        // separates the two.
        super("ftpFileSize", Lres.get().getString("chartFtpFileSize"),
                    ToolSpecificationRegistry.CHART);
    }

    @Override
    public ToolBuilder createBuilder(DataRecord specificationDataRecord,
            DeviceContext aDeviceContext, CallerController aCallerController)
    {
        // Created once per builder, so every getSeries call reuses the file choice parsed from the
        // record.
        final FtpFileToolHelper helper = new FtpFileToolHelper(specificationDataRecord);
        
        return new ChartBuilder(specificationDataRecord)
        {

            @Override
            public List<VariableSeries> getSeries()
            {
                List<VariableSeries> series = new LinkedList<VariableSeries>();
                
                String fieldName = FtpService.VF_FTP_FILE_RESULT_SIZE;
                String expression = helper.getExtractFileInfoExpression(fieldName);
                
                String name = MessageFormat.format(Lres.get().getString("chartFtpSeriesFileSizeBytes"), helper.getFileName());
                // A single series on the "ftp" variable, using the helper's extraction expression
                // for the size field and named after the file.
                series.add(new VariableSeries(name, ".", "ftp", expression, 0));
                
                return series;
            }
            
        };
    }

    @Override
    public DataTable getDefaultParametersDataTable(
            DeviceContext aDeviceContext, CallerController aCaller)
    {
        TableFormat format = new TableFormat(1, 1);
        
        FtpFileToolHelper.addFields(format, aDeviceContext);
        
        // Built without the true flag that the alert specifications pass to DataTable.
        return new DataTable(format);
    }

    @Override
    public ToolType getType()
    {
        // Returns the same CHART type that the constructor passed to the superclass.
        return ToolSpecificationRegistry.CHART;
    }

    @Override
    public boolean isSupported(Context aContext,
            CallerController<ServerCallerData> aCallerController)
    {
        // Same FTP service check as the FTP alerts, so the chart is offered exactly where they
        // are.
        Service service = ServiceAccessHelpers.getFtpService(aContext);

        if (service != null && service.isEnabled())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

}
