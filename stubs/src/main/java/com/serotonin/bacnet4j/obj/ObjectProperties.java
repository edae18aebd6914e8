// Stand-in for the ObjectProperties class of the BACnet4J stack (not served by any registry): the
// standard properties of each BACnet object type (0 to 30), in their standard order, with the class
// of their values.
package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.type.AmbiguousValue;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.AccumulatorRecord;
import com.serotonin.bacnet4j.type.constructed.ActionList;
import com.serotonin.bacnet4j.type.constructed.AddressBinding;
import com.serotonin.bacnet4j.type.constructed.CalendarEntry;
import com.serotonin.bacnet4j.type.constructed.CovSubscription;
import com.serotonin.bacnet4j.type.constructed.DailySchedule;
import com.serotonin.bacnet4j.type.constructed.DateRange;
import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.constructed.Destination;
import com.serotonin.bacnet4j.type.constructed.DeviceObjectPropertyReference;
import com.serotonin.bacnet4j.type.constructed.DeviceObjectReference;
import com.serotonin.bacnet4j.type.constructed.EventLogRecord;
import com.serotonin.bacnet4j.type.constructed.EventTransitionBits;
import com.serotonin.bacnet4j.type.constructed.LimitEnable;
import com.serotonin.bacnet4j.type.constructed.LogMultipleRecord;
import com.serotonin.bacnet4j.type.constructed.LogRecord;
import com.serotonin.bacnet4j.type.constructed.LogStatus;
import com.serotonin.bacnet4j.type.constructed.ObjectPropertyReference;
import com.serotonin.bacnet4j.type.constructed.ObjectTypesSupported;
import com.serotonin.bacnet4j.type.constructed.Prescale;
import com.serotonin.bacnet4j.type.constructed.PriorityArray;
import com.serotonin.bacnet4j.type.constructed.ReadAccessResult;
import com.serotonin.bacnet4j.type.constructed.ReadAccessSpecification;
import com.serotonin.bacnet4j.type.constructed.Scale;
import com.serotonin.bacnet4j.type.constructed.ServicesSupported;
import com.serotonin.bacnet4j.type.constructed.SetpointReference;
import com.serotonin.bacnet4j.type.constructed.ShedLevel;
import com.serotonin.bacnet4j.type.constructed.SpecialEvent;
import com.serotonin.bacnet4j.type.constructed.StatusFlags;
import com.serotonin.bacnet4j.type.constructed.TimeStamp;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.DeviceStatus;
import com.serotonin.bacnet4j.type.enumerated.DoorAlarmState;
import com.serotonin.bacnet4j.type.enumerated.DoorStatus;
import com.serotonin.bacnet4j.type.enumerated.DoorValue;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;
import com.serotonin.bacnet4j.type.enumerated.EventState;
import com.serotonin.bacnet4j.type.enumerated.EventType;
import com.serotonin.bacnet4j.type.enumerated.FileAccessMethod;
import com.serotonin.bacnet4j.type.enumerated.LifeSafetyMode;
import com.serotonin.bacnet4j.type.enumerated.LifeSafetyOperation;
import com.serotonin.bacnet4j.type.enumerated.LifeSafetyState;
import com.serotonin.bacnet4j.type.enumerated.LoggingType;
import com.serotonin.bacnet4j.type.enumerated.Maintenance;
import com.serotonin.bacnet4j.type.enumerated.NodeType;
import com.serotonin.bacnet4j.type.enumerated.NotifyType;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.Polarity;
import com.serotonin.bacnet4j.type.enumerated.ProgramRequest;
import com.serotonin.bacnet4j.type.enumerated.ProgramState;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.enumerated.Reliability;
import com.serotonin.bacnet4j.type.enumerated.Segmentation;
import com.serotonin.bacnet4j.type.enumerated.ShedState;
import com.serotonin.bacnet4j.type.enumerated.SilencedState;
import com.serotonin.bacnet4j.type.primitive.Boolean;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.Date;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.SignedInteger;
import com.serotonin.bacnet4j.type.primitive.Time;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectProperties
{
  private static final Map<Integer, List<PropertyTypeDefinition>> DEFINITIONS = new HashMap<Integer, List<PropertyTypeDefinition>>();
  
  private static ObjectType type;
  
  private static void add(PropertyIdentifier pid, Class<? extends Encodable> clazz, boolean required)
  {
    add(pid, clazz, false, required);
  }
  
  private static void add(PropertyIdentifier pid, Class<? extends Encodable> clazz, boolean sequence, boolean required)
  {
    List<PropertyTypeDefinition> list = DEFINITIONS.get(type.intValue());
    if (list == null)
    {
      list = new ArrayList<PropertyTypeDefinition>();
      DEFINITIONS.put(type.intValue(), list);
    }
    list.add(new PropertyTypeDefinition(type, pid, clazz, sequence, required));
  }
  
  private static void start(ObjectType objectType)
  {
    type = objectType;
    add(PropertyIdentifier.objectIdentifier, ObjectIdentifier.class, true);
    add(PropertyIdentifier.objectName, CharacterString.class, true);
    add(PropertyIdentifier.objectType, ObjectType.class, true);
  }
  
  private static void status()
  {
    add(PropertyIdentifier.statusFlags, StatusFlags.class, true);
    add(PropertyIdentifier.eventState, EventState.class, true);
    add(PropertyIdentifier.reliability, Reliability.class, false);
    add(PropertyIdentifier.outOfService, Boolean.class, true);
  }
  
  private static void intrinsicReporting()
  {
    add(PropertyIdentifier.timeDelay, UnsignedInteger.class, false);
    add(PropertyIdentifier.notificationClass, UnsignedInteger.class, false);
    add(PropertyIdentifier.eventEnable, EventTransitionBits.class, false);
    add(PropertyIdentifier.ackedTransitions, EventTransitionBits.class, false);
    add(PropertyIdentifier.notifyType, NotifyType.class, false);
    add(PropertyIdentifier.eventTimeStamps, TimeStamp.class, true, false);
  }
  
  private static void analog(ObjectType objectType, boolean commandable)
  {
    start(objectType);
    add(PropertyIdentifier.presentValue, Real.class, true);
    add(PropertyIdentifier.description, CharacterString.class, false);
    if (objectType.intValue() == ObjectType.analogInput.intValue())
    {
      add(PropertyIdentifier.deviceType, CharacterString.class, false);
    }
    status();
    if (objectType.intValue() == ObjectType.analogInput.intValue())
    {
      add(PropertyIdentifier.updateInterval, UnsignedInteger.class, false);
    }
    add(PropertyIdentifier.units, EngineeringUnits.class, true);
    add(PropertyIdentifier.minPresValue, Real.class, false);
    add(PropertyIdentifier.maxPresValue, Real.class, false);
    add(PropertyIdentifier.resolution, Real.class, false);
    if (commandable)
    {
      add(PropertyIdentifier.priorityArray, PriorityArray.class, objectType.intValue() == ObjectType.analogOutput.intValue());
      add(PropertyIdentifier.relinquishDefault, Real.class, objectType.intValue() == ObjectType.analogOutput.intValue());
    }
    add(PropertyIdentifier.covIncrement, Real.class, false);
    intrinsicReporting();
    add(PropertyIdentifier.highLimit, Real.class, false);
    add(PropertyIdentifier.lowLimit, Real.class, false);
    add(PropertyIdentifier.deadband, Real.class, false);
    add(PropertyIdentifier.limitEnable, LimitEnable.class, false);
  }
  
  private static void binary(ObjectType objectType, boolean commandable)
  {
    start(objectType);
    add(PropertyIdentifier.presentValue, BinaryPV.class, true);
    add(PropertyIdentifier.description, CharacterString.class, false);
    if (objectType.intValue() != ObjectType.binaryValue.intValue())
    {
      add(PropertyIdentifier.deviceType, CharacterString.class, false);
    }
    status();
    if (objectType.intValue() != ObjectType.binaryValue.intValue())
    {
      add(PropertyIdentifier.polarity, Polarity.class, true);
    }
    add(PropertyIdentifier.inactiveText, CharacterString.class, false);
    add(PropertyIdentifier.activeText, CharacterString.class, false);
    add(PropertyIdentifier.changeOfStateTime, DateTime.class, false);
    add(PropertyIdentifier.changeOfStateCount, UnsignedInteger.class, false);
    add(PropertyIdentifier.timeOfStateCountReset, DateTime.class, false);
    add(PropertyIdentifier.elapsedActiveTime, UnsignedInteger.class, false);
    add(PropertyIdentifier.timeOfActiveTimeReset, DateTime.class, false);
    add(PropertyIdentifier.minimumOffTime, UnsignedInteger.class, false);
    add(PropertyIdentifier.minimumOnTime, UnsignedInteger.class, false);
    if (commandable)
    {
      add(PropertyIdentifier.priorityArray, PriorityArray.class, objectType.intValue() == ObjectType.binaryOutput.intValue());
      add(PropertyIdentifier.relinquishDefault, BinaryPV.class, objectType.intValue() == ObjectType.binaryOutput.intValue());
    }
    intrinsicReporting();
    add(PropertyIdentifier.alarmValue, BinaryPV.class, false);
  }
  
  private static void multiState(ObjectType objectType, boolean commandable)
  {
    start(objectType);
    add(PropertyIdentifier.presentValue, UnsignedInteger.class, true);
    add(PropertyIdentifier.description, CharacterString.class, false);
    if (objectType.intValue() != ObjectType.multiStateValue.intValue())
    {
      add(PropertyIdentifier.deviceType, CharacterString.class, false);
    }
    status();
    add(PropertyIdentifier.numberOfStates, UnsignedInteger.class, true);
    add(PropertyIdentifier.stateText, CharacterString.class, true, false);
    if (commandable)
    {
      add(PropertyIdentifier.priorityArray, PriorityArray.class, objectType.intValue() == ObjectType.multiStateOutput.intValue());
      add(PropertyIdentifier.relinquishDefault, UnsignedInteger.class, objectType.intValue() == ObjectType.multiStateOutput.intValue());
    }
    intrinsicReporting();
    add(PropertyIdentifier.alarmValues, UnsignedInteger.class, true, false);
    add(PropertyIdentifier.faultValues, UnsignedInteger.class, true, false);
  }
  
  private static void log(ObjectType objectType)
  {
    start(objectType);
    add(PropertyIdentifier.description, CharacterString.class, false);
    add(PropertyIdentifier.enable, Boolean.class, true);
    add(PropertyIdentifier.startTime, DateTime.class, false);
    add(PropertyIdentifier.stopTime, DateTime.class, false);
    if (objectType.intValue() == ObjectType.trendLog.intValue())
    {
      add(PropertyIdentifier.logDeviceObjectProperty, DeviceObjectPropertyReference.class, false);
      add(PropertyIdentifier.logInterval, UnsignedInteger.class, false);
      add(PropertyIdentifier.covResubscriptionInterval, UnsignedInteger.class, false);
      add(PropertyIdentifier.clientCovIncrement, Real.class, false);
    }
    else if (objectType.intValue() == ObjectType.trendLogMultiple.intValue())
    {
      add(PropertyIdentifier.logDeviceObjectProperty, DeviceObjectPropertyReference.class, true, true);
      add(PropertyIdentifier.logInterval, UnsignedInteger.class, true);
    }
    add(PropertyIdentifier.stopWhenFull, Boolean.class, true);
    add(PropertyIdentifier.bufferSize, UnsignedInteger.class, true);
    if (objectType.intValue() == ObjectType.trendLog.intValue())
    {
      add(PropertyIdentifier.logBuffer, LogRecord.class, true, true);
    }
    else if (objectType.intValue() == ObjectType.eventLog.intValue())
    {
      add(PropertyIdentifier.logBuffer, EventLogRecord.class, true, true);
    }
    else
    {
      add(PropertyIdentifier.logBuffer, LogMultipleRecord.class, true, true);
    }
    add(PropertyIdentifier.recordCount, UnsignedInteger.class, true);
    add(PropertyIdentifier.totalRecordCount, UnsignedInteger.class, true);
    if (objectType.intValue() != ObjectType.eventLog.intValue())
    {
      add(PropertyIdentifier.loggingType, LoggingType.class, true);
      add(PropertyIdentifier.alignIntervals, Boolean.class, false);
      add(PropertyIdentifier.intervalOffset, UnsignedInteger.class, false);
      add(PropertyIdentifier.trigger, Boolean.class, false);
    }
    add(PropertyIdentifier.statusFlags, StatusFlags.class, true);
    add(PropertyIdentifier.reliability, Reliability.class, false);
    add(PropertyIdentifier.notificationThreshold, UnsignedInteger.class, false);
    add(PropertyIdentifier.recordsSinceNotification, UnsignedInteger.class, false);
    add(PropertyIdentifier.lastNotifyRecord, UnsignedInteger.class, false);
    add(PropertyIdentifier.eventState, EventState.class, true);
    intrinsicReporting();
  }
  
  private static void lifeSafety(ObjectType objectType)
  {
    start(objectType);
    add(PropertyIdentifier.presentValue, LifeSafetyState.class, true);
    add(PropertyIdentifier.trackingValue, LifeSafetyState.class, true);
    add(PropertyIdentifier.description, CharacterString.class, false);
    add(PropertyIdentifier.deviceType, CharacterString.class, false);
    status();
    add(PropertyIdentifier.mode, LifeSafetyMode.class, true);
    add(PropertyIdentifier.acceptedModes, LifeSafetyMode.class, true, true);
    add(PropertyIdentifier.silenced, SilencedState.class, true);
    add(PropertyIdentifier.operationExpected, LifeSafetyOperation.class, true);
    add(PropertyIdentifier.maintenanceRequired, Maintenance.class, false);
    if (objectType.intValue() == ObjectType.lifeSafetyPoint.intValue())
    {
      add(PropertyIdentifier.setting, UnsignedInteger.class, false);
      add(PropertyIdentifier.directReading, Real.class, false);
      add(PropertyIdentifier.units, EngineeringUnits.class, false);
      add(PropertyIdentifier.memberOf, DeviceObjectReference.class, true, false);
    }
    else
    {
      add(PropertyIdentifier.zoneMembers, DeviceObjectReference.class, true, true);
      add(PropertyIdentifier.memberOf, DeviceObjectReference.class, true, false);
    }
    intrinsicReporting();
    add(PropertyIdentifier.lifeSafetyAlarmValues, LifeSafetyState.class, true, false);
    add(PropertyIdentifier.alarmValues, LifeSafetyState.class, true, false);
    add(PropertyIdentifier.faultValues, LifeSafetyState.class, true, false);
  }
  
  static
  {
    analog(ObjectType.analogInput, false);
    analog(ObjectType.analogOutput, true);
    analog(ObjectType.analogValue, true);
    binary(ObjectType.binaryInput, false);
    binary(ObjectType.binaryOutput, true);
    binary(ObjectType.binaryValue, true);
    
    start(ObjectType.calendar);
    add(PropertyIdentifier.description, CharacterString.class, false);
    add(PropertyIdentifier.presentValue, Boolean.class, true);
    add(PropertyIdentifier.dateList, CalendarEntry.class, true, true);
    
    start(ObjectType.command);
    add(PropertyIdentifier.description, CharacterString.class, false);
    add(PropertyIdentifier.presentValue, UnsignedInteger.class, true);
    add(PropertyIdentifier.inProcess, Boolean.class, true);
    add(PropertyIdentifier.allWritesSuccessful, Boolean.class, true);
    add(PropertyIdentifier.action, ActionList.class, true, true);
    add(PropertyIdentifier.actionText, CharacterString.class, true, false);
    
    start(ObjectType.device);
    add(PropertyIdentifier.systemStatus, DeviceStatus.class, true);
    add(PropertyIdentifier.vendorName, CharacterString.class, true);
    add(PropertyIdentifier.vendorIdentifier, UnsignedInteger.class, true);
    add(PropertyIdentifier.modelName, CharacterString.class, true);
    add(PropertyIdentifier.firmwareRevision, CharacterString.class, true);
    add(PropertyIdentifier.applicationSoftwareVersion, CharacterString.class, true);
    add(PropertyIdentifier.location, CharacterString.class, false);
    add(PropertyIdentifier.description, CharacterString.class, false);
    add(PropertyIdentifier.protocolVersion, UnsignedInteger.class, true);
    add(PropertyIdentifier.protocolRevision, UnsignedInteger.class, true);
    add(PropertyIdentifier.protocolServicesSupported, ServicesSupported.class, true);
    add(PropertyIdentifier.protocolObjectTypesSupported, ObjectTypesSupported.class, true);
    add(PropertyIdentifier.objectList, ObjectIdentifier.class, true, true);
    add(PropertyIdentifier.maxApduLengthAccepted, UnsignedInteger.class, true);
    add(PropertyIdentifier.segmentationSupported, Segmentation.class, true);
    add(PropertyIdentifier.maxSegmentsAccepted, UnsignedInteger.class, false);
    add(PropertyIdentifier.localTime, Time.class, false);
    add(PropertyIdentifier.localDate, Date.class, false);
    add(PropertyIdentifier.utcOffset, SignedInteger.class, false);
    add(PropertyIdentifier.daylightSavingsStatus, Boolean.class, false);
    add(PropertyIdentifier.apduSegmentTimeout, UnsignedInteger.class, false);
    add(PropertyIdentifier.apduTimeout, UnsignedInteger.class, true);
    add(PropertyIdentifier.numberOfApduRetries, UnsignedInteger.class, true);
    add(PropertyIdentifier.timeSynchronizationRecipients, com.serotonin.bacnet4j.type.constructed.Recipient.class, true, false);
    add(PropertyIdentifier.maxMaster, UnsignedInteger.class, false);
    add(PropertyIdentifier.maxInfoFrames, UnsignedInteger.class, false);
    add(PropertyIdentifier.deviceAddressBinding, AddressBinding.class, true, true);
    add(PropertyIdentifier.databaseRevision, UnsignedInteger.class, true);
    add(PropertyIdentifier.activeCovSubscriptions, CovSubscription.class, true, false);
    add(PropertyIdentifier.lastRestoreTime, TimeStamp.class, false);
    
    start(ObjectType.eventEnrollment);
    add(PropertyIdentifier.description, CharacterString.class, false);
    add(PropertyIdentifier.eventType, EventType.class, true);
    add(PropertyIdentifier.notifyType, NotifyType.class, true);
    add(PropertyIdentifier.eventParameters, com.serotonin.bacnet4j.type.eventParameter.EventParameter.class, true);
    add(PropertyIdentifier.objectPropertyReference, DeviceObjectPropertyReference.class, true);
    add(PropertyIdentifier.eventState, EventState.class, true);
    add(PropertyIdentifier.eventEnable, EventTransitionBits.class, true);
    add(PropertyIdentifier.ackedTransitions, EventTransitionBits.class, true);
    add(PropertyIdentifier.notificationClass, UnsignedInteger.class, true);
    add(PropertyIdentifier.eventTimeStamps, TimeStamp.class, true, true);
    
    start(ObjectType.file);
    add(PropertyIdentifier.description, CharacterString.class, false);
    add(PropertyIdentifier.fileType, CharacterString.class, true);
    add(PropertyIdentifier.fileSize, UnsignedInteger.class, true);
    add(PropertyIdentifier.modificationDate, DateTime.class, true);
    add(PropertyIdentifier.archive, Boolean.class, true);
    add(PropertyIdentifier.readOnly, Boolean.class, true);
    add(PropertyIdentifier.fileAccessMethod, FileAccessMethod.class, true);
    
    start(ObjectType.group);
    add(PropertyIdentifier.description, CharacterString.class, false);
    add(PropertyIdentifier.listOfGroupMembers, ReadAccessSpecification.class, true, true);
    add(PropertyIdentifier.presentValue, ReadAccessResult.class, true, true);
    
    start(ObjectType.loop);
    add(PropertyIdentifier.presentValue, Real.class, true);
    add(PropertyIdentifier.description, CharacterString.class, false);
    status();
    add(PropertyIdentifier.updateInterval, UnsignedInteger.class, false);
    add(PropertyIdentifier.outputUnits, EngineeringUnits.class, true);
    add(PropertyIdentifier.manipulatedVariableReference, ObjectPropertyReference.class, true);
    add(PropertyIdentifier.controlledVariableReference, ObjectPropertyReference.class, true);
    add(PropertyIdentifier.controlledVariableValue, Real.class, true);
    add(PropertyIdentifier.controlledVariableUnits, EngineeringUnits.class, true);
    add(PropertyIdentifier.setpointReference, SetpointReference.class, true);
    add(PropertyIdentifier.setpoint, Real.class, true);
    add(PropertyIdentifier.action, com.serotonin.bacnet4j.type.enumerated.Action.class, true);
    add(PropertyIdentifier.proportionalConstant, Real.class, false);
    add(PropertyIdentifier.integralConstant, Real.class, false);
    add(PropertyIdentifier.derivativeConstant, Real.class, false);
    add(PropertyIdentifier.bias, Real.class, false);
    add(PropertyIdentifier.maximumOutput, Real.class, false);
    add(PropertyIdentifier.minimumOutput, Real.class, false);
    add(PropertyIdentifier.priorityForWriting, UnsignedInteger.class, true);
    intrinsicReporting();
    
    multiState(ObjectType.multiStateInput, false);
    multiState(ObjectType.multiStateOutput, true);
    
    start(ObjectType.notificationClass);
    add(PropertyIdentifier.description, CharacterString.class, false);
    add(PropertyIdentifier.notificationClass, UnsignedInteger.class, true);
    add(PropertyIdentifier.priority, UnsignedInteger.class, true, true);
    add(PropertyIdentifier.ackRequired, EventTransitionBits.class, true);
    add(PropertyIdentifier.recipientList, Destination.class, true, true);
    
    start(ObjectType.program);
    add(PropertyIdentifier.programState, ProgramState.class, true);
    add(PropertyIdentifier.programChange, ProgramRequest.class, true);
    add(PropertyIdentifier.reasonForHalt, com.serotonin.bacnet4j.type.enumerated.ProgramError.class, false);
    add(PropertyIdentifier.descriptionOfHalt, CharacterString.class, false);
    add(PropertyIdentifier.programLocation, CharacterString.class, false);
    add(PropertyIdentifier.description, CharacterString.class, false);
    add(PropertyIdentifier.instanceOf, CharacterString.class, false);
    status();
    
    start(ObjectType.schedule);
    add(PropertyIdentifier.presentValue, AmbiguousValue.class, true);
    add(PropertyIdentifier.description, CharacterString.class, false);
    add(PropertyIdentifier.effectivePeriod, DateRange.class, true);
    add(PropertyIdentifier.weeklySchedule, DailySchedule.class, true, false);
    add(PropertyIdentifier.exceptionSchedule, SpecialEvent.class, true, false);
    add(PropertyIdentifier.scheduleDefault, AmbiguousValue.class, true);
    add(PropertyIdentifier.listOfObjectPropertyReferences, DeviceObjectPropertyReference.class, true, true);
    add(PropertyIdentifier.priorityForWriting, UnsignedInteger.class, true);
    add(PropertyIdentifier.statusFlags, StatusFlags.class, true);
    add(PropertyIdentifier.reliability, Reliability.class, true);
    add(PropertyIdentifier.outOfService, Boolean.class, true);
    
    start(ObjectType.averaging);
    add(PropertyIdentifier.minimumValue, Real.class, true);
    add(PropertyIdentifier.minimumValueTimestamp, DateTime.class, false);
    add(PropertyIdentifier.averageValue, Real.class, true);
    add(PropertyIdentifier.varianceValue, Real.class, false);
    add(PropertyIdentifier.maximumValue, Real.class, true);
    add(PropertyIdentifier.maximumValueTimestamp, DateTime.class, false);
    add(PropertyIdentifier.description, CharacterString.class, false);
    add(PropertyIdentifier.attemptedSamples, UnsignedInteger.class, true);
    add(PropertyIdentifier.validSamples, UnsignedInteger.class, true);
    add(PropertyIdentifier.objectPropertyReference, DeviceObjectPropertyReference.class, true);
    add(PropertyIdentifier.windowInterval, UnsignedInteger.class, true);
    add(PropertyIdentifier.windowSamples, UnsignedInteger.class, true);
    
    multiState(ObjectType.multiStateValue, true);
    log(ObjectType.trendLog);
    lifeSafety(ObjectType.lifeSafetyPoint);
    lifeSafety(ObjectType.lifeSafetyZone);
    
    start(ObjectType.accumulator);
    add(PropertyIdentifier.presentValue, UnsignedInteger.class, true);
    add(PropertyIdentifier.description, CharacterString.class, false);
    add(PropertyIdentifier.deviceType, CharacterString.class, false);
    status();
    add(PropertyIdentifier.scale, Scale.class, true);
    add(PropertyIdentifier.units, EngineeringUnits.class, true);
    add(PropertyIdentifier.prescale, Prescale.class, false);
    add(PropertyIdentifier.maxPresValue, UnsignedInteger.class, true);
    add(PropertyIdentifier.valueChangeTime, DateTime.class, false);
    add(PropertyIdentifier.valueBeforeChange, UnsignedInteger.class, false);
    add(PropertyIdentifier.valueSet, UnsignedInteger.class, false);
    add(PropertyIdentifier.loggingRecord, AccumulatorRecord.class, false);
    add(PropertyIdentifier.loggingObject, ObjectIdentifier.class, false);
    add(PropertyIdentifier.pulseRate, UnsignedInteger.class, false);
    add(PropertyIdentifier.highLimit, UnsignedInteger.class, false);
    add(PropertyIdentifier.lowLimit, UnsignedInteger.class, false);
    add(PropertyIdentifier.limitMonitoringInterval, UnsignedInteger.class, false);
    intrinsicReporting();
    
    start(ObjectType.pulseConverter);
    add(PropertyIdentifier.description, CharacterString.class, false);
    add(PropertyIdentifier.presentValue, Real.class, true);
    add(PropertyIdentifier.inputReference, ObjectPropertyReference.class, false);
    status();
    add(PropertyIdentifier.units, EngineeringUnits.class, true);
    add(PropertyIdentifier.scaleFactor, Real.class, true);
    add(PropertyIdentifier.adjustValue, Real.class, true);
    add(PropertyIdentifier.count, UnsignedInteger.class, true);
    add(PropertyIdentifier.updateTime, DateTime.class, true);
    add(PropertyIdentifier.countChangeTime, DateTime.class, true);
    add(PropertyIdentifier.countBeforeChange, UnsignedInteger.class, true);
    add(PropertyIdentifier.covIncrement, Real.class, false);
    add(PropertyIdentifier.covPeriod, UnsignedInteger.class, false);
    intrinsicReporting();
    
    log(ObjectType.eventLog);
    
    start(ObjectType.globalGroup);
    add(PropertyIdentifier.description, CharacterString.class, false);
    add(PropertyIdentifier.presentValue, ReadAccessResult.class, true, true);
    status();
    add(PropertyIdentifier.memberOf, DeviceObjectReference.class, true, false);
    
    log(ObjectType.trendLogMultiple);
    
    start(ObjectType.loadControl);
    add(PropertyIdentifier.description, CharacterString.class, false);
    add(PropertyIdentifier.presentValue, ShedState.class, true);
    add(PropertyIdentifier.stateDescription, CharacterString.class, false);
    status();
    add(PropertyIdentifier.requestedShedLevel, ShedLevel.class, true);
    add(PropertyIdentifier.startTime, DateTime.class, true);
    add(PropertyIdentifier.shedDuration, UnsignedInteger.class, true);
    add(PropertyIdentifier.dutyWindow, UnsignedInteger.class, true);
    add(PropertyIdentifier.enable, Boolean.class, true);
    add(PropertyIdentifier.fullDutyBaseline, Real.class, false);
    add(PropertyIdentifier.expectedShedLevel, ShedLevel.class, true);
    add(PropertyIdentifier.actualShedLevel, ShedLevel.class, true);
    add(PropertyIdentifier.shedLevels, UnsignedInteger.class, true, true);
    add(PropertyIdentifier.shedLevelDescriptions, CharacterString.class, true, true);
    intrinsicReporting();
    
    start(ObjectType.structuredView);
    add(PropertyIdentifier.description, CharacterString.class, false);
    add(PropertyIdentifier.nodeType, NodeType.class, true);
    add(PropertyIdentifier.nodeSubtype, CharacterString.class, false);
    add(PropertyIdentifier.subordinateList, DeviceObjectReference.class, true, true);
    add(PropertyIdentifier.subordinateAnnotations, CharacterString.class, true, false);
    
    start(ObjectType.accessDoor);
    add(PropertyIdentifier.presentValue, DoorValue.class, true);
    add(PropertyIdentifier.description, CharacterString.class, false);
    status();
    add(PropertyIdentifier.priorityArray, PriorityArray.class, true);
    add(PropertyIdentifier.relinquishDefault, DoorValue.class, true);
    add(PropertyIdentifier.doorStatus, DoorStatus.class, false);
    add(PropertyIdentifier.lockStatus, com.serotonin.bacnet4j.type.enumerated.LockStatus.class, false);
    add(PropertyIdentifier.securedStatus, com.serotonin.bacnet4j.type.enumerated.DoorSecuredStatus.class, false);
    add(PropertyIdentifier.doorMembers, DeviceObjectReference.class, true, false);
    add(PropertyIdentifier.doorPulseTime, UnsignedInteger.class, true);
    add(PropertyIdentifier.doorExtendedPulseTime, UnsignedInteger.class, true);
    add(PropertyIdentifier.doorUnlockDelayTime, UnsignedInteger.class, false);
    add(PropertyIdentifier.doorOpenTooLongTime, UnsignedInteger.class, true);
    add(PropertyIdentifier.doorAlarmState, DoorAlarmState.class, false);
    add(PropertyIdentifier.maskedAlarmValues, DoorAlarmState.class, true, false);
    add(PropertyIdentifier.maintenanceRequired, Maintenance.class, false);
    intrinsicReporting();
    add(PropertyIdentifier.alarmValues, DoorAlarmState.class, true, false);
    add(PropertyIdentifier.faultValues, DoorAlarmState.class, true, false);
    
    type = null;
  }
  
  /**
   * The standard properties of the object type, in order; empty for a type not described here.
   */
  public static List<PropertyTypeDefinition> getPropertyTypeDefinitions(ObjectType objectType)
  {
    List<PropertyTypeDefinition> list = DEFINITIONS.get(objectType.intValue());
    return list != null ? Collections.unmodifiableList(list) : Collections.<PropertyTypeDefinition> emptyList();
  }
  
  /**
   * The definition of one property of the object type, or null.
   */
  public static PropertyTypeDefinition getPropertyTypeDefinition(ObjectType objectType, PropertyIdentifier propertyIdentifier)
  {
    for (PropertyTypeDefinition def : getPropertyTypeDefinitions(objectType))
    {
      if (def.getPropertyIdentifier().intValue() == propertyIdentifier.intValue())
      {
        return def;
      }
    }
    return null;
  }
}
