package com.renretec.aggregate.common.device.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The kinds of values a synchronization stores, by history rate code.
 */
public class TestSettingSynchronizationOptions
{
  @Test
  public void testHistoryRateCodes()
  {
    SettingSynchronizationOptions sso = new SettingSynchronizationOptions(604800000L, 60000L);
    // Under the default history rate, neither changes-only nor offline values are allowed.
    assertFalse(sso.allowsChangesOnly());
    assertFalse(sso.allowsOfflineValues());
    
    // -1 gives changes only, without erroneous values. -6 gives all three kinds. -7 gives offline
    // values but not changes-only.
    sso.setHistoryRate(-1);
    assertTrue(sso.allowsChangesOnly());
    assertFalse(sso.allowsErroneousValues());
    
    sso.setHistoryRate(-6);
    assertTrue(sso.allowsChangesOnly());
    assertTrue(sso.allowsOfflineValues());
    assertTrue(sso.allowsErroneousValues());
    
    sso.setHistoryRate(-7);
    assertFalse(sso.allowsChangesOnly());
    assertTrue(sso.allowsOfflineValues());
  }
  
  @Test
  public void testCloneLeavesHandlerBehind()
  {
    SettingSynchronizationOptions sso = new SettingSynchronizationOptions(60000L);
    sso.setSynchronizationHandler(new SynchronizationHandler());
    sso.setFilter("{value} > 0");
    
    // The clone drops the handler, so it is never shared, but keeps the period and the filter
    // text.
    SettingSynchronizationOptions clone = sso.clone();
    
    assertNull(clone.getSynchronizationHandler());
    assertEquals(Long.valueOf(60000L), clone.getSyncPeriod());
    assertEquals("{value} > 0", clone.getFilterExpression().getText());
    // With no filter set, the expression is null.
    assertNull(new SettingSynchronizationOptions().getFilterExpression());
  }
}
