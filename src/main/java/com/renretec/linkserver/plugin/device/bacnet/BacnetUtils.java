/*
 * Turns property values read from a remote BACnet device into sorted variable definitions, and
 * converts between each variable name and the object and property it stands for. A shared, ordered
 * list of format converters, filled once in the static block, is searched by value class to build
 * each variable's table format. Variable names carry the object type, instance and property
 * numbers after the "_" spacer, and pid and oid parse them back, so the two encodings must change
 * together. Further helpers build the property references to read, read a device's object list,
 * and map enabled asset groups back to object identifiers.
 */
package com.renretec.linkserver.plugin.device.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.obj.ObjectProperties;
import com.serotonin.bacnet4j.obj.PropertyTypeDefinition;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.BACnetError;
import com.serotonin.bacnet4j.type.constructed.ObjectPropertyReference;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.util.DiscoveryUtils;
import com.serotonin.bacnet4j.util.PropertyReferences;
import com.serotonin.bacnet4j.util.PropertyValues;
import com.serotonin.bacnet4j.util.RequestUtils;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.plugin.device.bacnet.converting.DriverFormatConverter;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCAccumulatorRecord;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCActionCommand;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCActionList;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCAddressBinding;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCAmbiguousValue;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCBDateRange;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCBitString;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCBoolean;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCCalendarEntry;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCCharacterString;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCClientCov;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCCovSubscription;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCDailySchedule;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCDate;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCDateTime;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCDestination;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCDeviceObjectPropertyReference;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCDeviceObjectReference;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCEnumerated;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCEventLogRecord;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCEventParameter;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCLogMultipleRecord;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCLogRecord;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCObjectIdentifier;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCObjectPropertyReference;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCPrescale;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCPriorityArray;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCPropertyReference;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCReadAccessResult;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCReadAccessSpecification;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCReal;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCRecipient;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCScale;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCSequenceOf;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCSessionKey;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCSetpointReference;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCShedLevel;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCSignedInteger;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCSpecialEvent;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCTime;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCTimeStamp;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCUnsignedInteger;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCVtSession;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCWeekNDay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.WordUtils;
import org.apache.log4j.Logger;

public class BacnetUtils {

    public static final Logger LOGGER = Logger.getLogger("ag.device.bacnet");

    /**
     * Filled only through register, which puts each converter ahead of the first converter for a
     * supertype of its value class. findConverter returns the first match, so a converter for a
     * subtype is found before one for any of its supertypes.
     */
    public static final List<DriverFormatConverter> CONVERTERS = new ArrayList<>();
    /**
     * Separates the four parts of an encoded variable name. Because pid and oid split on it, the
     * property-name part must not contain it.
     */
    public static final String SPACER = "_";

    static {
        // Order here matters only between converters with unrelated value classes. Where one class
        // extends another, register puts the subtype's converter first whatever the order of these
        // calls.
        register(FCBitString.INSTANCE);
        register(FCEnumerated.INSTANCE);
        register(FCTimeStamp.INSTANCE);
        register(FCUnsignedInteger.INSTANCE);
        register(FCCharacterString.INSTANCE);
        register(FCObjectIdentifier.INSTANCE);
        register(FCTime.INSTANCE);
        register(FCDate.INSTANCE);
        register(FCDateTime.INSTANCE);
        register(FCBoolean.INSTANCE);
        register(FCReal.INSTANCE);
        register(FCCalendarEntry.INSTANCE);
        register(FCBDateRange.INSTANCE);
        register(FCWeekNDay.INSTANCE);
        register(FCActionCommand.INSTANCE);
        register(FCActionList.INSTANCE);
        register(FCAmbiguousValue.INSTANCE);
        register(FCSignedInteger.INSTANCE);
        register(FCDeviceObjectPropertyReference.INSTANCE);
        register(FCShedLevel.INSTANCE);
        register(FCSessionKey.INSTANCE);
        register(FCRecipient.INSTANCE);
        register(FCAddressBinding.INSTANCE);
        register(FCCovSubscription.INSTANCE);
        register(FCObjectPropertyReference.INSTANCE);
        register(FCPropertyReference.INSTANCE);
        register(FCReadAccessSpecification.INSTANCE);
        register(FCDestination.INSTANCE);
        register(FCDailySchedule.INSTANCE);
        register(FCDeviceObjectReference.INSTANCE);
        register(FCClientCov.INSTANCE);
        register(FCSetpointReference.INSTANCE);
        register(FCScale.INSTANCE);
        register(FCPrescale.INSTANCE);
        register(FCAccumulatorRecord.INSTANCE);
        register(FCReadAccessResult.INSTANCE);
        register(FCSpecialEvent.INSTANCE);
        register(FCLogRecord.INSTANCE);
        register(FCEventLogRecord.INSTANCE);
        register(FCLogMultipleRecord.INSTANCE);
        register(FCEventParameter.INSTANCE);
        register(FCPriorityArray.INSTANCE);
        register(FCSequenceOf.INSTANCE);
        register(FCVtSession.INSTANCE);
    }

