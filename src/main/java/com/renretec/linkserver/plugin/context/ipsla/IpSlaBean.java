/*
 * Base bean for IP SLA tables read from a device. The full constructor fetches a table through
 * IpSlaCashingProxy, takes one record by index and copies each of its fields into the bean
 * property of the same name by reflection. Subclasses supply the table name and their own
 * TableFormat. The other two constructors only pass a format, or a format and a record, to
 * AggreGateBean and never touch the device.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

public class IpSlaBean extends AggreGateBean {
    public IpSlaBean(IpSlaCashingProxy proxy, Context deviceContext, int index, String table, TableFormat format) throws ContextException {
        super(format);

        DataTable rttTable = proxy.getVariable(deviceContext,
                table, IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER);
        // Index must be a valid record position in the fetched table. The fill loop walks this
        // record's own format, not the format given to super, so only columns the device actually
        // returns are considered.
        final DataRecord workRecord = rttTable.getRecord(index);
        final List<FieldFormat> fields = workRecord.getFormat().getFields();

        Map allProperties = null;
        try {
            allProperties = PropertyUtils.describe(this);
        } catch (Exception ex) {
        }

        IpSlaContextPlugin.LOGGER.debug("Start fill IP SLA variable definition for table: " + table);
        for(FieldFormat field : fields) {
            String name = field.getName();
            Object value = workRecord.getValue(name);
            try {
                // Only record fields whose name matches a writeable bean property are copied. The
                // current value is read first so makeTypeEqual can match its boxed type. Any
                // failure for one field is logged and the loop moves on to the next field.
                if (PropertyUtils.isWriteable(this, name)) {
                    Object actual = PropertyUtils.getProperty(this, name);
                    PropertyUtils.setProperty(this, name, makeTypeEqual(actual, value));
                }

                if (allProperties != null) {
                    allProperties.remove(field.getDescription());
                }
            } catch (Exception ex) {
                IpSlaContextPlugin.LOGGER.error(ex);
            }
        }

        if (allProperties != null) {
            for (Object obj : allProperties.keySet()) {
                if (obj.equals("class") || obj.equals("format")) {
                    continue;
                }
            }
        }
        IpSlaContextPlugin.LOGGER.debug("Stop fill IP SLA variable definition");
    }

    public IpSlaBean(TableFormat format) {
        super(format);
    }

    public IpSlaBean(TableFormat format, DataRecord data) {
        super(format, data);
    }

    /**
     * Converts between Integer and Long only when the current property value is non-null. For
     * example, an Integer 0 with a Long 15 gives Integer 15. A Long outside the int range throws
     * NumberFormatException, which the caller logs. Other pairs, including a null actual, return
     * value unchanged.
     */
    private Object makeTypeEqual(Object actual, Object value) {
        if (actual instanceof Integer && value instanceof Long) {
            return Integer.valueOf(value.toString());
        }
        else if (actual instanceof Long && value instanceof Integer) {
            return Long.valueOf(value.toString());
        }
        else
            return value;
    }

}
