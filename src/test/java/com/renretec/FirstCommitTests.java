package com.renretec;

import com.renretec.aggregate.common.datatable.TestDataTableFilter;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The first commit's own tests that stand in src/main/java and need no outside host or device.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ TestDataTableFilter.class })
public class FirstCommitTests
{
}
