/*
 * Round-trip tests for the BACnet converters that turn library value types into data tables and
 * back again. Each test builds a value and gets a converter, either by lookup or by a named
 * instance. It turns the value into a DataTable with toTable, rebuilds it with toBean and checks
 * that the rebuilt value equals the original. Many tests also check the table's readable
 * description. The generic helper backAndForth does the lookup, format creation and both
 * conversions for tests that only check equality, and one further test walks the property
 * definitions of object types 0 to 30 and collects every property class whose table format cannot
 * be built.
 */
package com.renretec.linkserver.plugin.device.bacnet;

import com.serotonin.bacnet4j.enums.DayOfWeek;
import com.serotonin.bacnet4j.enums.Month;
import com.serotonin.bacnet4j.obj.ObjectProperties;
import com.serotonin.bacnet4j.obj.PropertyTypeDefinition;
import com.serotonin.bacnet4j.type.AmbiguousValue;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.AccumulatorRecord;
import com.serotonin.bacnet4j.type.constructed.ActionCommand;
import com.serotonin.bacnet4j.type.constructed.ActionList;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.AddressBinding;
import com.serotonin.bacnet4j.type.constructed.BACnetError;
import com.serotonin.bacnet4j.type.constructed.CalendarEntry;
import com.serotonin.bacnet4j.type.constructed.Choice;
import com.serotonin.bacnet4j.type.constructed.ClientCov;
import com.serotonin.bacnet4j.type.constructed.CovSubscription;
import com.serotonin.bacnet4j.type.constructed.DailySchedule;
import com.serotonin.bacnet4j.type.constructed.DateRange;
import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.constructed.DaysOfWeek;
import com.serotonin.bacnet4j.type.constructed.Destination;
import com.serotonin.bacnet4j.type.constructed.DeviceObjectPropertyReference;
import com.serotonin.bacnet4j.type.constructed.DeviceObjectReference;
import com.serotonin.bacnet4j.type.constructed.EventLogRecord;
import com.serotonin.bacnet4j.type.constructed.EventTransitionBits;
import com.serotonin.bacnet4j.type.constructed.LimitEnable;
import com.serotonin.bacnet4j.type.constructed.LogData;
import com.serotonin.bacnet4j.type.constructed.LogMultipleRecord;
import com.serotonin.bacnet4j.type.constructed.LogRecord;
import com.serotonin.bacnet4j.type.constructed.LogStatus;
import com.serotonin.bacnet4j.type.constructed.ObjectPropertyReference;
import com.serotonin.bacnet4j.type.constructed.ObjectTypesSupported;
import com.serotonin.bacnet4j.type.constructed.Prescale;
import com.serotonin.bacnet4j.type.constructed.PriorityArray;
import com.serotonin.bacnet4j.type.constructed.PriorityValue;
import com.serotonin.bacnet4j.type.constructed.PropertyReference;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.constructed.ReadAccessResult;
import com.serotonin.bacnet4j.type.constructed.ReadAccessSpecification;
import com.serotonin.bacnet4j.type.constructed.Recipient;
import com.serotonin.bacnet4j.type.constructed.RecipientProcess;
import com.serotonin.bacnet4j.type.constructed.ResultFlags;
import com.serotonin.bacnet4j.type.constructed.Scale;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.constructed.ServicesSupported;
import com.serotonin.bacnet4j.type.constructed.SessionKey;
import com.serotonin.bacnet4j.type.constructed.SetpointReference;
import com.serotonin.bacnet4j.type.constructed.ShedLevel;
import com.serotonin.bacnet4j.type.constructed.SpecialEvent;
import com.serotonin.bacnet4j.type.constructed.StatusFlags;
import com.serotonin.bacnet4j.type.constructed.TimeStamp;
import com.serotonin.bacnet4j.type.constructed.TimeValue;
import com.serotonin.bacnet4j.type.constructed.VtSession;
import com.serotonin.bacnet4j.type.constructed.WeekNDay;
import com.serotonin.bacnet4j.type.enumerated.AbortReason;
import com.serotonin.bacnet4j.type.enumerated.Action;
import com.serotonin.bacnet4j.type.enumerated.BackupState;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.DeviceStatus;
import com.serotonin.bacnet4j.type.enumerated.DoorAlarmState;
import com.serotonin.bacnet4j.type.enumerated.DoorSecuredStatus;
import com.serotonin.bacnet4j.type.enumerated.DoorStatus;
import com.serotonin.bacnet4j.type.enumerated.DoorValue;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;
import com.serotonin.bacnet4j.type.enumerated.ErrorClass;
import com.serotonin.bacnet4j.type.enumerated.ErrorCode;
import com.serotonin.bacnet4j.type.enumerated.EventState;
import com.serotonin.bacnet4j.type.enumerated.EventType;
import com.serotonin.bacnet4j.type.enumerated.FileAccessMethod;
import com.serotonin.bacnet4j.type.enumerated.LifeSafetyMode;
import com.serotonin.bacnet4j.type.enumerated.LifeSafetyOperation;
import com.serotonin.bacnet4j.type.enumerated.LifeSafetyState;
import com.serotonin.bacnet4j.type.enumerated.LockStatus;
import com.serotonin.bacnet4j.type.enumerated.LoggingType;
import com.serotonin.bacnet4j.type.enumerated.Maintenance;
import com.serotonin.bacnet4j.type.enumerated.MessagePriority;
import com.serotonin.bacnet4j.type.enumerated.NodeType;
import com.serotonin.bacnet4j.type.enumerated.NotifyType;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.Polarity;
import com.serotonin.bacnet4j.type.enumerated.ProgramError;
import com.serotonin.bacnet4j.type.enumerated.ProgramRequest;
import com.serotonin.bacnet4j.type.enumerated.ProgramState;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.enumerated.RejectReason;
import com.serotonin.bacnet4j.type.enumerated.Reliability;
import com.serotonin.bacnet4j.type.enumerated.RestartReason;
import com.serotonin.bacnet4j.type.enumerated.Segmentation;
import com.serotonin.bacnet4j.type.enumerated.ShedState;
import com.serotonin.bacnet4j.type.enumerated.SilencedState;
import com.serotonin.bacnet4j.type.enumerated.VtClass;
import com.serotonin.bacnet4j.type.eventParameter.ChangeOfValue;
import com.serotonin.bacnet4j.type.eventParameter.EventParameter;
import com.serotonin.bacnet4j.type.primitive.BitString;
import com.serotonin.bacnet4j.type.primitive.Date;
import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.bacnet4j.type.primitive.Null;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.OctetString;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.SignedInteger;
import com.serotonin.bacnet4j.type.primitive.Time;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.util.queue.ByteQueue;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.bacnet.converting.DriverFormatConverter;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCAddress;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCAddressBinding;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCBDateRange;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCClientCov;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCDate;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCDeviceObjectReference;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCObjectIdentifier;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCPrescale;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCRecipient;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCScale;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCSetpointReference;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCShedLevel;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCTime;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCTimeStamp;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCWeekNDay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

