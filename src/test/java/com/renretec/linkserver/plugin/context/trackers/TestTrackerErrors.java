/*
 * Creates an enabled tracker whose expression calls an unknown function, then reads its tracker
 * variable straight away. So the error text must already be its value when TrackerManager.create
 * returns, since nothing waits for a later run.
 */
package com.renretec.linkserver.plugin.context.trackers;

import com.renretec.aggregate.common.Cres;
import com.renretec.linkserver.tests.ServerTestCase;

/**
 * A tracker whose expression fails to evaluate shows the error text as its value.
 */
public class TestTrackerErrors extends ServerTestCase
{
  public TestTrackerErrors()
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.trackers");
  }
  
  public void testErrorIsPublished() throws Exception
  {
    Tracker tracker = new Tracker();
    tracker.setName("failing");
    tracker.setDescription("Failing");
    tracker.setEnabled(true);
    tracker.setExpression("1 / noSuchFunction()");
    // A long period, so the test relies on no periodic run.
    tracker.setPeriod(100000L);
    TrackerContext context = TrackerManager.create(DEFAULT_OWNER, tracker);
    
    String value = context.getVariable("tracker", getCaller()).rec().getString("value");
    assertNotNull(value);
    // The value must begin with the localized error text that Cres gives for "error".
    assertTrue(value, value.startsWith(Cres.get().getString("error")));
  }
}
