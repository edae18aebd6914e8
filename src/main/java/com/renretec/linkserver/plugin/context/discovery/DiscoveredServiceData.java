package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;

/**
 * Discovered service entry that adds a use-service flag and the parameter table found for the
 * service to the shared columns. Rows in the discovered-services table of a device row use FORMAT.
 * Service id and enabled-by-default are hidden, and the description is read-only. Only the
 * use-service flag and the parameter table are editable.
 */
public class DiscoveredServiceData extends AbstractServiceDisoveryResult {
    
    final static String FIELD_USE_SERVICE = "useService";
    final static String FIELD_SERVICE_PARAMETERS = "serviceParameters";
    
    static TableFormat FORMAT = new TableFormat()
    {
        {
            addField(FieldFormat.create(FIELD_SERVICE_ID, FieldFormat.STRING_FIELD, Lres.get().getString("serviceID")).setHidden(true));
            addField(FieldFormat.create(FIELD_USE_SERVICE, FieldFormat.BOOLEAN_FIELD, Lres.get().getString("useService")));
            addField(FieldFormat.create(FIELD_SERVICE_DESCRIPTION, FieldFormat.STRING_FIELD, Lres.get().getString("serviceName")).setReadonly(true));
            addField(FieldFormat.create(FIELD_SERVICE_PARAMETERS, FieldFormat.TABLE_FIELD, Lres.get().getString("serviceParameters")));
            
            addField(FieldFormat.create(FIELD_IS_ENABLED_BY_DEFAULT, FieldFormat.BOOLEAN_FIELD, "isEnabledByDefault").setHidden(true));
            
            // A table built from this format is named by its service descriptions joined with ",
            // ".
            setNamingExpression("print({}, '{" + FIELD_SERVICE_DESCRIPTION + "}', ', ')");
        }
    };
    
    protected DataTable parameters;
    
    public DiscoveredServiceData(DiscoverableServiceDefinition definition, DataTable parameters)
    {
        super(definition);
        // The parameter table is kept by reference, as passed in.
        this.parameters = parameters;
    }
    
    @Override
    public boolean isDiscovered()
    {
        return true;
    }
    
    @Override
    public TableFormat getFormat()
    {
        return FORMAT;
    }
    
    @Override
    public DataRecord getRecord()
    {
        DataRecord record = createRecord();
        // Set to true for every discovered service, whatever the definition's enabled-by-default
        // flag says.
        record.setValue(FIELD_USE_SERVICE, true);
        record.setValue(FIELD_SERVICE_PARAMETERS, parameters);
        return record;
    }
    
    public DataTable getParameters()
    {
        return parameters;
    }
    
}
