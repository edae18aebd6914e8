/*
 * Fires generated attendance events through the server's attendance context and checks how many
 * AttendanceEventHelper.getAttendanceEvents returns for different date windows and cardholder
 * sets. generateEvents must run first. It emits 10 events for CARD1_ID and 20 for CARD2_ID, then
 * moves the shared generator calendar back a day and emits 5 more for CARD1_ID. Two mocked
 * cardholder contexts, each owning one card, link those card IDs to the query.
 */
package com.renretec.linkserver.plugin.context.attendance.test;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.tests.ChaetalClassImposteriser;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.linkserver.plugin.context.attendance.AttendanceContext;
import com.renretec.linkserver.plugin.context.attendance.AttendanceEventHelper;
import com.renretec.linkserver.plugin.context.attendance.DayShiftEntry;
import com.renretec.linkserver.plugin.context.cardholders.Card;
import com.renretec.linkserver.plugin.context.cardholders.CardholderContext;
import com.renretec.linkserver.plugin.context.cardholders.TestCardholders;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import org.jmock.Expectations;
import org.jmock.integration.junit4.JMock;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMock.class)
public class TestEventStorage extends ServerTestCase {

    public static final String CARD1_ID = "123";
    public static final String CARD2_ID = "345";
    public static final String DEVICE = "dev";

    /**
     * Shared, non-final static entry that the generator uses to shape each event sequence.
     */
    public static DayShiftEntry DEFAULT_SHIFT_ENTRY = AttendanceEventGenerator.createDefaultShiftEntry();

    // One day before yesterday
    private static final Date ACTIVATION_DATE = new Date(TestCardholders.YESTERDAY.getTime() - 86400000L);

    private JUnit4Mockery context;

    public TestEventStorage() {
        super(SetupType.NORMAL);
        // generateEvents looks up the "attendance" context, which exists only once this plugin is
        // loaded.
        getFixture().addPluginToLoad("com.renretec.linkserver.plugin.context.attendance");
    }

    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();

        context = new JUnit4Mockery() {
            {
                setImposteriser(ChaetalClassImposteriser.INSTANCE);
            }
        };
    }

    private void generateEvents() {
        List<Event> events = new LinkedList<>();
        ConfiguredEventGenerator generator = new ConfiguredEventGenerator();
        generator.setDevice(DEVICE);
        generator.setShiftEntry(DEFAULT_SHIFT_ENTRY);
        // The final arguments are the event counts the assertions in testDataBase add up: 10 + 20
        // in the first batch, 5 in the second.
        AttendanceEventGenerator.generateChaoticEventSequence(CARD1_ID, generator, events, 10);
        AttendanceEventGenerator.generateChaoticEventSequence(CARD2_ID, generator, events, 20);
        // Move the generator one day back
        generator.getCommonCalendar().setTimeInMillis(generator.getCommonCalendar().getTimeInMillis() - 86400000L);
        // Reuses the same generator, so this batch continues from the shifted calendar instead of
        // starting fresh.
        AttendanceEventGenerator.generateChaoticEventSequence(CARD1_ID, generator, events, 5);

        CallerController cc = getServer().getCallerController();
        AttendanceContext atCtx = (AttendanceContext) getServer().getContextManager().get("attendance", cc);
        for (Event event : events) {
            // Each event's data is fired under the "attendance" name so the context stores it for
            // later queries.
            atCtx.fireEvent("attendance", event.getData());
        }
    }

    @Test
    public void testDataBase() throws DaoException {
        generateEvents();
        Calendar calendar = new GregorianCalendar();
        Date startDate = AttendanceEventHelper.cutDay(TestCardholders.TODAY, calendar);
        Date endDate = null;
        List<CardholderContext> cardholders = createCardholderContexts();

        List<Event> ev = AttendanceEventHelper.getAttendanceEvents(getServer().getCallerController(),
                cardholders, startDate, endDate);
        // An open-ended window from the cut TODAY is expected to hold only the first batch: 10 +
        // 20 = 30.
        assertEquals(30, ev.size());

        endDate = startDate;
        startDate = AttendanceEventHelper.cutDay(TestCardholders.YESTERDAY, calendar);

        ev = AttendanceEventHelper.getAttendanceEvents(getServer().getCallerController(),
                cardholders, startDate, endDate);
        // The window from cut YESTERDAY up to cut TODAY holds only the 5 events from the shifted
        // batch.
        assertEquals(5, ev.size());


        endDate = null;

        ev = AttendanceEventHelper.getAttendanceEvents(getServer().getCallerController(),
                cardholders, startDate, endDate);
        // From YESTERDAY with no end, all 35 events are expected.
        assertEquals(35, ev.size());

        // Drops the CARD1_ID context, leaving only CARD2_ID, which had no events on the earlier
        // day, hence 0 next.
        cardholders.remove(cardholders.get(0));
        endDate = AttendanceEventHelper.cutDay(TestCardholders.TODAY, calendar);

        ev = AttendanceEventHelper.getAttendanceEvents(getServer().getCallerController(),
                cardholders, startDate, endDate);
        assertEquals(0, ev.size());

        startDate = AttendanceEventHelper.cutDay(TestCardholders.TODAY, calendar);
        endDate = null;
        ev = AttendanceEventHelper.getAttendanceEvents(getServer().getCallerController(),
                cardholders, startDate, endDate);
        // From TODAY onward only CARD2_ID's 20 events remain.
        assertEquals(20, ev.size());
    }

    /**
     * Both mocks allow any number of getCards calls, each returning a fresh one-card list built by
     * getCardsList.
     */
    private List<CardholderContext> createCardholderContexts() {
        final CardholderContext con1 = context.mock(CardholderContext.class, "cardHolder1");
        final CardholderContext con2 = context.mock(CardholderContext.class, "cardHolder2");
        context.checking(new Expectations() {{
            allowing(con1).getCards(); will(returnValue(getCardsList(CARD1_ID, ACTIVATION_DATE)));
            allowing(con2).getCards(); will(returnValue(getCardsList(CARD2_ID, ACTIVATION_DATE)));
        }});

        List<CardholderContext> list = new ArrayList<>();
        list.add(con1);
        list.add(con2);
        return list;
    }

    /**
     * Builds a single-card list with the given ID and activation date.
     */
    public static List<Card> getCardsList(String id, Date activationDate) {
        List<Card> list = new ArrayList<>();
        Card card = new Card(id);
        card.setActivationDate(activationDate);
        list.add(card);
        return list;
    }

}
