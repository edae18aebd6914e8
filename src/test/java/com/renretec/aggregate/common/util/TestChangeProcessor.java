package com.renretec.aggregate.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TestChangeProcessor
{
  @Test
  public void testGaugePassesValues()
  {
    ChangeProcessor cp = new ChangeProcessor(ChangeProcessor.GAUGE);
    // A gauge passes each value through unchanged, and null stays null.
    assertEquals(5.0, cp.process(1000, 5.0).doubleValue(), 0);
    assertNull(cp.process(2000, null));
  }
  
  @Test
  public void testCounterGivesGrowthPerSecondAndWrapsAround32Bits()
  {
    ChangeProcessor cp = new ChangeProcessor(ChangeProcessor.COUNTER);
    // The first sample gives null, as there is no earlier one to compare with.
    assertNull(cp.process(0, 100.0));
    // (110 - 100) / 2 s = 5 per second.
    assertEquals(5.0, cp.process(2000, 110.0).doubleValue(), 1e-9);
    // A drop from 110 to 10 is taken as a wrap at 2^32: (2^32 - 110 + 10) / 1 s = 2^32 - 100.
    assertEquals(Math.pow(2, 32) - 100, cp.process(3000, 10.0).doubleValue(), 1e-3);
    assertEquals(20.0, cp.process(4000, 30.0).doubleValue(), 1e-9);
  }
  
  @Test
  public void testDeriveMayBeNegativeAndAbsoluteDividesByTime()
  {
    ChangeProcessor derive = new ChangeProcessor(ChangeProcessor.DERIVE);
    derive.process(0, 10.0);
    // Derive keeps drops: (0 - 10) / 5 s = -2.
    assertEquals(-2.0, derive.process(5000, 0.0).doubleValue(), 1e-9);
    
    ChangeProcessor absolute = new ChangeProcessor(ChangeProcessor.ABSOLUTE);
    absolute.process(0, 1.0);
    // Absolute divides the new value by the time without subtracting the old one: 6 / 2 s = 3.
    assertEquals(3.0, absolute.process(2000, 6.0).doubleValue(), 1e-9);
  }
}