import static com.renretec.aggregate.common.tests.hamcrest.IsEmptyCollection.isEmpty;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;

/**
 * No test reads or writes a field, so the tests share no state and can run in any order. Several
 * methods reuse one local variable for a series of cases, so that each choice of a type with
 * several forms is covered in turn.
 */
public class TestBacnetConverters {

    /**
     * Tests that all object properties has format types
     * (so all properties also has their converters).
     */
    @Test
    public void allObjectPropertiesHaveFormatType() {
        // Holds only the property classes whose format creation threw. Its size goes into the
        // assertion message, and the assertion passes only when it stays empty.
        ArrayList<Class<? extends Encodable>> classes = new ArrayList<>();
        // Asks object type numbers 0 through 30 inclusive for their property definitions, so a
        // property defined only on a type outside that range is never checked here.
        for (int i = 0; i <= 30; ++i) {
            for (PropertyTypeDefinition propertyTypeDefinition : ObjectProperties.getPropertyTypeDefinitions(new ObjectType(i))) {
                Class<? extends Encodable> propTypeClass = propertyTypeDefinition.getClazz();
                // A class is added only when its format creation fails. Skipping classes already
                // in the list keeps each failing class in it once, even when many properties or
                // object types share that class.
                if (classes.contains(propTypeClass)) {
                    continue;
                }
                // The property identifier's text serves as both the field name and the
                // description. Only whether the call throws affects the test.
                String name = propertyTypeDefinition.getPropertyIdentifier().toString();
                try {
                    BacnetUtils.createTableFormatFromProperty(name, name, propTypeClass);
                } catch (Exception e) {
                    classes.add(propTypeClass);
                }
            }
        }
        // The message starts with the count, so three failing classes give "3 classes have no
        // format type.".
        assertThat(classes.size() + " classes have no format type.", classes, isEmpty());
    }

    /**
     * Gets the converter from the value's runtime class and builds a format with a fixed name and
     * description. It converts the value to a table and back and returns the rebuilt value for the
     * caller to compare. The casts from getClass to Class<T> are unchecked.
     */
    private static <T extends Encodable> T backAndForth(T expected) {
        DriverFormatConverter<T> converter = BacnetUtils.findConverter((Class<T>) expected.getClass());
        DataTable table = converter.toTable(expected, converter.formatFor((Class<T>) expected.getClass(), "name", "description"));
        // Reading the description and turning every record into a string runs those code paths,
        // even though both results are discarded. If building the description text or a record's
        // string form throws, the calling test fails.
        table.getDescription();
        for (DataRecord dataRecord : table) {
            dataRecord.toString();
        }
        // toBean gets only the table, so the converter must rebuild the whole value from the
        // table's contents and the format stored with it.
        return converter.toBean(table);
    }

