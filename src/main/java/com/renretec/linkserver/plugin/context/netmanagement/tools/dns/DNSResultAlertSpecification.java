/*
 * Defines an alert tool that fires when the result of one chosen DNS request compares to a
 * configured value in the configured way. getDefaultSpecificParameters builds the single parameter
 * record: a request field whose options come from the details table of the device's "dns"
 * variable, plus the comparison and value fields that OPERATION_SPEC adds. createBuilder reads
 * those three fields back and returns a VariableTriggerAlertBuilder that watches the DNS service's
 * result variable. Its trigger expression picks the chosen request's row and compares that row's
 * result. isSupported offers the tool only when an enabled "dns" service is found.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.dns;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.Operation;
import com.renretec.linkserver.plugin.context.netmanagement.tools.OperationSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ServiceAccessHelpers;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableTriggerAlertBuilder;
import com.renretec.linkserver.plugin.device.ip.dns.DnsServiceDefinition;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public class DNSResultAlertSpecification extends AlertSpecification implements NetworkManagementToolSpecification
{

    private static final String NAME = "dnsResultAlert";
    
    private static final String DESCRIPTION = Lres.get().getString("alertDNSResult");
    
    private static final long DEFAULT_PERIOD = 300000L;
    
    private static final long DEFAULT_DELAY = 1L;
    
    private static final int DEFAULT_LEVEL = 3;
    
    public static final String FIELD_REQUEST = "request";
    
    public static final String FIELD_COMPARISON = "comparison";

    public static final String FIELD_VALUE = "value";

    /**
     * Operand field for the comparison: a string holding the expected result, empty by default,
     * passed to OPERATION_SPEC.addFields below.
     */
    private static final FieldFormat<String> FF_VALUE = FieldFormat.create(FIELD_VALUE, 'S', Lres.get().getString("result"), "");
    
    /**
     * Name of the string column added to the details table inside the trigger expression, so that
     * rows can be looked up by the same "type (request)" key the request field stores.
     */
    public static final String ADDITIONAL_KEY_FIELD = "key";
    

    
    
    /**
     * Holds the comparison under FIELD_COMPARISON and limits it to equality operators; readValue
     * in createBuilder and addFields in getDefaultSpecificParameters use this one spec, so the
     * stored field and the read field always agree.
     */
    final static OperationSpecification OPERATION_SPEC = new OperationSpecification(FIELD_COMPARISON, Lres.get().getString("compare"), OperationSpecification.EQUALITY_COMPARISON);
    
    public DNSResultAlertSpecification()
    {
        super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_DELAY, DEFAULT_LEVEL);
    }
    
    @Override
    public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
    {
        // The service is dereferenced below for its result variable name, so this builder relies
        // on the same "dns" lookup that isSupported checks.
        Service service = ServiceAccessHelpers.getService("dns", aDeviceContext);

        // requestString is the option key, such as "1 (host)", and requestStringDescription is its
        // readable label, which is used only in the alert message.
        String requestString = specificationDataRecord.getDataTable("parameters").rec().getString(FIELD_REQUEST);
        Object requestStringDescription = specificationDataRecord.getDataTable("parameters").rec().getValueDescription(FIELD_REQUEST);
        Operation comparison = OPERATION_SPEC.readValue(specificationDataRecord.getDataTable("parameters").rec());
        String value = specificationDataRecord.getDataTable("parameters").rec().getString(FIELD_VALUE);
        return new VariableTriggerAlertBuilder(specificationDataRecord, service.getResultVariableName(), false)
        {

            @Override
            public String getVariableTriggerExpression(DeviceContext aDeviceContext)
            {
                // The nested quotes join into the text {type}+" ("+{request}+")", an expression
                // that gives each details row a key with the same "type (request)" shape as the
                // option keys.
                String keyValueExpresion = "'{type}' + '+\" (\"+'+'{request}'+'+\")\"'";
                
                String addColumnsExpression = "addColumns({details}, \"<" + ADDITIONAL_KEY_FIELD + "><S>\", " + keyValueExpresion + ")";
                
                // Selects the "result" field of the details row whose added key equals
                // requestString; for "1 (host)" only the row with type 1 and request "host"
                // matches.
                String selectExpression = "select(" + addColumnsExpression + ", \""  + "result" +"\", \"" + ADDITIONAL_KEY_FIELD + "\", \"" + requestString + "\")";
                
                // Only the user's value is escaped before it goes between the double quotes; the
                // operator text from the comparison sits between the selection and the quoted
                // value.
                String expression = selectExpression + comparison.getValue() + "\"" + ExpressionUtils.escapeStringLiteral(value) + "\"";
                
                return expression;
            }

            @Override
            public String getVariableTriggerMessage(DeviceContext aDeviceContext)
            {
                // The formatted request label becomes the subject of the comparison's wording, the
                // value is wrapped in single quotes, and " " goes in the third argument, where the
                // FTP size alert passes its unit suffix.
                return comparison.getMeaning(MessageFormat.format(Lres.get().getString("alertDNSRequestResult"), requestStringDescription), "'"+value+"'", " ");
            }
        };
    }
    
    @Override
    public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController caller)
    {
        // A (1, 1) format, giving the single record that createBuilder reads back through rec().
        TableFormat tableFormat = new TableFormat(1, 1);
        
        tableFormat.addField(FieldFormat.create(FIELD_REQUEST, 'S', Lres.get().getString("request")).setSelectionValues(getRequestSelectionValues(aDeviceContext, caller)));
        
        // "=" is the comparison preselected in a new tool, and FF_VALUE supplies the operand field
        // beside it.
        OPERATION_SPEC.addFields(tableFormat, "=", FF_VALUE);
        
        return new DataTable(tableFormat,true);
    }

    /**
     * Builds selection values for the request field from the details of the DNS variable.
     * 
     * @return a map of request keys ("type (request)") to their descriptions.
     */
    
    private Map<String, String> getRequestSelectionValues(DeviceContext aDeviceContext, CallerController caller)
    {
        DataTable dnsDataTable;
        try
        {
            // A ContextException becomes an IllegalStateException, so a device whose "dns"
            // variable cannot be read cannot produce default parameters at all.
            dnsDataTable = aDeviceContext.getVariable("dns", caller);
        }
        catch (ContextException e)
        {
            throw new IllegalStateException(e);
        }
        
        DataTable details = dnsDataTable.rec().getDataTable("details");
        
        Map<String, String> selVals = new LinkedHashMap<String, String>();
        
        // Maps numeric request types to names; a type missing from this map makes get return null,
        // and the label then reads "null (host)".
        Map sv = DnsServiceDefinition.getDnsRequestTypeSV();
        for(DataRecord dr : details)
        {
            int type = dr.getInt("type");
            String request = dr.getString("request");
            // For type 1 and request "host" the key is "1 (host)", and the label swaps the number
            // for the type's name; a duplicate key overwrites the earlier entry but keeps its
            // place in the LinkedHashMap.
            String option = type + " (" + request + ")";
            String descr = sv.get(type) + " (" + request + ")";

            selVals.put(option, descr);
        }
        
        return selVals;
    }

    @Override
    public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
    {
        // Uses the same "dns" service lookup as createBuilder, so a builder is only offered where
        // that lookup returns a service.
        Service service = ServiceAccessHelpers.getService("dns", aContext);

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
