/*
 * Hamcrest matcher that accepts only SettingSynchronizationOptions objects whose sync period
 * equals an expected number of milliseconds. Any other object, including null, fails instanceof
 * and does not match.
 */
package com.renretec.linkserver.plugin.device.wmi.driver;

import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;

public class SynchronizationOptionsWithPeriod extends BaseMatcher<SettingSynchronizationOptions> {

  private Long expectedPeriod;

  /**
   * The primitive argument is boxed once here, so matches can call equals on it without a null
   * check.
   */
  public SynchronizationOptionsWithPeriod(long expectedPeriodMillisecondsLong) {
    expectedPeriod = expectedPeriodMillisecondsLong;
  }

  public boolean matches(Object object) {
    if (!(object instanceof SettingSynchronizationOptions)) {
      return false;
    } else {
      // Long.equals compares by value, so 1200000L matches a period of 1200000. No other option
      // field is checked.
      return expectedPeriod.equals(((SettingSynchronizationOptions) object).getSyncPeriod());
    }
  }

  public void describeTo(Description description) {
    description.appendText("SynchronizationOptions with period " + expectedPeriod);
  }
}