    /**
     * Covers the enumerated subclasses, all with the same value 2. Each one is looked up by its
     * own runtime class, so every subclass needs a converter that returns an equal value.
     */
    @Test
    public void enumerated() {
        Enumerated[] allEnumerated = new Enumerated[]{
                new RejectReason(2),
                new BinaryPV(2),
                new LockStatus(2),
                new FileAccessMethod(2),
                new DeviceStatus(2),
                new RestartReason(2),
                new Segmentation(2),
                new MessagePriority(2),
                new ProgramError(2),
                new Action(2),
                new ErrorCode(2),
                new EventState(2),
                new BackupState(2),
                new NotifyType(2),
                new ObjectType(2),
                new ProgramState(2),
                new DoorValue(2),
                new DoorAlarmState(2),
                new VtClass(2),
                new LifeSafetyMode(2),
                new Reliability(2),
                new ErrorClass(2),
                new PropertyIdentifier(2),
                new Maintenance(2),
                new ProgramRequest(2),
                new LifeSafetyOperation(2),
                new EngineeringUnits(2),
                new ShedState(2),
                new Polarity(2),
                new LifeSafetyState(2),
                new NodeType(2),
                new EventType(2),
                new DoorSecuredStatus(2),
                new SilencedState(2),
                new DoorStatus(2),
                new AbortReason(2),
                new LoggingType(2),
        };
        for (Enumerated expected : allEnumerated) {
            // The lookup key is the runtime subclass, such as BinaryPV or ObjectType, so each pass
            // of the loop checks a different converter lookup.
            DriverFormatConverter<Enumerated> converter = BacnetUtils.findConverter(expected.getClass());
            // The format is built for the same subclass, so the table fields match what this
            // converter writes and reads.
            TableFormat format = converter.formatFor(expected.getClass(), "some name", "description");
            DataTable table = converter.toTable(expected, format);
            Enumerated converted = converter.toBean(table);
            assertThat(converted, equalTo(expected));
        }
    }

    /**
     * Runs the same round trip over the bit-string subclasses, mixing set and clear bits.
     * ServicesSupported and ObjectTypesSupported use their no-argument constructors.
     */
    @Test
    public void bitString() {
        BitString[] allBitStringInstances = new BitString[]{
                new ResultFlags(false, true, false),
                new StatusFlags(false, true, false, true),
                new LimitEnable(false, true),
                new DaysOfWeek(true),
                new ServicesSupported(),
                new EventTransitionBits(false, true, false),
                new LogStatus(false, true),
                new ObjectTypesSupported()
        };
        for (BitString expected : allBitStringInstances) {
            DriverFormatConverter<BitString> converter = BacnetUtils.findConverter(expected.getClass());
            TableFormat format = converter.formatFor(expected.getClass(), "some name", "description");
            DataTable table = converter.toTable(expected, format);
            BitString converted = converter.toBean(table);
            assertThat(converted, equalTo(expected));
        }
    }

    /**
     * Covers the three TimeStamp forms in turn: a sequence number, a time and a date-time. One
     * converter serves all three because the lookup key is the TimeStamp class each time. The
     * description shows only the form in use.
     */
    @Test
    public void timeStamp() {
        TimeStamp expected;
        FCTimeStamp converter;
        DataTable table;
        TimeStamp converted;

        expected = new TimeStamp(new UnsignedInteger(12345));
        // The cast to FCTimeStamp gives access to the one-argument toTable, which builds its own
        // format. The generic helper does not use that overload.
        converter = (FCTimeStamp) BacnetUtils.findConverter(expected.getClass());
        table = converter.toTable(expected);
        converted = converter.toBean(table);
        assertThat(converted, equalTo(expected));
        // A sequence-number stamp is described by the bare number, so 12345 gives "12345".
        assertThat(table.getDescription(), equalTo("12345"));

        expected = new TimeStamp(new Time(10, 10, 10, 10));
        table = converter.toTable(expected);
        converted = converter.toBean(table);
        assertThat(converted, equalTo(expected));
        // A time is printed as hour:minute:second.hundredths, so the arguments 10, 10, 10, 10 give
        // "10:10:10.10".
        assertThat(table.getDescription(), equalTo("10:10:10.10"));

        // GregorianCalendar months are zero-based, so 11 picks the twelfth month. The time part
        // comes from the separate Time value, not from the hour, minute and second passed to the
        // calendar.
        expected = new TimeStamp(new DateTime(new Date(new GregorianCalendar(2020, 11, 20, 22, 22, 22)), new Time(23, 1, 1, 1)));
        table = converter.toTable(expected);
        converted = converter.toBean(table);
        assertThat(converted, equalTo(expected));
        // Time fields below ten are not padded, so 23, 1, 1, 1 print as "23:1:1.1". In the date
        // part, the weekday name comes before the month name.
        assertThat(table.getDescription(), equalTo("Sunday December 20, 2020 23:1:1.1"));
    }

    /**
     * Checks that this converter builds a format even when the class, name and description are all
     * null. The description is the object type name followed by the instance number.
     */
    @Test
    public void objectIdentifier() {
        ObjectIdentifier expected = new ObjectIdentifier(ObjectType.device, 33);
        FCObjectIdentifier converter = (FCObjectIdentifier) BacnetUtils.findConverter(expected.getClass());
        // All three arguments are null, so the format does not come from the caller's class, name
        // or description.
        TableFormat format = converter.formatFor(null, null, null);
        DataTable table = converter.toTable(expected, format);
        ObjectIdentifier converted = converter.toBean(table);
        assertThat(converted, equalTo(expected));
        assertThat(table.getDescription(), equalTo("device 33"));
    }

    @Test
    public void time() {
        // Hour 25, minute 61, second 61 and hundredths 101 are all outside normal clock ranges.
        // The expected results need them to survive the round trip and print exactly as given, so
        // neither direction may clamp or reject them.
        Time expected = new Time(25, 61, 61, 101);
        DataTable table = FCTime.INSTANCE.toTable(expected);
        Time converted = FCTime.INSTANCE.toBean(table);
        assertThat(converted, equalTo(expected));
        assertThat(table.getDescription(), equalTo("25:61:61.101"));
    }

