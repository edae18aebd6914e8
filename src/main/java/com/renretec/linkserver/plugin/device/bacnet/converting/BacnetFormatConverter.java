/*
 * Base for converters that turn BACnet4J Encodable values into DataTables and back. Each converter
 * keeps the value class it handles, and subclasses supply formatFor, toTable and toBean. The
 * static helpers let a subclass store a nested Encodable of any type as two hidden fields, its
 * class name and its encoded bytes, and later rebuild it from them. A format must get those fields
 * from addEncodableFieldSet before encodeToRecord or decodeFromRecord work on a record built on
 * it.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.AmbiguousValue;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.error.BaseError;
import com.serotonin.bacnet4j.type.eventParameter.EventParameter;
import com.serotonin.bacnet4j.type.notificationParameters.NotificationParameters;
import com.serotonin.util.queue.ByteQueue;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.ReflectUtils;

import java.lang.reflect.Constructor;
import java.math.BigInteger;

import org.apache.commons.lang.WordUtils;

public abstract class BacnetFormatConverter<T extends Encodable> implements DriverFormatConverter<T> {

    
    protected static final String V_TYPE = "type";
    
    public static final String VALUE_CLASS_NAME = "valueClassName";
    
    private static final String V_PROPERTY_VALUE_QUEUE = "propertyValueQueue";
    
    
    protected Class<T> valueClass;
    
    
    /**
     * Builds a field description by putting a space between a lowercase letter and the uppercase
     * letter after it, then capitalizing each word: "valueClassName" becomes "value Class Name"
     * and then "Value Class Name".
     */
    protected static String desc(String name) {
        return WordUtils.capitalize(name.replaceAll("([a-z])([A-Z])", "$1 $2"));
    }
    
    
    public BacnetFormatConverter(Class<T> encodableClass) {
        valueClass = encodableClass;
    }
    
    @Override
    public Class<T> getValueClass() {
        return valueClass;
    }
    
    /**
     * Asks the subclass for a format that matches the value's runtime class, passing no name and
     * no description.
     */
    public DataTable toTable(T value) {
        return toTable(value, formatFor((Class<? extends T>) value.getClass(), null, null));
    }
    
    
    /**
     * Loads the named class and builds it from one record field. It first tries a BigInteger
     * constructor given the field's long. If that step throws for any reason, it tries an int
     * constructor given the field's text parsed as an int. Text outside int range or text that
     * isn't a number then fails as well, and every failure ends as an IllegalStateException naming
     * the class.
     */
    protected static Encodable instantiateWithIntOrLong(String className, DataRecord rec, int fieldIndex) {
        
        try {
            Class<?> valueClass = Class.forName(className);
            
            
            try {
                
                Constructor<?> constructor = valueClass.getConstructor(BigInteger.class);
                return (Encodable) constructor.newInstance(BigInteger.valueOf(rec.getLong(fieldIndex)));
                
            } catch (Exception e) {
                
                Constructor<?> constructor = valueClass.getConstructor(int.class);
                return (Encodable) constructor.newInstance(Integer.valueOf(rec.getValueAsString(fieldIndex)));
                
            }
            
        } catch (Exception e) {
            
            throw new IllegalStateException("Can't instantiate " + className, e);
            
        }
        
    }
    
    /**
     * Both fields are hidden, and the byte field holds inline binary data.
     */
    protected static void addEncodableFieldSet(TableFormat format) {
        
        format.addField(FieldFormat.create(VALUE_CLASS_NAME, 'S', desc(VALUE_CLASS_NAME)).setHidden(true));
        format.addField(FieldFormat.create(V_PROPERTY_VALUE_QUEUE, 'A', desc(V_PROPERTY_VALUE_QUEUE)).setHidden(true).setInlineData(true));
    }
    
    /**
     * The record's format must already contain the fields added by addEncodableFieldSet.
     */
    protected static void encodeToRecord(DataRecord rec, Encodable encodable) {
        
        rec.setValue(VALUE_CLASS_NAME, encodable.getClass().getName());
        
        ByteQueue byteQueue;
        
        
        // An AmbiguousValue already holds raw bytes, so they are copied from its private data
        // field instead of being written again.
        if(encodable instanceof AmbiguousValue) {
            
            AmbiguousValue ambiguousValue = (AmbiguousValue)encodable;
            
            byte[] data = (byte[])ReflectUtils.getPrivateField(ambiguousValue, "data");
            
            byteQueue = new ByteQueue(data);
            
        } else {
            byteQueue = new ByteQueue();
            encodable.write(byteQueue);
        }
        
        // peekAll takes the queue's bytes without consuming them.
        rec.setValue(V_PROPERTY_VALUE_QUEUE, new Data(byteQueue.peekAll()));
        
    }
    
    
    /**
     * Reverses encodeToRecord by loading the stored class and reading the stored bytes as a
     * ByteQueue.
     */
    protected static Encodable decodeFromRecord(DataRecord rec) {
        
        String className = null;
        
        try {
            
            className = rec.getString(VALUE_CLASS_NAME);
            
            Class<?> valueClass = Class.forName(className);
            
            ByteQueue queue = new ByteQueue(rec.getData(V_PROPERTY_VALUE_QUEUE).getData());
            
            Encodable deserialized;
            
            
            // Any stored class that is, or extends, one of these three types is built by that
            // type's static factory from the bytes. Every other class needs a public constructor
            // that takes a ByteQueue.
            if(BaseError.class.isAssignableFrom(valueClass)) {
                
                deserialized = BaseError.createBaseError(queue);
                
            } else if(NotificationParameters.class.isAssignableFrom(valueClass)) {
                
                deserialized = NotificationParameters.createNotificationParameters(queue);
                
            } else if(EventParameter.class.isAssignableFrom(valueClass)) {
                
                deserialized = EventParameter.createEventParameter(queue);
                
            } else {
                
                Constructor<? extends Encodable> c = (Constructor<? extends Encodable>)valueClass.getConstructor(ByteQueue.class);
                
                deserialized = c.newInstance(queue);
                
            }
            
            return deserialized;
            
        } catch (Exception e) {
            
            // className is still null only if reading the class name failed, so the message then
            // uses a generic name.
            String message = String.format("Can't decode %s from ByteQueue", className == null ? "Encodable" : className);
            
            throw new IllegalStateException(message, e);
        }
        
    }
    
}
