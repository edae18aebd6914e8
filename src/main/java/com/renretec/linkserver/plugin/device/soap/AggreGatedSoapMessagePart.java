/*
 * Adapts one CXF message part to AggreGate data tables. It describes the part's Java type as a
 * nested table field named after the part's local name. It also turns a filled-in record back into
 * a bean whose property values are appended to an argument list. Property order comes from the
 * type's JAXB XmlType propOrder when that lists at least one non-empty name, and otherwise from
 * the record's own field order. The wrapped MessagePartInfo is the only field and is read on each
 * call.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AggreGateConversionException;
import com.renretec.aggregate.common.datatable.converter.BeanPropertiesFieldConverter;
import com.renretec.aggregate.common.datatable.converter.FormatConstructor;
import com.renretec.aggregate.common.datatable.converter.GenericTableConverter;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;
import org.apache.cxf.service.model.MessagePartInfo;

public class AggreGatedSoapMessagePart {
    /**
     * Supplies both the Java type class and the field name; fixed at construction.
     */
    private final MessagePartInfo partInfo;

    public AggreGatedSoapMessagePart(final MessagePartInfo aMessagePartInfo) {
        this.partInfo = aMessagePartInfo;
    }

    /**
     * Builds the table format from the part class by reflection through FormatConstructor, passing
     * includeReadOnlyProperties through so getter-only properties can become fields. The result is
     * a field of type 'T' (table) that uses the part's local name as both name and description,
     * with a table of that format as its default. A conversion failure is logged rather than
     * rethrown, and the format stays null.
     */
    public FieldFormat asFieldFormat(final boolean includeReadOnlyProperties) {
        final Class<?> partClass = this.getTypeClass();
        TableFormat unorderedFormat = null;
        try {
            unorderedFormat = FormatConstructor.constructFormat(partClass, null, includeReadOnlyProperties);
        } catch (AggreGateConversionException ex) {
            SoapLog.GENERIC.error(ex, ex);
        }
        final TableFormat orderedFormat = unorderedFormat;
        final DataTable defaultValue = new DataTable(orderedFormat, 1);
        return FieldFormat.create(this.getFieldName(), 'T', this.getFieldName(), defaultValue);
    }

    private Class<?> getTypeClass() {
        return this.partInfo.getTypeClass();
    }

    private String getFieldName() {
        // Only the local part of the QName is kept, so the namespace is dropped: {urn:x}GetValue
        // gives GetValue.
        return this.partInfo.getName().getLocalPart();
    }

    protected Collection<String> getOrderedPropertyNames(final Class<?> partClass, final DataRecord parametersRecord) {
        final XmlType annotation = partClass.getAnnotation(XmlType.class);
        if (annotation != null) {
            final List<String> propOrder = Arrays.asList(annotation.propOrder());
            if (propOrder != null && !propOrder.isEmpty()) {
                // For example, a propOrder of {""} fails here and falls through, while
                // {"id","name"} is returned as is.
                if (CollectionUtils.exists(propOrder, new Predicate() {
                    @Override
                    public boolean evaluate(final Object object) {
                        return !((String) object).isEmpty();
                    }
                })) {
                    return propOrder;
                }
            }
        }
        if (parametersRecord == null) {
            return Collections.emptyList();
        }
        return CollectionUtils.collect(parametersRecord.getFormat().getFields(), new Transformer() {
            @Override
            public Object transform(final Object input) {
                return ((FieldFormat) input).getName();
            }
        });
    }

    /**
     * Removes from partFormat every field named in unorderedFormat, then re-adds those fields in
     * propOrder sequence. Names in propOrder that are absent from unorderedFormat are skipped.
     * Fields of unorderedFormat not listed in propOrder stay removed. Fields that exist only in
     * partFormat are not touched.
     */
    protected void reorderFieldsOfInWith(final TableFormat unorderedFormat, final TableFormat partFormat, final Collection<String> propOrder) {
        for (final FieldFormat eachField : unorderedFormat.getFields()) {
            partFormat.removeField(eachField.getName());
        }
        for (final String eachPropertyName : propOrder) {
            final FieldFormat field = unorderedFormat.getField(eachPropertyName);
            if (field == null) {
                continue;
            }
            partFormat.addField(field);
        }
    }

    /**
     * Reads the nested table stored under the part's name in allParametersRecord and converts its
     * rec() into an instance of the part class. Every bean property is then read through its
     * getter into a map keyed by display name, and the values are appended to args in property
     * order. A name in that order with no readable property contributes null. A getter that fails
     * is logged and skipped; a conversion failure is logged and nothing is appended.
     */
    public void addArgumentValuesFromTo(final DataRecord allParametersRecord, final List<Object> args) {
        final Class<?> partClass = this.getTypeClass();
        final DataRecord partRecord = allParametersRecord.getDataTable(this.getFieldName()).rec();
        try {
            final Object result = new GenericTableConverter(this.getFieldName(), partClass, null, true, Object.class).instantiateFrom(partRecord);
            final Map<String, Object> valuesByName = new HashMap<String, Object>();
            final BeanInfo bi = BeanPropertiesFieldConverter.getBeanInfo(partClass, Object.class);
            // In java.beans the display name defaults to the programmatic property name, which is
            // what lets these keys match propOrder entries and record field names.
            for (int i = 0; i < bi.getPropertyDescriptors().length; ++i) {
                final PropertyDescriptor pd = bi.getPropertyDescriptors()[i];
                try {
                    final Object value = pd.getReadMethod().invoke(result);
                    valuesByName.put(pd.getDisplayName(), value);
                } catch (IllegalAccessException ex) {
                    SoapLog.GENERIC.warn(ex, ex);
                } catch (IllegalArgumentException ex2) {
                    SoapLog.GENERIC.warn(ex2, ex2);
                } catch (InvocationTargetException ex3) {
                    SoapLog.GENERIC.warn(ex3, ex3);
                }
            }
            // The order is computed against partRecord, so the fallback uses the field order of
            // the record that was just converted.
            final Collection<String> propOrder = this.getOrderedPropertyNames(partClass, partRecord);
            for (final String eachPropertyName : propOrder) {
                args.add(valuesByName.get(eachPropertyName));
            }
        } catch (AggreGateConversionException ex4) {
            SoapLog.GENERIC.error(ex4, ex4);
        }
    }

    public DataTable convertToDataTable(final Object object, final TableFormat aTableFormat) {
        this.getTypeClass();
        return null;
    }
}
