/*
 * Defines a chart of percentage usage for storage volumes of the device's hrStorageTable.
 * fillParametersTable copies the live table into a parameters table shaped by PARAMETERS_FORMAT,
 * which gives each volume its index, its description and an enabled flag. createBuilder collects
 * the descriptions of the enabled rows and hands them to the builder. getSeries then emits one
 * series per description, each an expression that selects used and size by description and
 * computes used * 100 / size.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.storage;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.charts.ChartBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.charts.ChartSpecification;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class StorageUsageChartBuilder extends ChartBuilder
{
	private static final String						HR_STORAGE_SIZE			= "hrStorageSize";
	private static final String						HR_STORAGE_USED			= "hrStorageUsed";
	private static final String						HR_STORAGE_INDEX		= "hrStorageIndex";
	private static final String						HR_STORAGE_DESCR		= "hrStorageDescr";
	
	public static final String						ENABLED_FIELD			= "enabled";
	
	/**
	 * The index and description fields carry the hrStorageTable column names, so the copy in
	 * fillParametersTable has matching columns to fill.
	 */
	public static TableFormat						PARAMETERS_FORMAT		= new TableFormat();
	static
	{
		PARAMETERS_FORMAT.addField("<"+HR_STORAGE_INDEX+"><I><F=RH>");
		PARAMETERS_FORMAT.addField("<"+HR_STORAGE_DESCR+"><S><F=R><D=" + Lres.get().getString("volume") + ">");
		PARAMETERS_FORMAT.addField("<"+ENABLED_FIELD+"><B><A=1><D=" + Cres.get().getString("enabled") + ">");
	}
	
	/**
	 * This single shared instance is what getType returns. Its overrides work only on their
	 * arguments and hold no state.
	 */
	public static final NetworkManagementToolSpecification TYPE					= new ChartSpecification(
																						"storageUsage",
																						Lres.get().getString(
																								"chartStorageUsage"),
																						PARAMETERS_FORMAT)
																				{
																					@Override
																					public ToolBuilder createBuilder(
																							DataRecord specificationDataRecord,
																							@SuppressWarnings("unused") DeviceContext aDeviceContext,
																							@SuppressWarnings("unused") CallerController aCallerController)
																					{
																						// Keeps only enabled rows. Series are bound to
																						// descriptions rather than indexes, so a volume
																						// whose description changes no longer matches its
																						// series.
																						List<String> volumeDescriptions = new LinkedList<String>();
																						for (DataRecord each : specificationDataRecord.getDataTable("parameters"))
																						{
																							if (each.getBoolean(ENABLED_FIELD))
																								volumeDescriptions.add(each.getString(HR_STORAGE_DESCR));
																						}
																						return new StorageUsageChartBuilder(
																								specificationDataRecord,
																								volumeDescriptions);
																					}
																					
																					
																					@Override
																					public void fillParametersTable(
																							DataTable aParametersDataTable,
																							DeviceContext aDeviceContext,
																							CallerController aCallerController)
																					{
																						try
																						{
																							DataTableReplication.copy(
																									aDeviceContext.getVariable(
																											"hrStorageTable",
																											aCallerController),
																									aParametersDataTable,
																									true);
																							aParametersDataTable.fixRecords();
																						} catch (Exception ex)
																						{
																							Logger.getLogger("ag.netmanagement").error(
																									"Unable to create parameters table for StorageUsageChart in context "
																											+ aDeviceContext,
																									ex);
																						}
																					}
																					
																					
																					@Override
																					public boolean isSupported(
																							Context aContext,
																							CallerController aCallerController)
																					{
																						// Offers the chart only on devices that define
																						// hrStorageTable.
																						if (aContext.getVariableDefinition(
																								"hrStorageTable",
																								aCallerController) != null)
																							return true;
																						else
																							return false;
																					}
																				};
																				
	public static NetworkManagementToolSpecification getType()
	{
		return TYPE;
	}
	
	private Collection<String>	volumeDescriptions;
	
	
	public StorageUsageChartBuilder(DataRecord specificationDataRecord, Collection<String> volumeDescriptionsCollection)
	{
		super(specificationDataRecord);
		// Keeps the collection by reference without copying it.
		volumeDescriptions = volumeDescriptionsCollection;
	}
	
	
	@Override
	public List<VariableSeries> getSeries()
	{
		List<VariableSeries> series = new LinkedList<VariableSeries>();
		for (String description : volumeDescriptions)
		{
			String escapedDescription = ExpressionUtils.escapeStringLiteral(description);
			// Both selects match rows by description, with the escaped text placed inside single
			// quotes.
			String used = "select({}, '" + HR_STORAGE_USED + "', '" + HR_STORAGE_DESCR + "', '" + escapedDescription + "')";
			String total = "select({}, '" + HR_STORAGE_SIZE + "', '" + HR_STORAGE_DESCR + "', '" + escapedDescription + "')";
			
			// With size 400 and used 100 this gives 100 * 100 / 400 = 25. A zero size gives null,
			// unlike the 0 used by the storage space alert.
			String expression = total + " > 0 ? " + used + " * 100 / " + total + " : null";
			// The series label uses the raw description, while the expression uses the escaped
			// one.
			series.add(new VariableSeries(MessageFormat.format(
					Lres.get().getString("usagePercents"), description), ".",
					"hrStorageTable", expression, 0));
		}
		
		return series;
	}
	
}
