/*
 * Field converter that delegates every operation to a generic field converter. The delegate is
 * obtained from GenericTableConverter for the configured type and name and is fetched anew on each
 * call. When reading, it expects the field's value to be a nested data table and converts that
 * table's record. A null record, an absent field or a null table gives null instead of a
 * conversion. Type and name come from the parameters, which must be FullParameters.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AggreGateConversionException;
import com.renretec.aggregate.common.datatable.converter.AggreGateFieldConverter;
import com.renretec.aggregate.common.datatable.converter.BasicFieldConverter;
import com.renretec.aggregate.common.datatable.converter.ConverterParameters;
import com.renretec.aggregate.common.datatable.converter.FullParameters;
import com.renretec.aggregate.common.datatable.converter.GenericTableConverter;

import java.util.LinkedHashSet;

public class AxisOperationFieldConverter extends BasicFieldConverter {
    public AxisOperationFieldConverter(final ConverterParameters aConverterParameters) {
        super(aConverterParameters);
    }

    /**
     * The delegate appends this field's format to resultTableFormat, and ownerClasses is passed
     * through unchanged.
     */
    public FieldFormat addFieldFormatTo(final TableFormat resultTableFormat, final LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException {
        final AggreGateFieldConverter converter = GenericTableConverter.getFieldConverter(this.getType(), this.getName(), null, true, Object.class);
        return converter.addFieldFormatTo(resultTableFormat, ownerClasses);
    }

    public Object instantiateFrom(final DataRecord source) throws AggreGateConversionException {
        if (source == null) {
            return null;
        }
        if (!source.hasField(this.getName())) {
            return null;
        }
        final DataTable sourceTable = (DataTable) source.getValue(this.getName());
        if (sourceTable == null) {
            return null;
        }
        final AggreGateFieldConverter converter = GenericTableConverter.getFieldConverter(this.getType(), this.getName(), null, true, Object.class);
        // The delegate converts the nested table's rec(), not the outer source record.
        final Object result = converter.instantiateFrom(sourceTable.rec());
        return result;
    }

    /**
     * Writes object into resultRecord entirely through the delegate, without the nested-table
     * unwrapping that instantiateFrom performs.
     */
    public void setFieldInFrom(final DataRecord resultRecord, final Object object) throws AggreGateConversionException {
        final AggreGateFieldConverter converter = GenericTableConverter.getFieldConverter(this.getType(), this.getName(), null, true, Object.class);
        converter.setFieldInFrom(resultRecord, object);
    }

    @Override
    protected FullParameters getParameters() {
        // Narrowing cast: if the constructor received a plain ConverterParameters, the first use
        // of getType or getName throws ClassCastException.
        return (FullParameters) super.getParameters();
    }

    private Class getType() {
        return this.getParameters().getType();
    }

    private String getName() {
        return this.getParameters().getName();
    }
}
