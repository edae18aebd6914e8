/*
 * Groups the statistics, tracker and device test classes listed below into one JUnit suite, so
 * running this class runs all of them.
 */
package com.renretec.linkserver.spc;

import com.renretec.linkserver.device.TestDeviceSPC;
import com.renretec.linkserver.tracker.TestTrackerSPC;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

@RunWith(Suite.class)
@SuiteClasses({TestStatistics.class, TestFindBaseRate.class, TestStatsConverting.class,
        TestStatsModifying.class, TestStatsPreprocessing.class, TestStatsResults.class, TestStatsAggregation.class,
        TestTrackerSPC.class, TestDeviceSPC.class})
public class SPCTestSuite {
	
}