    @Test
    public void date() {
        // Uses special values the date type accepts: the even-months marker, day 32 and an
        // unspecified weekday.
        Date expected = new Date(2020, Month.EVEN_MONTHS, 32, DayOfWeek.UNSPECIFIED);
        DataTable table = FCDate.INSTANCE.toTable(expected);
        Date converted = FCDate.INSTANCE.toBean(table);
        assertThat(converted, equalTo(expected));
        // The expected text shows day 32 rendered as "Last Day Of Month" and the markers rendered
        // as "Unspecified" and "Even Months". The description turns special values into words
        // instead of printing raw numbers.
        assertThat(table.getDescription(), equalTo("Unspecified Even Months Last Day Of Month, 2020"));
    }

    /**
     * Pairs the special date values with an ordinary time. It goes through backAndForth because
     * only equality is checked.
     */
    @Test
    public void dateTime() {
        DateTime expected = new DateTime(
                new Date(2020, Month.EVEN_MONTHS, 32, DayOfWeek.UNSPECIFIED),
                new Time(12, 12, 12, 12));
        DateTime converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));
    }

    /**
     * Covers each CalendarEntry form in turn: a single date, a date range and a week-and-day
     * pattern. The first two reuse the same special date.
     */
    @Test
    public void calendarEntry() {
        CalendarEntry expected;
        CalendarEntry converted;

        Date date = new Date(2020, Month.EVEN_MONTHS, 32, DayOfWeek.UNSPECIFIED);
        expected = new CalendarEntry(date);
        converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));

        // Start and end are the same date, so this case checks that the range form is kept, not
        // only the date values.
        expected = new CalendarEntry(new DateRange(date, date));
        converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));

        // WeekOfMonth.any together with an unspecified weekday leaves only the month fixed in the
        // pattern.
        expected = new CalendarEntry(new WeekNDay(Month.APRIL, WeekNDay.WeekOfMonth.any, DayOfWeek.UNSPECIFIED));
        converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));
    }

    @Test
    public void dateRange() {
        // Both dates have explicit weekdays, so the description can be compared word for word
        // without depending on a weekday being worked out.
        DateRange expected = new DateRange(
                new Date(2020, Month.OCTOBER, 31, DayOfWeek.FRIDAY),
                new Date(2020, Month.DECEMBER, 31, DayOfWeek.SATURDAY)
        );
        DataTable table = FCBDateRange.INSTANCE.toTable(expected);
        DateRange converted = FCBDateRange.INSTANCE.toBean(table);
        assertThat(converted, equalTo(expected));
        // Each date is written as weekday, month, day and year, and the two dates are joined by "
        // - ".
        assertThat(table.getDescription(), equalTo("Friday October 31, 2020 - Saturday December 31, 2020"));
    }

    @Test
    public void weekNDay() {
        // Month, week of month and weekday are all concrete values, so each one maps to a readable
        // word in the description.
        WeekNDay expected = new WeekNDay(Month.JANUARY, WeekNDay.WeekOfMonth.last7Days, DayOfWeek.MONDAY);
        DataTable table = FCWeekNDay.INSTANCE.toTable(expected);
        WeekNDay converted = FCWeekNDay.INSTANCE.toBean(table);
        assertThat(converted, equalTo(expected));
        // The constant last7Days is rendered as "Last 7 Days", between the month name and the
        // weekday name.
        assertThat(table.getDescription(), equalTo("January Last 7 Days Monday"));
    }

    /**
     * Builds an action command with every constructor argument filled, including a nested
     * AccumulatorStatus and two boolean flags. It checks that the generic round trip keeps all of
     * them.
     */
    @Test
    public void actionCommand() {
        ActionCommand command = new ActionCommand(
                new ObjectIdentifier(ObjectType.program, 333),
                new ObjectIdentifier(ObjectType.accumulator, 333),
                PropertyIdentifier.vendorIdentifier,
                new UnsignedInteger(33),
                new AccumulatorRecord.AccumulatorStatus(3),
                new UnsignedInteger(333),
                new UnsignedInteger(333),
                new com.serotonin.bacnet4j.type.primitive.Boolean(false),
                new com.serotonin.bacnet4j.type.primitive.Boolean(false)
        );
        ActionCommand converted = backAndForth(command);
        assertThat(converted, equalTo(command));
    }

    /**
     * The two commands differ in object types, instance numbers, unsigned values, status and first
     * flag. If elements are mixed up or a field is lost, the list equality check fails.
     */
    @Test
    public void actionList() {
        ActionCommand command = new ActionCommand(
                new ObjectIdentifier(ObjectType.program, 333),
                new ObjectIdentifier(ObjectType.accumulator, 333),
                PropertyIdentifier.vendorIdentifier,
                new UnsignedInteger(33),
                new AccumulatorRecord.AccumulatorStatus(3),
                new UnsignedInteger(333),
                new UnsignedInteger(333),
                new com.serotonin.bacnet4j.type.primitive.Boolean(false),
                new com.serotonin.bacnet4j.type.primitive.Boolean(false)
        );
        ActionCommand command1 = new ActionCommand(
                new ObjectIdentifier(ObjectType.averaging, 111),
                new ObjectIdentifier(ObjectType.accumulator, 111),
                PropertyIdentifier.vendorIdentifier,
                new UnsignedInteger(13),
                new AccumulatorRecord.AccumulatorStatus(1),
                new UnsignedInteger(133),
                new UnsignedInteger(133),
                new com.serotonin.bacnet4j.type.primitive.Boolean(true),
                new com.serotonin.bacnet4j.type.primitive.Boolean(false)
        );
        // The two commands are wrapped in a SequenceOf in the order command, then command1.
        ActionList actionList = new ActionList(
                new SequenceOf<>(Arrays.asList(command, command1))
        );
        ActionList converted = backAndForth(actionList);
        assertThat(converted, equalTo(actionList));
    }

    /**
     * Round-trips a VtSession made of two unsigned numbers and an address built from four bytes
     * and a port.
     */
    @Test
    public void vtSession() {
        VtSession expected = new VtSession(
                new UnsignedInteger(3),
                new UnsignedInteger(4),
                new Address(new byte[]{0, 1, 2, 3}, 12345)
        );
        VtSession converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));
    }

    @Test
    public void address() {
        // The address has a network number of 33, four bytes written in hex, and a port.
        Address expected = new Address(33, new byte[]{(byte) 0x0e, (byte) 0x0d, (byte) 0x0c, (byte) 0x0a}, 47808);
        DataTable table = FCAddress.INSTANCE.toTable(expected);
        Address converted = FCAddress.INSTANCE.toBean(table);
        assertThat(converted, equalTo(expected));
        // The description is the network number, then each byte in decimal joined by dots, then a
        // colon and the port. The hex bytes 0e, 0d, 0c and 0a print as 14, 13, 12 and 10.
        assertThat(table.getDescription(), equalTo("33 14.13.12.10:47808"));
    }

    @Test
    public void ambiguousValue() {
        // The queue holds the encoded form of the unsigned integer 13, which AmbiguousValue wraps
        // without decoding.
        ByteQueue queue = new ByteQueue();
        new UnsignedInteger(13).write(queue);
        AmbiguousValue expected = new AmbiguousValue(queue);
        // No assertion follows, so the test passes as long as both conversions, reading the
        // description and the record strings inside backAndForth do not throw.
        backAndForth(expected);
    }

    /**
     * Signed integers take the generic path, and only equality is checked.
     */
    @Test
    public void signedInteger() {
        SignedInteger expected = new SignedInteger(3);
        SignedInteger converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));
    }

    /**
     * Both the property array index 0 and a second object identifier are given, so the optional
     * parts of the reference are part of the round trip.
     */
    @Test
    public void deviceObjectPropertyReference() {
        DeviceObjectPropertyReference expected = new DeviceObjectPropertyReference(
                new ObjectIdentifier(ObjectType.accessDoor, 1),
                PropertyIdentifier.action,
                new UnsignedInteger(0),
                new ObjectIdentifier(ObjectType.accumulator, 2)
        );
        DeviceObjectPropertyReference converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));
    }

    /**
     * Covers the ShedLevel forms: two built from an unsigned number, with the boolean flag true
     * and then false, and one built from a real.
     */
    @Test
    public void shedLevel() {
        ShedLevel expected;
        ShedLevel converted;
        DataTable table;

        expected = new ShedLevel(new UnsignedInteger(13), true);
        table = FCShedLevel.INSTANCE.toTable(expected);
        converted = FCShedLevel.INSTANCE.toBean(table);
        assertThat(converted, equalTo(expected));
        // The description shows only the number, so the flag that tells the two unsigned forms
        // apart is checked only through equality.
        assertThat(table.getDescription(), equalTo("13"));

        expected = new ShedLevel(new UnsignedInteger(1), false);
        table = FCShedLevel.INSTANCE.toTable(expected);
        converted = FCShedLevel.INSTANCE.toBean(table);
        assertThat(converted, equalTo(expected));
        assertThat(table.getDescription(), equalTo("1"));

        // The single-argument Real constructor picks the third form, whose description follows
        // float formatting.
        expected = new ShedLevel(new Real(123));
        table = FCShedLevel.INSTANCE.toTable(expected);
        converted = FCShedLevel.INSTANCE.toBean(table);
        assertThat(converted, equalTo(expected));
        // The real is printed in float form, so 123 becomes "123.0".
        assertThat(table.getDescription(), equalTo("123.0"));
    }

    @Test
    public void sessionKey() {
        // The key bytes come from encoding the text in the platform's default charset. The round
        // trip compares those same bytes, so the charset does not change the outcome.
        SessionKey expected = new SessionKey(
                new OctetString("Some string".getBytes()),
                new Address(new byte[]{0, 1, 2, 3}, 12345)
        );
        SessionKey converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));
    }

    /**
     * Covers both Recipient forms: a device object identifier and an address.
     */
    @Test
    public void recipient() {
        Recipient expected;
        DataTable table;
        Recipient converted;

        expected = new Recipient(new ObjectIdentifier(ObjectType.device, 1));
        table = FCRecipient.INSTANCE.toTable(expected);
        converted = FCRecipient.INSTANCE.toBean(table);
        assertThat(converted, equalTo(expected));
        // A device recipient is described just like an object identifier, type name then instance
        // number.
        assertThat(table.getDescription(), equalTo("device 1"));

        expected = new Recipient(new Address(new byte[]{0, 1, 2, 3}, 12345));
        table = FCRecipient.INSTANCE.toTable(expected);
        converted = FCRecipient.INSTANCE.toBean(table);
        assertThat(converted, equalTo(expected));
        // This address is built without a network number, and its description starts with 0 in
        // that place, in the same layout the address test checks.
        assertThat(table.getDescription(), equalTo("0 0.1.2.3:12345"));
    }

    /**
     * Uses the named FCAddressBinding instance directly. The description joins the device
     * identifier text and the address text with " - ".
     */
    @Test
    public void addressBinding() {
        AddressBinding expected = new AddressBinding(
                new ObjectIdentifier(ObjectType.device, 1),
                new Address(
                        new byte[]{0, 1, 2, 3},
                        12345));
        DataTable table = FCAddressBinding.INSTANCE.toTable(expected);
        AddressBinding converted = FCAddressBinding.INSTANCE.toBean(table);
        assertThat(converted, equalTo(expected));
        assertThat(table.getDescription(), equalTo("device 1 - 0 0.1.2.3:12345"));
    }

    /**
     * CovSubscription nests a recipient process, an object property reference, a boolean, an
     * unsigned number and a real. The converter must handle structures within structures, not just
     * flat fields.
     */
    @Test
    public void covSubscription() {
        CovSubscription expected = new CovSubscription(
                new RecipientProcess(new Recipient(
                        new ObjectIdentifier(ObjectType.device, 1)),
                        new UnsignedInteger(321)
                ),
                new ObjectPropertyReference(new ObjectIdentifier(ObjectType.device, 1), PropertyIdentifier.deviceType),
                new com.serotonin.bacnet4j.type.primitive.Boolean(true),
                new UnsignedInteger(321),
                new Real(213)
        );
        CovSubscription converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));
    }

    /**
     * Covers an object property reference without an array index and then one with index 1. The
     * optional index must be restored exactly: absent when it was absent, present when it was
     * given.
     */
    @Test
    public void objectPropertyReference() {
        ObjectPropertyReference expected;
        ObjectPropertyReference converted;

        expected = new ObjectPropertyReference(
                new ObjectIdentifier(ObjectType.device, 1),
                PropertyIdentifier.deviceType
        );
        converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));

        expected = new ObjectPropertyReference(
                new ObjectIdentifier(ObjectType.device, 1),
                PropertyIdentifier.deviceType,
                new UnsignedInteger(1)
        );
        converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));
    }

    /**
     * Holds a nested sequence of two property references, one without an array index and one with
     * index 1. The converter must keep the list and each element's optional part.
     */
    @Test
    public void readAccessSpecification() {
        SequenceOf<PropertyReference> propertyReferences = new SequenceOf<>(Arrays.asList(
                new PropertyReference(PropertyIdentifier.deviceType),
                new PropertyReference(PropertyIdentifier.ackedTransitions, new UnsignedInteger(1))));
        ReadAccessSpecification expected = new ReadAccessSpecification(new ObjectIdentifier(
                ObjectType.device,
                        1),
                propertyReferences);
        ReadAccessSpecification converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));
    }

    /**
     * The same with-and-without array index check as above, applied to the bare PropertyReference
     * type.
     */
    @Test
    public void propertyReference() {
        PropertyReference expected;
        PropertyReference converted;

        expected = new PropertyReference(PropertyIdentifier.deviceType);
        converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));

        expected = new PropertyReference(PropertyIdentifier.deviceType, new UnsignedInteger(1));
        converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));
    }

    /**
     * Covers the two Destination constructors. One has no DaysOfWeek or times. The other also
     * gives a DaysOfWeek with all days set and two times from midnight to 1:1:1.1.
     */
    @Test
    public void destination() {
        Destination expected;
        Destination converted;

        expected = new Destination(
                new Recipient(new ObjectIdentifier(ObjectType.device, 0)),
                new UnsignedInteger(0),
                new com.serotonin.bacnet4j.type.primitive.Boolean(true),
                new EventTransitionBits(true, true, true)
        );
        converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));

        expected = new Destination(
                new DaysOfWeek(true),
                new Time(0, 0, 0, 0),
                new Time(1, 1, 1, 1),
                new Recipient(new ObjectIdentifier(ObjectType.device, 0)),
                new UnsignedInteger(0),
                new com.serotonin.bacnet4j.type.primitive.Boolean(true),
                new EventTransitionBits(true, true, true)
        );
        converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));
    }

    /**
     * The three time values carry a boolean, a bit string and an object identifier, so the
     * converter must keep each value's own type. The check compares the getDaySchedule sequences,
     * not the DailySchedule objects themselves.
     */
    @Test
    public void daySchedule() {
        SequenceOf<TimeValue> timeValues = new SequenceOf<>();
        timeValues.add(new TimeValue(new Time(1, 2, 3, 4), new com.serotonin.bacnet4j.type.primitive.Boolean(true)));
        // The no-argument DaysOfWeek constructor supplies the bit-string value for this entry.
        timeValues.add(new TimeValue(new Time(2, 3, 4, 5), new DaysOfWeek()));
        timeValues.add(new TimeValue(new Time(2, 3, 4, 5), new ObjectIdentifier(ObjectType.device, 0)));
        DailySchedule expected = new DailySchedule(timeValues);
        DailySchedule converted = backAndForth(expected);
        assertThat(converted.getDaySchedule(), equalTo(expected.getDaySchedule()));
    }

    @Test
    public void deviceObjectReference() {
        // Uses a device identifier and an analog input identifier, which appear in that order in
        // the description.
        DeviceObjectReference expected = new DeviceObjectReference(new ObjectIdentifier(ObjectType.device, 0), new ObjectIdentifier(ObjectType.analogInput, 1));
        DataTable table = FCDeviceObjectReference.INSTANCE.toTable(expected);
        DeviceObjectReference converted = FCDeviceObjectReference.INSTANCE.toBean(table);
        assertThat(converted, equalTo(expected));
        // The description is the device identifier text, a space, then the object identifier text.
        assertThat(table.getDescription(), equalTo("device 0 analogInput 1"));
    }

    /**
     * Covers both ClientCov forms: a real increment and a Null, described differently.
     */
    @Test
    public void clientCov() {
        ClientCov expected;
        DataTable table;
        ClientCov converted;

        expected = new ClientCov(new Real(1.1F));
        table = FCClientCov.INSTANCE.toTable(expected);
        converted = FCClientCov.INSTANCE.toBean(table);
        assertThat(converted, equalTo(expected));
        // A real of 1.1F is printed as "1.1".
        assertThat(table.getDescription(), equalTo("1.1"));

        expected = new ClientCov(new Null());
        table = FCClientCov.INSTANCE.toTable(expected);
        converted = FCClientCov.INSTANCE.toBean(table);
        assertThat(converted, equalTo(expected));
        // The Null form is described by the word "Default" instead of a value.
        assertThat(table.getDescription(), equalTo("Default"));
    }

    @Test
    public void setpointReference() {
        // The property identifier is built from its number 3, not from a named constant, so the
        // description must find the name from the number.
        SetpointReference expected = new SetpointReference(new ObjectPropertyReference(new ObjectIdentifier(ObjectType.device, 1), new PropertyIdentifier(3)));
        DataTable table = FCSetpointReference.INSTANCE.toTable(expected);
        SetpointReference converted = FCSetpointReference.INSTANCE.toBean(table);
        assertThat(converted, equalTo(expected));
        // The expected description shows number 3 rendered by its property name, "actionText",
        // after the object identifier text.
        assertThat(table.getDescription(), equalTo("device 1 actionText"));
    }

    /**
     * Covers both Scale forms: a real and a signed integer.
     */
    @Test
    public void scale() {
        Scale expected;
        DataTable table;
        Scale converted;

        expected = new Scale(new Real(1.1F));
        table = FCScale.INSTANCE.toTable(expected);
        converted = FCScale.INSTANCE.toBean(table);
        assertThat(converted, equalTo(expected));
        assertThat(table.getDescription(), equalTo("1.1"));

        expected = new Scale(new SignedInteger(-1));
        table = FCScale.INSTANCE.toTable(expected);
        converted = FCScale.INSTANCE.toBean(table);
        assertThat(converted, equalTo(expected));
        // A negative signed integer keeps its sign, so -1 prints as "-1".
        assertThat(table.getDescription(), equalTo("-1"));
    }

    @Test
    public void prescale() {
        Prescale expected = new Prescale(new UnsignedInteger(2), new UnsignedInteger(4));
        DataTable table = FCPrescale.INSTANCE.toTable(expected);
        Prescale converted = FCPrescale.INSTANCE.toBean(table);
        assertThat(converted, equalTo(expected));
        // The description is the two unsigned values separated by a space, so 2 and 4 give "2 4".
        assertThat(table.getDescription(), equalTo("2 4"));
    }

    @Test
    public void accumulatorRecord() {
        // The DateTime is built from a millisecond count, so every date and time field is filled
        // before the round trip.
        AccumulatorRecord expected = new AccumulatorRecord(
                new DateTime(123412341234L),
                new UnsignedInteger(123),
                new UnsignedInteger(321),
                AccumulatorRecord.AccumulatorStatus.normal
        );
        AccumulatorRecord converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));
    }

    /**
     * Builds three results for the same property identifier that differ in their read result: a
     * date-time value, a BACnetError and an ambiguous value. The ambiguous value wraps the encoded
     * bits of a LogStatus.
     */
    @Test
    public void readAccessResult() {
        ByteQueue ambiguousQueue = new ByteQueue();
        new LogStatus(true, false).write(ambiguousQueue);

        SequenceOf<ReadAccessResult.Result> results = new SequenceOf<>();
        results.add(new ReadAccessResult.Result(
                PropertyIdentifier.objectIdentifier,
                new UnsignedInteger(2),
                new DateTime(123412341234L)
        ));
        results.add(new ReadAccessResult.Result(
                PropertyIdentifier.objectIdentifier,
                new UnsignedInteger(1),
                new BACnetError(ErrorClass.device, ErrorCode.abortOther)
        ));
        results.add(new ReadAccessResult.Result(
                PropertyIdentifier.objectIdentifier,
                new UnsignedInteger(1),
                new AmbiguousValue(ambiguousQueue)
        ));

        ReadAccessResult expected = new ReadAccessResult(new ObjectIdentifier(ObjectType.device, 2), results);
        // No assertion follows, so the test passes as long as conversion in both directions and
        // the description and record strings do not throw.
        backAndForth(expected);
    }

    /**
     * Covers both SpecialEvent period forms: a calendar entry and a reference to a calendar
     * object. Both cases use the same time values and the same unsigned value 2.
     */
    @Test
    public void specialEvent() {
        SpecialEvent expected;
        SpecialEvent converted;

        SequenceOf<TimeValue> timeValues = new SequenceOf<>();
        timeValues.add(new TimeValue(new Time(1, 2, 3, 4), new com.serotonin.bacnet4j.type.primitive.Boolean(true)));

        // The calendar entry wraps a Date made with the library's no-argument constructor.
        expected = new SpecialEvent(
                new CalendarEntry(new Date()),
                timeValues,
                new UnsignedInteger(2)
        );
        converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));

        expected = new SpecialEvent(
                new ObjectIdentifier(ObjectType.calendar, 2),
                timeValues,
                new UnsignedInteger(2)
        );
        converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));
    }

    /**
     * Covers a LogRecord whose datum is a Null and one whose datum is a real, each with the same
     * timestamp and status flags.
     */
    @Test
    public void logRecord() {
        LogRecord expected;
        LogRecord converted;

        expected = new LogRecord(
                new DateTime(123412341234L),
                new Null(),
                new StatusFlags(false, true, false, true)
        );
        converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));

        // This constructor also takes a boolean ahead of the real value, and equality requires it
        // to survive the round trip.
        expected = new LogRecord(
                new DateTime(123412341234L),
                true,
                new Real(123),
                new StatusFlags(false, true, false, true)
        );
        converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));
    }

    /**
     * Covers an EventLogRecord carrying a LogStatus and one carrying a real, with the same
     * timestamp.
     */
    @Test
    public void eventLogRecord() {
        EventLogRecord expected;
        EventLogRecord converted;

        expected = new EventLogRecord(new DateTime(123412341234L), new LogStatus(false, true));
        converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));

        expected = new EventLogRecord(new DateTime(123412341234L), new Real(141));
        converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));
    }

    @Test
    public void logMultipleRecord() {
        // The log data list holds one null element, built through LogData.nullElement.
        SequenceOf<Choice> logData = new SequenceOf<>();
        logData.add(LogData.nullElement(new Null()));
        LogMultipleRecord expected = new LogMultipleRecord(
                new DateTime(123412341234L),
                new LogData(new LogStatus(false, true), logData, new Real(1234))
        );
        LogMultipleRecord converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));
    }

    @Test
    public void eventParameter() {
        // ChangeOfValue is stored in an EventParameter variable, but backAndForth looks up the
        // converter by the runtime class ChangeOfValue.
        EventParameter expected = new ChangeOfValue(
                new UnsignedInteger(123123),
                new Real(3)
        );
        EventParameter converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));
    }

    @Test
    public void priorityArray() {
        // Five priority values of different kinds: null, real, BinaryPV, unsigned and a nested
        // Scale. The converter must bring each entry back as the same kind.
        ArrayList<PriorityValue> values = new ArrayList<>();
        values.add(new PriorityValue(new Null()));
        values.add(new PriorityValue(new Real(2)));
        values.add(new PriorityValue(BinaryPV.active));
        values.add(new PriorityValue(new UnsignedInteger(3)));
        values.add(new PriorityValue(new Scale(new Real(3))));

        PriorityArray expected = new PriorityArray(values);
        PriorityArray converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));
    }

    @Test
    public void sequenceOf() {
        // A one-element list of the same CovSubscription shape used above, wrapped in a
        // SequenceOf. The sequence converter must hand each element to a converter for the element
        // type.
        List<CovSubscription> list = new ArrayList<>();
        list.add(new CovSubscription(
                new RecipientProcess(new Recipient(
                        new ObjectIdentifier(ObjectType.device, 1)),
                        new UnsignedInteger(321)
                ),
                new ObjectPropertyReference(new ObjectIdentifier(ObjectType.device, 1), PropertyIdentifier.deviceType),
                new com.serotonin.bacnet4j.type.primitive.Boolean(true),
                new UnsignedInteger(321),
                new Real(213)));
        SequenceOf<CovSubscription> expected = new SequenceOf<>(list);
        SequenceOf<CovSubscription> converted = backAndForth(expected);
        assertThat(converted, equalTo(expected));
    }

    @Test
    public void sequenceOfElementsWithoutConverters() {
        // Each PropertyValue passes null as its second and fourth constructor arguments. Only the
        // property identifier and the value are set.
        List<PropertyValue> list = new ArrayList<>();

        list.add(new PropertyValue(
                PropertyIdentifier.presentValue,
                null,
                new Real(65),
                null)
        );

        list.add(new PropertyValue(
                PropertyIdentifier.statusFlags,
                null,
                new StatusFlags(false, false, false, false),
                null)
        );

        SequenceOf<PropertyValue> expected = new SequenceOf<>(list);
        // No assertion follows, so the test passes as long as the sequence and its PropertyValue
        // elements, including the null parts, convert both ways without throwing.
        backAndForth(expected);
    }
}
