/*
 * Tests that Statistics.applyProperties accepts a change to a field outside its protected set,
 * rejects changes to XFF or STEP with a ContextException while protection is on, and accepts both
 * once protection is switched off. Each test builds Statistics from the inherited prop, rebuilds a
 * ChannelProperties from prop's data record, edits that copy with setters and then applies it.
 */
package com.renretec.linkserver.spc;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.statistics.BaseTestStats;
import com.renretec.linkserver.statistics.ChannelProperties;
import com.renretec.linkserver.statistics.Statistics;

import java.io.IOException;

import org.junit.Test;

/**
 * Set of tests for checking protection of internal statistics
 */
public class TestStatsProtection extends BaseTestStats {

  /**
   * Тестируем, что можно поменять поле, которое не требуется протектить
   * @throws com.renretec.aggregate.common.context.ContextException
   * @throws java.io.IOException
   */
  @Test(expected = Test.None.class)
  public void testChangeNotProtectedProperties() throws ContextException, IOException {
    final Statistics stats = new Statistics("some.context.variable.id", prop);

    final ChannelProperties cloneProp = new ChannelProperties(prop.toDataRecord());
    // Heartbeat is the only field changed here, and the test passes as long as applyProperties
    // throws nothing.
    cloneProp.setHeartbeat(100_000L);

    stats.applyProperties(cloneProp);
  }

  /**
   * Тестируем, поле XFF модифицировать нельзя
   * @throws com.renretec.aggregate.common.context.ContextException
   * @throws java.io.IOException
   */
  @Test(expected = ContextException.class)
  public void testChangeProtectedXff() throws ContextException, IOException {
    final Statistics stats = new Statistics("some.context.variable.id", prop);

    final ChannelProperties cloneProp = new ChannelProperties(prop.toDataRecord());
    cloneProp.setXff(0.1f);

    // Any ContextException from applyProperties satisfies this test, so it does not show which
    // check raised it.
    stats.applyProperties(cloneProp);
  }

  /**
   * Тестируем, что поле STEP модифицировать нельзя
   * @throws com.renretec.aggregate.common.context.ContextException
   * @throws java.io.IOException
   */
  @Test(expected = ContextException.class)
  public void testChangeProtectedStep() throws ContextException, IOException {
    final Statistics stats = new Statistics("some.context.variable.id", prop);

    final ChannelProperties cloneProp = new ChannelProperties(prop.toDataRecord());
    cloneProp.setStep(123l);

    stats.applyProperties(cloneProp);
  }

  /**
   * Выставляем protect=false -- теперь все можно
   * @throws com.renretec.aggregate.common.context.ContextException
   * @throws java.io.IOException
   */
  @Test(expected = Test.None.class)
  public void testNoProtection() throws ContextException, IOException {
    // Protection is turned off on prop before Statistics is built from it, so the changed XFF and
    // STEP below are expected to be accepted together.
    prop.setProtectStatistics(false);

    final Statistics stats = new Statistics("some.context.variable.id", prop);

    final ChannelProperties cloneProp = new ChannelProperties(prop.toDataRecord());
    cloneProp.setXff(0.1f);
    cloneProp.setStep(123l);

    stats.applyProperties(cloneProp);
  }

}
