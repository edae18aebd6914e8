/*
 * Groups the statistics test classes and a device SPC test into one JUnit 4 suite, run by the
 * Suite runner in the order listed.
 */
package com.renretec.linkserver.statistics;

import com.renretec.linkserver.device.TestDeviceSPC;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)

@Suite.SuiteClasses({TestStatistics.class, TestFindBaseRate.class, TestStatsConverting.class, TestStatsModifying.class,
        TestStatsPreprocessing.class, TestStatsResults.class, TestStatsAggregation.class, TestStatsProtection.class, TestDeviceSPC.class})
public class SPCTestSuite {

}
