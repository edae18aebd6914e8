/*
 * Wraps a WMI scripting object reached over DCOM and turns it into aggregate DataTables.
 * Properties are read through value definitions bound to this object, each WMI variant is
 * converted by decode into a table-friendly Java value, and addTo writes one record per object.
 * Table formats are built from the property set, taking field formats from the class definition
 * when a WmiProxy is given and the object has a path. Writes go the other way, through encode and
 * setValue, which stores the variant and then calls Put_. Arrays and embedded COM objects inside
 * values are decoded into nested DataTables.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiIDispatch;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;
import com.renretec.linkserver.plugin.device.wmi.values.SWbemMethodSetProperty;
import com.renretec.linkserver.plugin.device.wmi.values.SWbemObjectPathProperty;
import com.renretec.linkserver.plugin.device.wmi.values.SWbemObjectValueDefinition;
import com.renretec.linkserver.plugin.device.wmi.values.SWbemPropertySetProperty;
import com.renretec.linkserver.plugin.device.wmi.values.StringValueDefinition;
import com.renretec.linkserver.plugin.device.wmi.values.VariantProperty;
import com.renretec.linkserver.plugin.device.wmi.values.WmiBooleanQualifier;
import com.renretec.linkserver.plugin.device.wmi.values.WmiValue;
import com.renretec.linkserver.plugin.device.wmi.values.WmiValueDefinition;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JICurrency;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIUnsignedByte;
import org.jinterop.dcom.core.JIUnsignedInteger;
import org.jinterop.dcom.core.JIUnsignedShort;
import org.jinterop.dcom.core.JIVariant;

public abstract class WmiObject {

    /**
     * The wrapped COM value that every property read, method call and path lookup goes through; a
     * null source is what isNull reports.
     */
    protected WmiVariant source;

    public WmiObject(WmiVariant value) {
        super();
        this.source = value;
    }

    /**
     * Relies on JIVariant.makeVariant returning null for a Java class it cannot map; that case
     * becomes a WmiException naming the class instead of a variant.
     */
    public static WmiVariant encode(Object value) throws WmiException {
        JIVariant variant = JIVariant.makeVariant(value);

        if (variant == null) {
            throw new WmiException("Unsupported class: " + value.getClass());
        }

        return new WmiVariant(variant);
    }

    /**
     * Maps the variant's content to the Java type the table expects by checking the wrapped
     * object's class in turn. Strings are parsed only when a field format asks for it: with ff
     * null, or with a type other than 'L' or 'D', they stay strings. So ff may be null for scalars
     * but must be given for arrays. Any type not listed here is returned unchanged.
     */
    public static Object decode(WmiVariant variant, FieldFormat ff) throws NumberFormatException, ParseException, WmiException {
        Object value = null;
        value = variant.getObject();

        if (value instanceof JICurrency) {
            JICurrency jc = (JICurrency) value;
            // Currency is a fixed-point count of ten-thousandths, so the fraction is scaled by
            // 10000: units 12 with fractional units 3456 give 12.3456f. The sum is done in float
            // arithmetic.
            return new Float((float) jc.getUnits() + ((float) jc.getFractionalUnits()) / (float) 10000.0);
        }

        if (value instanceof JIString) {
            String string = ((JIString) value).getString();

            if (ff == null) {
                return string;
            }

            // 'L' is the long field type, 'D' the date field type
            if (ff.getType() == 'L') {
                // Long(String) throws NumberFormatException for non-numeric text, which reaches
                // the caller as declared.
                return new Long(string);
            } else if (ff.getType() == 'D') {
                return parseDateOrInterval(string);
            } else {
                return string;
            }
        }

        if (value instanceof Character) {
            // Yields the character's code as an Integer, e.g. 'A' becomes 65.
            return (int) ((Character) value).charValue();
        }

        if (value instanceof Byte) {
            return ((Byte) value).intValue();
        }

        if (value instanceof JIUnsignedByte) {
            return new Integer(((JIUnsignedByte) value).getValue().intValue());
        }

        if (value instanceof Short) {
            return ((Short) value).intValue();
        }

        if (value instanceof JIUnsignedShort) {
            return new Integer(((JIUnsignedShort) value).getValue().intValue());
        }

        if (value instanceof JIUnsignedInteger) {
            // Unsigned 32-bit values can exceed Integer.MAX_VALUE, hence Long here, while the
            // smaller unsigned types fit in Integer.
            return new Long(((JIUnsignedInteger) value).getValue().longValue());
        }

        if (value instanceof Double) {
            // Doubles are narrowed to Float, so digits beyond float precision are dropped.
            return new Float(((Double) value).doubleValue());
        }

        if (value instanceof JIArray) {
            JIArray jiArray = (JIArray) value;

            Object[] array = (Object[]) jiArray.getArrayInstance();
            // The element table takes its single column format from the first field of the
            // DataTable held as the field's default value, so an array field must carry a
            // DataTable default; each element then becomes one record.
            TableFormat tf = new TableFormat(((DataTable) ff.getDefaultValue()).getFormat(0));
            DataTable table = new DataTable(tf);

            for (Object each : array) {
                // Only elements whose class is exactly JIVariant are decoded; anything else is
                // logged and left out, so the table may have fewer records than the array has
                // elements.
                if (!each.getClass().equals(JIVariant.class)) {
                    Logger.getLogger("ag.device.wmi").warn("Unexpected value (expected a JIVariant, but got " + each.getClass().getName() + ") in array " + value + "(field " + ff.getName() + ")");
                    continue;
                }

                JIVariant variantValue = (JIVariant) each;

                // Elements are decoded recursively with the same field format, so a string element
                // is parsed according to the array field's type.
                table.addRecord(new Object[] { decode(new WmiVariant(variantValue), ff) });
            }

            return table;
        }

        if (value instanceof IJIComObject) {
            // An embedded object is wrapped as an SWbemObject and flattened into its own
            // one-record table, with field formats taken from its own properties since no proxy is
            // passed.
            return new SWbemObject(variant).asDataTable();

        }

        return value;
    }

    public IJIComObject asComObject() throws WmiException {
        return getSource().asComObject();
    }

    public boolean isAbstract() throws WmiException {
        // Reads the Abstract qualifier, passing false as its default.
        return new WmiBooleanQualifier(this, "Abstract", new Boolean(false)).get();
    }

    public SWbemSet<SWbemProperty> getProperties() throws WmiException {
        return (SWbemSet) new SWbemPropertySetProperty(this, "Properties_").get();
    }

    public SWbemObjectPath getPath() throws WmiException {
        return new SWbemObjectPathProperty(this, "Path_").get();
    }

    /**
     * Any exception, not only WmiException, is swallowed here, so this can feed error messages and
     * the path column without failing the caller.
     */
    public String getIdSafely() {
        try {
            return getId();
        } catch (Exception ex) {
            return "<Unknown WMI Object>";
        }
    }

    public String getId() throws WmiException {
        return getPath().getRelativePath();
    }

    public String getNamespace() throws WmiException {
        return getPath().getNamespace();
    }

    public String getClassName() throws WmiException {
        return getPath().getClassName();
    }

    /**
     * Walks the full property set and keeps the properties flagged as keys, in the set's order; an
     * object without keys gives an empty list.
     */
    public List<SWbemProperty> getKeyProperties() throws WmiException {
        SWbemSet propertySet = getProperties();
        List<SWbemProperty> propertyList = propertySet.asList();
        List<SWbemProperty> keyProperties = new LinkedList<SWbemProperty>();

        for (SWbemProperty each : propertyList) {
            if (each.isKey()) {
                keyProperties.add(each);
            }
        }

        return keyProperties;
    }

    public SWbemQualifierSet getQualifiers() throws WmiException {
        return new SWbemQualifierSetProperty(this, "Qualifiers_").get();
    }

    /**
     * Joins the path keys into one condition string, e.g. keys Name=a and Id=7 give Name="a" and
     * Id="7"; pair order follows the map's iteration order.
     */
    public String getKeysString() throws WmiException {
        Map<String, String> keys = getPath().getKeys().asMap();

        if (keys.isEmpty()) {
            return "";
        }

        String keysString = "";

        for (Map.Entry<String, String> each : keys.entrySet()) {
            // Adds the separator before every pair except the first, keyed on whether anything has
            // been written yet.
            keysString += keysString.isEmpty() ? "" : " and ";
            keysString += each.getKey() + "=\"" + each.getValue() + "\"";
        }

        return keysString;
    }

    /**
     * The property name doubles as the record's field name, so the record's format needs a field
     * with exactly that name.
     */
    public void writePropertyNamedAsTo(String propertyName, FieldFormat fieldFormat, DataRecord record) throws WmiException, NumberFormatException, ParseException {
        Object convertedValue = getPropertyAsTableFieldValue(propertyName, fieldFormat);

        record.setValue(propertyName, convertedValue);
    }

    public void setPropertyValue(Object valueObject, FieldFormat fieldFormat) throws WmiException {
        // The target property is named by the field format rather than passed separately.
        setValue(fieldFormat.getName(), encode(valueObject));
    }

    public void setValue(String nameString, WmiVariant value) throws WmiException {
        // Setting the property changes only the local object; the Put_ call that follows writes it
        // back through WMI, so each setValue also issues a Put_ call.
        createJIVariantProperty(nameString).set(value);
        callMethodA("Put_", new Object[0]);
    }

    /**
     * Read failures of any kind are rewrapped with the property name and the object's id; a null
     * variant returns null at once, so decode never sees an empty value.
     */
    public Object getPropertyAsTableFieldValue(String propertyName, FieldFormat fieldFormat) throws NumberFormatException, ParseException, WmiException {
        WmiVariant variant;

        try {
            variant = new VariantProperty(this, propertyName).get();
        } catch (Exception e) {
            throw new WmiException("Exception while reading property " + propertyName + " in " + getIdSafely() + ": " + e.getMessage(), e);
        }

        if (variant.isNull()) {
            return null;
        }
        return decode(variant, fieldFormat);
    }

    public static Object parseDateOrInterval(String string) throws ParseException {
        // Tells the two string forms apart by the character four from the end: an interval ends
        // with ':' and three digits, a timestamp with a sign and a three-digit minute offset. A
        // string shorter than four characters throws StringIndexOutOfBoundsException.
        if (string.charAt(string.length() - 4) == ':') {
            return parseInterval(string);
        } else {
            return parseDate(string);
        }
    }

    public static Object parseDate(String dateString) throws ParseException {
        String basePattern = "yyyyMMddHHmmss.SSSSSS";
        // The six fraction digits are microseconds; only the first three, the milliseconds, are
        // parsed.
        String parsedPattern = basePattern.substring(0, basePattern.length() - 3);
        // The first 18 characters cover date, time and milliseconds; positions 18 to 20 hold the
        // remaining microsecond digits and are skipped.
        String basePart = dateString.substring(0, parsedPattern.length());

        // The sign sits right after the full 21-character fraction and the offset in minutes runs
        // from there to the end of the string.
        String offsetSign = dateString.substring(basePattern.length(), basePattern.length() + 1);
        String offsetPart = dateString.substring(basePattern.length() + 1);
        int offsetMinutes = Integer.parseInt(offsetPart);
        // SimpleDateFormat's Z expects a signed hhmm offset, so the minute count is split: an
        // offset of 090 gives 1 hour and 30 minutes, written as +0130.
        int offsetHours = offsetMinutes / 60;

        offsetMinutes -= offsetHours * 60;
        offsetPart = offsetSign + String.format("%02d", new Integer(offsetHours)) + String.format("%02d", new Integer(offsetMinutes));

        String offsetPattern = "Z";

        // A new formatter is built on each call in the default time zone, but the explicit offset
        // decides the parsed instant.
        DateFormat dfm = new SimpleDateFormat(parsedPattern + offsetPattern);

        return dfm.parse(basePart + offsetPart);
    }

    public static Object parseInterval(String intervalString) throws ParseException {
        // Of the six fraction digits (microseconds) only the first three, the milliseconds, are
        // parsed.
        String basePattern = "DDDDDDDDHHmmss.SSS";
        // Keeps the eight day digits, the time and the milliseconds, dropping the remaining
        // microsecond digits and the trailing colon part.
        String basePart = intervalString.substring(0, basePattern.length());
        DateFormat dfm = new SimpleDateFormat(basePattern);
        // UTC keeps the fields from being shifted by the local zone, so the parsed Date's
        // milliseconds equal the interval length less one day: 00000002010000.000 parses to one
        // day and one hour, and the added day makes it two days and one hour.
        dfm.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = dfm.parse(basePart);

        // Adds back the one day that day-in-year numbering starts from.
        return new Date(date.getTime() + 3600 * 1000 * 24);
    }

    /**
     * Linear, case-sensitive search by exact name over the property set; returns null when no
     * property matches.
     */
    public SWbemProperty getSWbemProperty(String nameString) throws WmiException {
        List<SWbemProperty> propertyList = getProperties().asList();

        for (SWbemProperty each : propertyList) {
            if (each.getName().equals(nameString)) {
                return each;
            }
        }

        return null;
    }

    public TableFormat buildTableFormat(WmiProxy wmiProxy) throws WmiException {
        // An object without a path has no class to look up, so its own properties serve as the
        // class definition; otherwise the class is fetched by name through the proxy.
        WmiObject clazz = getPath().isNull() ? this : wmiProxy.requestClass(getClassName());
        SWbemSet<SWbemProperty> classProperties = clazz.getProperties();

        return buildTableFormatBasic(classProperties.asMapByName());
    }

    public TableFormat buildTableFormat() throws WmiException {
        return buildTableFormatBasic(null);
    }

    /**
     * Fields follow the order of this object's properties, but each field format comes from the
     * class property of the same name, so the map has to contain every instance property name. A
     * null or empty map makes the object its own source of formats.
     */
    public TableFormat buildTableFormatBasic(Map<String, SWbemProperty> classPropertiesByName) throws WmiException {
        SWbemSet<SWbemProperty> propertySet = getProperties();

        if (classPropertiesByName == null || classPropertiesByName.isEmpty()) {
            classPropertiesByName = propertySet.asMapByName();
        }

        if (propertySet == null) {
            throw new WmiException("Unable to get properties of " + getIdSafely());
        }

        TableFormat format = new TableFormat();

        // A null property set yields a format with no fields rather than an error.
        if (propertySet.isNull()) {
            return format;
        }

        List<SWbemProperty> properties = propertySet.asList();

        for (SWbemProperty eachProperty : properties) {
            SWbemProperty correctProperty = classPropertiesByName.get(eachProperty.getName());

            format.addField(correctProperty.createFieldFormat());
        }

        return format;
    }

    /**
     * Unlike getIdSafely, only WmiException is caught here, and the failure is logged before the
     * placeholder is returned.
     */
    public String getPathStringSafely() {
        try {
            return getPathString();
        } catch (WmiException ex) {
            Logger.getLogger("ag.device.wmi").warn("Unable to get path for " + this);
            return "<unknown object path>";
        }
    }

    public String getPathString() throws WmiException {
        return getPath().getPathProperty();
    }

    /**
     * Both overloads build a fresh WmiIDispatch over this object for each call; this one passes no
     * arguments.
     */
    public WmiVariant[] callMethodA(String nameString) throws WmiException {
        return new WmiIDispatch(this).callMethodA(nameString, new Object[0]);
    }

    public WmiVariant[] callMethodA(String nameString, Object[] parameters) throws WmiException {
        return new WmiIDispatch(this).callMethodA(nameString, parameters);
    }

    public SWbemMethodSet getMethods() throws WmiException {
        return new SWbemMethodSetProperty(this, "Methods_").get();
    }

    public SWbemMethod getMethod(String methodNameString) throws WmiException {
        // Returns null when the object has no method of that name.
        return getMethods().asMapByName().get(methodNameString);
    }

    public Collection<String> getMethodNames() throws WmiException {
        return getMethods().collectProperty(new StringValueDefinition("Name"));
    }

    public Collection<String> getPropertyNames() throws WmiException {
        return getProperties().collectProperty(new StringValueDefinition("Name"));
    }

    public boolean isNull() {
        if (source == null) {
            return true;

        }

        return false;
    }

    // ////////////////////////
    // Properties definitions
    // ////////////////////////

    public WmiVariant getSource() {
        return source;
    }

    public <T> WmiValue<T> createProperty(WmiValueDefinition<T> wmiValueDefinition) {
        // The definition binds itself to this object; the create helpers below are shorthands that
        // supply a definition for a property name and value type.
        return wmiValueDefinition.instantiateFor(this);
    }

    public WmiValue<WmiVariant> createJIVariantProperty(String propertyNameString) {
        return createProperty(new VariantValueDefinition(propertyNameString));
    }

    public WmiValue<String> createStringProperty(String propertyNameString) {
        return createProperty(new StringValueDefinition(propertyNameString));
    }

    public WmiValue<Boolean> createBooleanProperty(String propertyNameString) {
        return createProperty(new BooleanValueDefinition(propertyNameString));
    }

    public WmiValue<SWbemObject> createSWbemObjectProperty(String propertyNameString) {
        return createProperty(new SWbemObjectValueDefinition(propertyNameString));
    }

    public WmiValue<Integer> createIntegerProperty(String propertyNameString) {
        return createProperty(new IntegerValueDefinition(propertyNameString));
    }

    /**
     * Appends one record and fills it field by field from the table's format, and a field named
     * path gets the object's relative path instead of a WMI property. The record is added before
     * any value is read, so when a conversion fails, the exception, wrapped with the property
     * name, leaves the partly filled record in the table.
     */
    public void addTo(DataTable dataTable) throws WmiException {
        TableFormat tableFormat = dataTable.getFormat();
        DataRecord record = dataTable.addRecord();

        for (FieldFormat eachField : tableFormat.getFields()) {
            String propertyName = eachField.getName();

            if (propertyName.equals("path")) {
                record.setValue("path", getIdSafely());
                continue;
            }

            try {
                writePropertyNamedAsTo(propertyName, eachField, record);
            } catch (Exception ex) {
                throw new WmiException("Error while converting value of " + propertyName + " property" + ": " + ex.getMessage(), ex);
            }
        }

    }

    public DataTable asDataTable(WmiProxy wmiProxy) throws WmiException {
        // Formats come from the class definition through the proxy, while the overload without a
        // proxy uses this object's own properties.
        TableFormat format = buildTableFormat(wmiProxy);

        return asDataTable(format);
    }

    public DataTable asDataTable() throws WmiException {
        TableFormat format = buildTableFormat();

        return asDataTable(format);
    }

    public DataTable asDataTable(TableFormat format) throws WmiException {
        DataTable table = new DataTable(format);

        addTo(table);

        return table;
    }

    /**
     * Places each property at the index given by its ID qualifier in a list pre-filled with one
     * null per property, then removes the unused slots. Properties without an ID are left out, a
     * later property with the same ID replaces an earlier one, and an ID at or above the property
     * count throws IndexOutOfBoundsException. Example: three properties, two with IDs 0 and 2 and
     * one without, give [p0, null, p2], then [p0, p2].
     */
    public List<SWbemProperty> propertiesOrderedByIdQualifier() throws WmiException {
        List<SWbemProperty> properties = getProperties().asList();
        List<SWbemProperty> orderedProperties = new LinkedList<SWbemProperty>();

        for (int i = 0; i < properties.size(); i++) {
            orderedProperties.add(null);
        }

        for (SWbemProperty each : properties) {
            SWbemQualifier id = each.getQualifiers().getItem("ID");

            if (id == null) {
                continue;
            }

            int i = id.createIntegerProperty("Value").get().intValue();

            orderedProperties.set(i, each);
        }

        // remove(null) drops the first null and returns false once none is left, so the loop
        // clears every gap.
        while (orderedProperties.remove(null)) {
            // do nothing
        }

        return orderedProperties;
    }
}
