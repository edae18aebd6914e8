/*
 * Declares a settings field that holds one record: an optional query-parameter key for the
 * operation name and a table of fixed name/value pairs. addFieldsTo puts that field into a host
 * table format, and the constructor reads the values back from a record of that format.
 * buildUrlFrom then rewrites a URL's query from those values: it drops the existing query, adds
 * the operation-name parameter, then adds the fixed pairs in table order.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;

public class SoapOperationUrlParameters
{	
	private static final String VF = "operationParameters";
	private static final String VF_OPERATION_NAME = "operationName";
	private static final String VF_PARAMETERS = "parameters";
	private static final String VF_PARAMETER_NAME = "parameterName";
	private static final String VF_PARAMETER_VALUE = "parameterValue";
	
	protected static final FieldFormat FF_OPERATION_NAME = FieldFormat.create("<operationName><S><D=" + Lres.get().getString("soapOperationName") + ">").setNullable(true).setDefault(null);
	protected static final FieldFormat FF_PARAMETER_NAME = FieldFormat.create("<parameterName><S><D=" + Lres.get().getString("soapParameterName") + ">").setNullable(false);
	protected static final FieldFormat FF_PARAMETER_VALUE = FieldFormat.create("<parameterValue><S><D=" + Lres.get().getString("soapParameterValue") + ">").setNullable(false);
	/**
	 * Must be declared before FF_PARAMETERS, because static fields initialize in textual order and
	 * FF_PARAMETERS uses this format for its default table.
	 */
	private static TableFormat PARAMETER_FORMAT = new TableFormat()
	{
		{
			addField(FF_PARAMETER_NAME);
			addField(FF_PARAMETER_VALUE);
		}
	};
	
	protected static final FieldFormat FF_PARAMETERS = FieldFormat.create("<parameters><T><D=" + Lres.get().getString("soapParameters") + ">").setDefault(new DataTable(PARAMETER_FORMAT, true));
	private static final TableFormat PARAMETERS_FORMAT = new TableFormat(1, 1)
	{
		{
			addField(FF_OPERATION_NAME);
			addField(FF_PARAMETERS);
		}
	};
	
	private static final FieldFormat FF = FieldFormat.create("<" + VF + "><T><D=" + Lres.get().getString("soapOperationParameters") + ">").
		setDefault(new DataTable(PARAMETERS_FORMAT, true));
	
	public static void addFieldsTo(TableFormat tableFormat)
	{
		tableFormat.addField(FF);
	}
	
	String operationNameParameter;
	List<BasicNameValuePair> parameters;
	
	public SoapOperationUrlParameters(DataRecord dataRecord)
	{
		// Only the first record of the nested settings table is read.
		DataRecord settings = dataRecord.getDataTable(VF).rec();
		
		parameters = new LinkedList<>();
		
		DataTable parametersTable = settings.getDataTable(VF_PARAMETERS);

		for (DataRecord each : parametersTable)
		{
			// Pairs keep the row order of the table, and that order becomes their order in the
			// query string.
			parameters.add(new BasicNameValuePair(each.getString(VF_PARAMETER_NAME), each.getString(VF_PARAMETER_VALUE)));
		}

		// May be null, since the field is nullable with a null default, so buildUrlFrom has to
		// check it.
		operationNameParameter = settings.getString(VF_OPERATION_NAME);
	}
	
	public String buildUrlFrom(String url, String operationName) throws URISyntaxException
	{
		URIBuilder uriBuilder = new URIBuilder(url);
		// Any query already on the URL is discarded, so only the parameters configured here appear
		// in the result.
		uriBuilder.removeQuery();
		
		if(operationNameParameter != null && !operationNameParameter.isEmpty())
		{
			uriBuilder.addParameter(operationNameParameter, operationName);
		}
		
		for(BasicNameValuePair each : parameters)
		{
			uriBuilder.addParameter(each.getName(), each.getValue());
		}
		
		String urlWithParameters = uriBuilder.build().toString();
		
		return urlWithParameters;
	}
}
