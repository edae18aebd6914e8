/*
 * Covers both paths of Consumer.store: a normal call must reach the DAO's updateEvent with the
 * same event and definition, and a DaoException from the DAO must come out as
 * GranuleStoringFailure.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.EventDao;
import com.renretec.aggregate.common.data.Event;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class ConsumerTests {

    @Before
    public void setUp() {
        // Stubbed before each test; without it the environment mock returns null and store fails
        // on the DAO call.
        Mockito.when(environment.getEventDao()).thenReturn(dao);
    }

    @Test
    public void testUpdatesEventWhenStoringGranule() throws Exception {
        consumer.store(event, eventDefinition);
        Mockito.verify(dao).updateEvent(event, eventDefinition);
    }

    @Test(expected = GranuleStoringFailure.class)
    public void testGeneratesGranuleStoringFailureExceptionWhenUnableToUpdateEvent() throws Exception {
        Mockito.doThrow(new DaoException("anything")).when(dao).updateEvent(event, eventDefinition);
        consumer.store(event, eventDefinition);
    }

    AggreGateEnvironment environment = Mockito.mock(AggreGateEnvironment.class);
    /**
     * Consumer is built before setUp stubs getEventDao, which works because the DAO is looked up
     * only when store runs.
     */
    Consumer consumer = new Consumer(environment);

    EventDefinition eventDefinition = Mockito.mock(EventDefinition.class);
    Event event = Mockito.mock(Event.class);
    EventDao dao = Mockito.mock(EventDao.class);

}