    /**
     * Inserts a space at each lowercase-to-uppercase boundary, then capitalizes every word, so
     * "remoteDeviceIp" becomes "Remote Device Ip". Digits and runs of capitals are not split.
     */
    public static String toDescription(String name) {
        return WordUtils.capitalize(name.replaceAll("([a-z])([A-Z])", "$1 $2"));
    }

    /**
     * Capitalizes each whitespace-separated word of the identifier's text, removes all whitespace
     * and lowercases the first letter, so text such as "present value" becomes "presentValue".
     */
    public static String propertyName(PropertyIdentifier pid) {
        return WordUtils.uncapitalize(WordUtils.capitalize(pid.toString()).replaceAll("\\s", ""));
    }

    /**
     * Joins the name, object type number, instance number and property number with the spacer.
     * Name n with type 2, instance 7 and property 85 gives "n_2_7_85".
     */
    public static String propertyEncodedName(PropertyIdentifier pid, ObjectIdentifier oid) {
        return propertyName(pid) + SPACER +
                oid.getObjectType().intValue() + SPACER +
                oid.getInstanceNumber() + SPACER +
                pid.intValue();
    }

    /**
     * Builds one variable definition for each property whose value has a converter, then sorts
     * them by group and, within a group, by the property's position in ObjectProperties' list for
     * that object type. BACnet error values get no format and are dropped without a log entry.
     * Values with no converter are logged and dropped.
     */
    public static List<VariableDefinition> variableDefinitionsFor(PropertyValues propertyValues) {
        List<VariableDefinition> result = new ArrayList<>();
        for (ObjectPropertyReference propertyReference : propertyValues) {
            ObjectIdentifier oid = propertyReference.getObjectIdentifier();
            PropertyIdentifier pid = propertyReference.getPropertyIdentifier();
            String propertyDescription = WordUtils.capitalize(pid.toString());
            String propertyName = propertyName(pid);

            Encodable propertyValue = propertyValues.getNoErrorCheck(propertyReference);
            TableFormat tf = null;
            try {
                tf = createTableFormatFromProperty(propertyName, propertyDescription, propertyValue.getClass());
            } catch (IllegalStateException e) {
                String message = "Can't get converter for: " + oid +
                        " property: " + propertyName + " class: " + propertyValue.getClass();
                LOGGER.error(message, e);
            }
            if (tf != null) {
                // Device-object properties all go into the plain "remote" group. Every other
                // object gets a nested group built from its object type and identifier, which
                // keeps each object's properties together.
                String group = Util.equals(oid.getObjectType(), ObjectType.device) ? "remote" :
                        ContextUtils.createGroup("remote", oid.getObjectType().toString(), oid.toString());
                // The encoded name, not the readable one, becomes the variable name, so pid and
                // oid can later recover the object and property from it.
                result.add(new VariableDefinition(
                        propertyEncodedName(pid, oid),
                        tf,
                        true,
                        true,
                        propertyDescription,
                        group)
                );
            }
        }
        // sort variable nodes
        Collections.sort(result, new Comparator<VariableDefinition>() {
            @Override
            public int compare(VariableDefinition o1, VariableDefinition o2) {
                int compareGroups = o1.getGroup().compareTo(o2.getGroup());
                if (0 == compareGroups) {
                    // Takes the object type from o1 alone, relying on entries of one group sharing
                    // an object type. Property numbers are parsed back out of the encoded names.
                    ObjectType ot = BacnetUtils.oid(o1.getName()).getObjectType();
                    List<PropertyTypeDefinition> allDefinitions = ObjectProperties.getPropertyTypeDefinitions(ot);
                    PropertyTypeDefinition d1 = ObjectProperties.getPropertyTypeDefinition(ot, BacnetUtils.pid(o1.getName()));
                    PropertyTypeDefinition d2 = ObjectProperties.getPropertyTypeDefinition(ot, BacnetUtils.pid(o2.getName()));
                    Integer d1Index = allDefinitions.indexOf(d1);
                    int d2Index = allDefinitions.indexOf(d2);
                    // Properties unknown to ObjectProperties sort after known ones. When both are
                    // unknown they compare as equal and keep their relative order.
                    if (d1Index == -1 && d2Index == -1) return 0;
                    if (d1Index == -1) return 1;
                    if (d2Index == -1) return -1;
                    return d1Index.compareTo(d2Index);
                }
                return compareGroups;
            }
        });
        return result;
    }

