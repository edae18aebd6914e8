/*
 * Base for one service's entry in a device's discovery result, holding the service definition. It
 * fills the columns shared by all entries. Subclasses supply the table format, the full record and
 * whether the service was discovered. addToTableOnCondition uses that flag to place each entry
 * into either the discovered table or the undiscovered table.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;

public abstract class AbstractServiceDisoveryResult implements ServiceDiscoveryResult {

    /**
     * Every subclass format must declare these three fields, because createRecord sets them on a
     * record built from that format.
     */
    protected static final String FIELD_SERVICE_ID = "serviceId";
    protected static final String FIELD_SERVICE_DESCRIPTION = "serviceDescription";
    protected static final String FIELD_IS_ENABLED_BY_DEFAULT = "enabledByDefault";

    protected DiscoverableServiceDefinition serviceDefinition;

    public AbstractServiceDisoveryResult(DiscoverableServiceDefinition definition)
    {
        serviceDefinition = definition;
    }

    /*
     * TABLE VALUE HELPERS
     */

    protected DataRecord createRecord() {
        // The record takes the subclass's format, then gets the definition's name, description and
        // enabled-by-default flag.
        DataRecord record = new DataRecord(getFormat());
        record.setValue(FIELD_SERVICE_ID, serviceDefinition.getName());
        record.setValue(FIELD_SERVICE_DESCRIPTION, serviceDefinition.getDescription());
        record.setValue(FIELD_IS_ENABLED_BY_DEFAULT, serviceDefinition.isEnabledByDefault());
        return record;
    }

    @Override
    public void addToTableOnCondition(DataTable table, boolean useDiscovered)
    {
        // An entry is added only when its kind matches the requested table. For example, a
        // discovered entry with useDiscovered false is skipped, so each table holds one kind only.
        if (isDiscovered() == useDiscovered)
        {
            table.addRecord(getRecord());
        }
    }

    /*
     * ACCESSORS
     */

    public String getName() {
        return serviceDefinition.getName();
    }

    public abstract TableFormat getFormat();

}
