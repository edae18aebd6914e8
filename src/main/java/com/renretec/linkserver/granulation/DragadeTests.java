/*
 * Checks that Dragade forwards both calls to each of three mocked granules with the very same data
 * table or consumer instance.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.datatable.DataTable;

import org.junit.Test;
import org.mockito.Mockito;

public class DragadeTests {

    /**
     * A new Dragade per test, since JUnit builds a fresh instance for each test method, so
     * granules added in one test never reach the other.
     */
    Dragade dragade = new Dragade();

    @Test
    public void testSintersValueIntoEveryGranule() throws Exception {
        Granule granule1 = Mockito.mock(Granule.class);
        dragade.add(granule1);
        Granule granule2 = Mockito.mock(Granule.class);
        dragade.add(granule2);
        Granule granule3 = Mockito.mock(Granule.class);
        dragade.add(granule3);
        DataTable value = Mockito.mock(DataTable.class);

        dragade.sinter(value);

        Mockito.verify(granule1).sinter(value);
        Mockito.verify(granule2).sinter(value);
        Mockito.verify(granule3).sinter(value);
    }

    @Test
    public void testIssuesAllGranulesToAConsumer() {
        Granule granule1 = Mockito.mock(Granule.class);
        dragade.add(granule1);
        Granule granule2 = Mockito.mock(Granule.class);
        dragade.add(granule2);
        Granule granule3 = Mockito.mock(Granule.class);
        dragade.add(granule3);
        Consumer consumer = Mockito.mock(Consumer.class);

        // Only that each granule got the call is verified, not the order of the calls.
        dragade.issueTo(consumer);
        
        Mockito.verify(granule1).issueTo(consumer);
        Mockito.verify(granule2).issueTo(consumer);
        Mockito.verify(granule3).issueTo(consumer);
    }

}