    /**
     * Returns null for BACnet error values so callers can skip them, and throws
     * IllegalStateException when no converter handles the class. Otherwise it asks the converter
     * chosen by findConverter for the field format.
     */
    public static TableFormat createTableFormatFromProperty(String name, String description, Class<? extends Encodable> encodableClass) {
        if (BACnetError.class.isAssignableFrom(encodableClass)) {
            return null; // Errors like: {errorClass [classCommunicationControlFailed], errorCode [noSpaceToAddObject]}
        }
        DriverFormatConverter<Encodable> converter = findConverter(encodableClass);
        if (converter != null) {
            return converter.formatFor(encodableClass, name, description);
        } else {
            throw new IllegalStateException("Can't get converter for type: " + encodableClass);
        }
    }

    /**
     * Returns one "all properties" reference per object when the remote device supports
     * ReadPropertyMultiple. In every other case it returns an empty set, including when the
     * supported services still can't be learned. The extra request is made only while those
     * services are unknown.
     */
    public static PropertyReferences specialAllPropertyReferences(LocalDevice localDevice, RemoteDevice remoteDevice, List<ObjectIdentifier> remoteObjectsIds) throws BACnetException {
        if (remoteDevice.getServicesSupported() == null) {
            // to know if remote device support ReadPropertyMultiple service
            DiscoveryUtils.getExtendedDeviceInformation(localDevice, remoteDevice);
        }

        PropertyReferences refs = new PropertyReferences();
        if (remoteDevice.getServicesSupported() != null && remoteDevice.getServicesSupported().isReadPropertyMultiple()) {
            for (ObjectIdentifier oid : remoteObjectsIds) {
                refs.add(oid, PropertyIdentifier.all);
            }
        }
        return refs;
    }

    /**
     * Builds the references locally without sending a request: for each object, every property
     * that ObjectProperties defines for its object type.
     */
    public static PropertyReferences fetchAllPropertiesReferences(List<ObjectIdentifier> remoteObjectsIds) throws BACnetException {
        PropertyReferences refs = new PropertyReferences();
        for (ObjectIdentifier oid : remoteObjectsIds) {
            for (PropertyTypeDefinition propertyTypeDefinition : ObjectProperties.getPropertyTypeDefinitions(oid.getObjectType())) {
                PropertyIdentifier propertyIdentifier = propertyTypeDefinition.getPropertyIdentifier();
                refs.add(oid, propertyIdentifier);
            }
        }
        return refs;
    }

