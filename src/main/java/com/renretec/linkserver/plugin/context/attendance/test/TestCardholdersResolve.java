/*
 * Tests how a shift resolves to a day entry and how cardholder contexts are filtered by their
 * cardholder's disabled flag. ShiftHelper.getShiftEntryForDay is checked against rotating day
 * entries, a single-day ShiftException, a per-person AttendanceEntry and a ranged exception.
 * CardholdersHelper.getCardholders is run on two JMock contexts whose cardholders differ only in
 * being disabled. setUp rebuilds the mockery and an empty exception list before each test, so no
 * expectations or entries carry over between tests.
 */
package com.renretec.linkserver.plugin.context.attendance.test;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.tests.ChaetalClassImposteriser;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.attendance.AttendanceEntry;
import com.renretec.linkserver.plugin.context.attendance.AttendanceEventHelper;
import com.renretec.linkserver.plugin.context.attendance.DayShiftEntry;
import com.renretec.linkserver.plugin.context.attendance.Shift;
import com.renretec.linkserver.plugin.context.attendance.ShiftException;
import com.renretec.linkserver.plugin.context.attendance.ShiftHelper;
import com.renretec.linkserver.plugin.context.cardholders.Cardholder;
import com.renretec.linkserver.plugin.context.cardholders.CardholderContext;
import com.renretec.linkserver.plugin.context.cardholders.CardholdersHelper;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jmock.Expectations;
import org.jmock.integration.junit4.JMock;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMock.class)
public class TestCardholdersResolve extends ServerTestCase {
    /**
     * Rebuilt in setUp for each test; the JMock runner checks its expectations after the test.
     */
    private JUnit4Mockery context;
    public static final String NAME1 = "cardHolder1";
    public static final String NAME2 = "cardHolder2";
    /**
     * Empty list passed as the per-person exceptions when only the shift's own entries and
     * exceptions should decide the result.
     */
    private List<AttendanceEntry> stubExceptions;


