/*
 * Converts an ActionCommand to a one-row table and back. The device and object identifiers and the
 * property identifier are nested as tables made by other converters. The property value can be any
 * Encodable, so it is kept twice: as readable text for display, and as class name plus encoded
 * bytes through the base helpers. Only the encoded form is read back. The action list converter
 * reuses this format, which is why toTable writes into whatever format it is given.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.ActionCommand;
import com.serotonin.bacnet4j.type.enumerated.DoorStatus;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCActionCommand extends BacnetFormatConverter<ActionCommand> {
    
    public static final String V_DEVICE_IDENTIFIER = "deviceIdentifier";
    public static final String V_OBJECT_IDENTIFIER = "objectIdentifier";
    public static final String V_POST_DELAY = "postDelay";
    public static final String V_PRIORITY = "priority";
    public static final String V_PROPERTY_ARRAY_INDEX = "propertyArrayIndex";
    public static final String V_PROPERTY_VALUE = "propertyValue";
    public static final String V_QUIT_ON_FAILURE = "quitOnFailure";
    public static final String V_WRITE_SUCCESSFUL = "writeSuccessful";
    
    
    /**
     * Allows one record per table, and the action list converter clones this format for its rows.
     */
    public static TableFormat FORMAT = new TableFormat(1, 1);
    static {
        
        // Sample command used only to make the default nested tables for the identifier fields
        // below.
        ActionCommand def = new ActionCommand(new ObjectIdentifier(ObjectType.device, 12), new ObjectIdentifier(ObjectType.accessDoor, 9), PropertyIdentifier.objectName, new UnsignedInteger(0), new DoorStatus(9), new UnsignedInteger(0), new UnsignedInteger(2), new com.serotonin.bacnet4j.type.primitive.Boolean(true), new com.serotonin.bacnet4j.type.primitive.Boolean(true));
        
        FORMAT.addField('T', V_DEVICE_IDENTIFIER, desc(V_DEVICE_IDENTIFIER), FCObjectIdentifier.INSTANCE.toTable(def.getDeviceIdentifier()));
        FORMAT.addField('T', V_OBJECT_IDENTIFIER, desc(V_OBJECT_IDENTIFIER), FCObjectIdentifier.INSTANCE.toTable(def.getObjectIdentifier()));
        // The key "propertyIdentifier" is written as a literal here and in toTable and toBean, so
        // all three must stay the same.
        FORMAT.addField('T', "propertyIdentifier", desc("propertyIdentifier"), FCEnumerated.INSTANCE.toTable(def.getPropertyIdentifier(), FCEnumerated.FORMAT_PROPERTY_IDENTIFIER));
        // Null default, with the extra flag, for the optional array index.
        FORMAT.addField('L', V_PROPERTY_ARRAY_INDEX, desc(V_PROPERTY_ARRAY_INDEX), null, true);
        FORMAT.addField('L', V_POST_DELAY, desc(V_POST_DELAY));
        // Text form only; toBean ignores this field.
        FORMAT.addField('S', V_PROPERTY_VALUE, desc(V_PROPERTY_VALUE));
        // Adds the hidden class-name and byte fields that encodeToRecord fills and
        // decodeFromRecord reads.
        addEncodableFieldSet(FORMAT);
        FORMAT.addField('L', V_PRIORITY, desc(V_PRIORITY));
        // These flags map to BACnet Boolean primitives, which are written with their full name so
        // they are not confused with java.lang.Boolean.
        FORMAT.addField('B', V_QUIT_ON_FAILURE, desc(V_QUIT_ON_FAILURE));
        FORMAT.addField('B', V_WRITE_SUCCESSFUL, desc(V_WRITE_SUCCESSFUL));
        
    }
    
    public static final FCActionCommand INSTANCE = new FCActionCommand();
    
    public FCActionCommand() {
        super(ActionCommand.class);
    }
    
    @Override
    public TableFormat formatFor(Class<? extends ActionCommand> encodableClass, String name, String description) {
        return FORMAT;
    }
    
    @Override
    public DataTable toTable(ActionCommand value, TableFormat format) {
        
        // The record is built on the format passed in, so a caller's format must hold every field
        // set below.
        DataRecord rec = new DataRecord(format);
        
        rec.setValue(V_DEVICE_IDENTIFIER, FCObjectIdentifier.INSTANCE.toTable(value.getDeviceIdentifier()));
        rec.setValue(V_OBJECT_IDENTIFIER, FCObjectIdentifier.INSTANCE.toTable(value.getObjectIdentifier()));
        rec.setValue("propertyIdentifier", FCEnumerated.INSTANCE.toTable(value.getPropertyIdentifier(), FCEnumerated.FORMAT_PROPERTY_IDENTIFIER));
        // The array index is optional; the field is nullable
        rec.setValue(V_PROPERTY_ARRAY_INDEX, value.getPropertyArrayIndex() == null ? null : value.getPropertyArrayIndex().longValue());
        rec.setValue(V_POST_DELAY, value.getPostDelay().longValue());
        // toString gives only the display text; the next call stores the form that can be decoded.
        rec.setValue(V_PROPERTY_VALUE, value.getPropertyValue().toString());
        encodeToRecord(rec, value.getPropertyValue());
        rec.setValue(V_PRIORITY, value.getPriority().longValue());
        rec.setValue(V_QUIT_ON_FAILURE, value.getQuitOnFailure().booleanValue());
        rec.setValue(V_WRITE_SUCCESSFUL, value.getWriteSuccessful().booleanValue());
        
        return rec.wrap();
        
    }
    
    @Override
    public ActionCommand toBean(DataTable table) {
        
        DataRecord rec = table.rec();
        
        ObjectIdentifier deviceIdentifier = FCObjectIdentifier.INSTANCE.toBean(rec.getDataTable(V_DEVICE_IDENTIFIER));
        ObjectIdentifier objectIdentifier = FCObjectIdentifier.INSTANCE.toBean(rec.getDataTable(V_OBJECT_IDENTIFIER));
        PropertyIdentifier propertyIdentifier = (PropertyIdentifier)FCEnumerated.INSTANCE.toBean(rec.getDataTable("propertyIdentifier"));
        // A null field keeps the array index null instead of building an UnsignedInteger.
        UnsignedInteger propertyArrayIndex = rec.getLong(V_PROPERTY_ARRAY_INDEX) == null ? null : new UnsignedInteger(rec.getLong(V_PROPERTY_ARRAY_INDEX));
        UnsignedInteger postDelay = new UnsignedInteger(rec.getLong(V_POST_DELAY));
        // Rebuilds the value from the hidden class-name and byte fields, and throws
        // IllegalStateException if the class can't be loaded or decoded.
        Encodable propertyValue = decodeFromRecord(rec);
        UnsignedInteger priority = new UnsignedInteger(rec.getLong(V_PRIORITY));
        com.serotonin.bacnet4j.type.primitive.Boolean quitOnFailure = new com.serotonin.bacnet4j.type.primitive.Boolean(rec.getBoolean(V_QUIT_ON_FAILURE));
        com.serotonin.bacnet4j.type.primitive.Boolean writeSuccessful = new com.serotonin.bacnet4j.type.primitive.Boolean(rec.getBoolean(V_WRITE_SUCCESSFUL));
        
        // Arguments are passed by position, so their order must follow the ActionCommand
        // constructor; the order of fields in the table has no bearing on it.
        ActionCommand value = new ActionCommand(deviceIdentifier, objectIdentifier, propertyIdentifier, propertyArrayIndex, propertyValue, priority, postDelay, quitOnFailure, writeSuccessful);
        return value;
        
    }
    
}