    /**
     * Reads the objectList property of the remote device's own device object and returns its
     * entries as object identifiers.
     */
    public static List<ObjectIdentifier> readObjectList(LocalDevice localDevice, RemoteDevice remoteDevice) throws BACnetException {
        return ((SequenceOf) RequestUtils
                .sendReadPropertyAllowNull(localDevice, remoteDevice, remoteDevice.getObjectIdentifier(), PropertyIdentifier.objectList))
                .getValues();
    }

    /**
     * Returns the first registered converter whose value class equals valueClass or is a supertype
     * of it. Returns null when valueClass is null or nothing matches.
     */
    public static <T> DriverFormatConverter<T> findConverter(Class<? extends T> valueClass) {
        if (valueClass == null) {
            return null;
        }
        for (DriverFormatConverter fc : CONVERTERS) {
            if (fc.getValueClass().isAssignableFrom(valueClass)) {
                return fc;
            }
        }
        return null;
    }

    /**
     * Parses the fourth spacer-separated part as the property number. A name with fewer than four
     * parts throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
     * NumberFormatException.
     */
    public static PropertyIdentifier pid(String variableName) {
        String[] strings = variableName.split(SPACER);
        return new PropertyIdentifier(Integer.valueOf(strings[3]));
    }

    /**
     * Rebuilds the identifier from the second and third parts, the object type number and the
     * instance number, so "n_2_7_85" gives type 2, instance 7.
     */
    public static ObjectIdentifier oid(String variableName) {
        String[] strings = variableName.split(SPACER);
        return new ObjectIdentifier(new ObjectType(Integer.valueOf(strings[1])), Integer.valueOf(strings[2]));
    }

    /**
     * Looks for the group whose id is the object type's number as text. If none exists, it appends
     * one with that id and the type's text as description, so repeated calls for one type return
     * the same group.
     */
    public static DeviceAssetDefinition getOrAddTypeGroup(LinkedList<DeviceAssetDefinition> groups, ObjectType objectType) {
        String objectTypeCode = String.valueOf(objectType.intValue());
        for (DeviceAssetDefinition group : groups) {
            if (group.getId().equals(objectTypeCode)) {
                return group;
            }
        }
        String description = objectType.toString();
        DeviceAssetDefinition groupDef = new DeviceAssetDefinition(objectTypeCode, description);
        groups.add(groupDef);
        return groupDef;
    }

    /**
     * Turns the tree of type groups and instance children back into object identifiers: a type
     * group's id is parsed as the object type number and each child's id as the instance number. A
     * child counts only when both it and its type group are enabled, and any non-numeric id throws
     * NumberFormatException.
     */
    public static List<ObjectIdentifier> enabledObjects(List<DeviceAssetDefinition> groups) {
        List<ObjectIdentifier> enabledObjectsIds = new ArrayList<>();
        for (DeviceAssetDefinition gType : groups) {
            if (gType.isEnabled() && !gType.getChildren().isEmpty()) {
                for (DeviceAssetDefinition gInstance : gType.getChildren()) {
                    if (gInstance.isEnabled()) {
                        enabledObjectsIds.add(new ObjectIdentifier(new ObjectType(Integer.valueOf(gType.getId())), Integer.valueOf(gInstance.getId())));
                    }
                }
            }
        }
        return enabledObjectsIds;
    }

    /**
     * Skips a converter that equals one already listed. Otherwise it inserts the converter before
     * the first converter for the same class or a supertype, or appends it when there is none.
     * With [A for Number], registering B for Integer gives [B, A].
     */
    private static void register(DriverFormatConverter converter) {
        if (!CONVERTERS.contains(converter)){
            // put the converter before any converter that handles a superclass of its value class
            int i = 0;
            for (DriverFormatConverter fc : CONVERTERS) {
                if (fc.getValueClass().isAssignableFrom(converter.getValueClass())){
                    break;
                }
                i++;
            }
            CONVERTERS.add(i, converter);
        }
    }
}