    public TestCardholdersResolve() throws Exception {
        super(SetupType.NORMAL);
    }

    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();
        stubExceptions = new ArrayList<>();
        context = new JUnit4Mockery() {
            {
                // Replaces JMock's default interface-only imposteriser, so the mocked types need
                // not be interfaces.
                setImposteriser(ChaetalClassImposteriser.INSTANCE);
            }
        };
    }

    @Test
    public void testRegularShiftCalculations() throws Exception {
        Shift sh = new Shift("name", "description");
        sh.setType(1);
        DayShiftEntry e = new DayShiftEntry();
        e.setMaximumOT(1);
        // Entries at indexes 0, 1 and 2 get maximum OT 1, 2 and 3, so each assertion below can
        // tell which index was picked.
        sh.addDayEntry(0, e);
        e = new DayShiftEntry();
        e.setMaximumOT(2);
        sh.addDayEntry(1, e);
        e = new DayShiftEntry();
        e.setMaximumOT(3);
        sh.addDayEntry(2, e);

        GregorianCalendar cal = new GregorianCalendar();
        cal.set(Calendar.YEAR, 2009);
        cal.set(Calendar.MONTH, Calendar.OCTOBER);
        cal.set(Calendar.DAY_OF_MONTH, 19);
        cal.set(Calendar.HOUR_OF_DAY, 1);
        Date st = cal.getTime();

        sh.setStartDate(st);

        ShiftException exc = new ShiftException();
        cal.set(Calendar.DAY_OF_MONTH, 21);
        exc.setStartDate(cal.getTime());
        exc.setMaximumOT(10);
        sh.addException(exc);

        cal.set(Calendar.DAY_OF_MONTH, 20);
        cal.set(Calendar.HOUR_OF_DAY, 18);
        DayShiftEntry ent = ShiftHelper.getShiftEntryForDay(cal.getTime(), sh, stubExceptions);
        // One day after the start date, so the assertion expects index 1 (maximum OT 2).
        assertEquals(2, ent.getMaximumOT());

        cal.set(Calendar.DAY_OF_MONTH, 30);
        ent = ShiftHelper.getShiftEntryForDay(cal.getTime(), sh, stubExceptions);
        // Eleven days after the start; the assertion expects index 2 (11 mod 3 = 2, maximum OT 3),
        // so entries are expected to cycle by day offset.
        assertEquals(3, ent.getMaximumOT());

        cal.set(Calendar.DAY_OF_MONTH, 28);
        ent = ShiftHelper.getShiftEntryForDay(cal.getTime(), sh, stubExceptions);
        // Nine days after the start, 9 mod 3 = 0, so index 0 with maximum OT 1.
        assertEquals(1, ent.getMaximumOT());

        cal.set(Calendar.DAY_OF_MONTH, 21);
        ent = ShiftHelper.getShiftEntryForDay(cal.getTime(), sh, stubExceptions);
        // Two days after the start the dated exception is expected to win over the cyclic entry
        // and be returned as the same object.
        assertEquals(exc, ent);

        List<AttendanceEntry> pExceptions = new ArrayList<AttendanceEntry>();
        AttendanceEntry pEnt = new AttendanceEntry();
        pEnt.setStartDate(cal.getTime());
        pExceptions.add(pEnt);
        ent = ShiftHelper.getShiftEntryForDay(cal.getTime(), sh, pExceptions);
        // A per-person entry on the same day is expected to take precedence even over the shift
        // exception.
        assertEquals(pEnt, ent);

        ShiftException exception = new ShiftException();
        cal.set(Calendar.DAY_OF_MONTH, 23);
        cal.set(Calendar.DAY_OF_MONTH, 24);
        Date nend = cal.getTime();

        Date nst = cal.getTime();

        // Start and end both come from the same calendar time.
        AttendanceEventHelper.prepareDates(nst, nend);
        exception.setStartDate(nst);
        exception.setEndDate(nend);
        sh.addException(exception);

        ent = ShiftHelper.getShiftEntryForDay(nst, sh, pExceptions);
        // The assertions expect the ranged exception to cover both bounds and a time one second
        // after the start, but not one second before it.
        assertEquals(exception, ent);

        ent = ShiftHelper.getShiftEntryForDay(nend, sh, pExceptions);

        assertEquals(exception, ent);

        ent = ShiftHelper.getShiftEntryForDay(new Date(nst.getTime() + 1000L), sh,
                pExceptions);

        assertEquals(exception, ent);

        ent = ShiftHelper.getShiftEntryForDay(new Date(nst.getTime() - 1000L), sh,
                pExceptions);

        assertNotSame(exception, ent);

    }

    /**
     * Resolves every cardholder under the mask, fetches their shifts with a null date argument and
     * logs each shift description. Any exception is caught and logged, not rethrown, so the method
     * cannot fail a run.
     */
    public static void testGetEmployeeShifts() {
        String mask = "organizations.gazprom.divisions.finance.departments.market.employees.*";
        try {
            Map<Cardholder, CardholderContext> cardholdersMap =
                    CardholdersHelper.getCardholdersMap(mask, Server.getCallerController(), true);

            Map<CardholderContext, Shift> shifts = AttendanceEventHelper.getEmployeeShiftsForDate
                    (Server.getCallerController(), new LinkedList<>(cardholdersMap.values()), null);
            for (CardholderContext empl : shifts.keySet())
                Logger.getLogger("ag.attendance").error("For employee '" + empl.getName() + "' found shift: " + shifts
                        .get(empl).getDescription());

        } catch (Exception ex) {
            Logger.getLogger("ag.attendance").error("Error while testGetEmployeeShifts: " + ex.getMessage(), ex);
        }
    }

    @Test
    public void testGetCardholders() {
        List<Context> contexts = new LinkedList<>();
        final CardholderContext con1 = context.mock(CardholderContext.class, NAME1);
        final CardholderContext con2 = context.mock(CardholderContext.class, NAME2);
        context.checking(new Expectations() {{
            allowing(con1).getCardholder();
            // NAME1 is enabled and NAME2 disabled, so the two calls below differ only in the
            // boolean flag.
            will(returnValue(getCardHolder(NAME1, false)));
            allowing(con2).getCardholder();
            will(returnValue(getCardHolder(NAME2, true)));
        }});

        contexts.add(con1);
        contexts.add(con2);

        List<CardholderContext> result = CardholdersHelper.getCardholders(contexts, true);
        // With true only the enabled NAME1 context remains; with false both are returned.
        assertEquals(1, result.size());
        assertEquals(NAME1, result.get(0).getCardholder().getName());

        result = CardholdersHelper.getCardholders(contexts, false);
        assertEquals(2, result.size());
    }

    /**
     * Builds a cardholder that only the mocked getCardholder calls return.
     */
    private Cardholder getCardHolder(String name, boolean disabled) {
        Cardholder cardholder = new Cardholder(name);
        cardholder.setDisabled(disabled);
        return cardholder;
    }

}
