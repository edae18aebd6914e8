/*
 * Checks that EventUtils.generateEventId yields distinct values. Five million ids are stored in a
 * HashSet, and the set's size must equal the number generated. Progress is printed at 10% steps
 * along with the total elapsed seconds.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.aggregate.common.event.EventUtils;

import java.util.HashSet;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class TestIdGeneratorUnique
{

    @Test
    public void test()
    {
        System.out.println("Start generateEventId process");
        Long start = System.currentTimeMillis();
        
        int size = 5000000;
        Set<Long> set = new HashSet<Long>(size);
        int every10Percent = 0;
        int ten = 10;
        int percent10 = size / ten;
        int progress = 10;
        for (int index = 0; index < size; index++)
        {
            // The counter is compared before it is incremented and then reset to 0. So "10%"
            // prints at index 500000, and each later step comes 500001 iterations apart. That
            // gives prints from 10% through 90%, with none at 100%.
            if (every10Percent++ == percent10)
            {
                every10Percent = 0;
                System.out.print(progress + "% ");
                progress += ten;
            }
            
            Long id = EventUtils.generateEventId();
            
            set.add(id);
        }

        // Any duplicate id makes the set smaller than the number of iterations.
        Assert.assertEquals("generateEventId has make equal values !!!", set.size(), size);


        start = (System.currentTimeMillis() - start) / 1000;
        System.out.println("\r\nProcessed: " + start + " sec");
    }

    
}
