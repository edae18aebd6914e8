/*
 * Checks how Statistics.preprocess treats null and out-of-range inputs under modes set on the
 * properties held by stats. For null handling, mode 1 yields NaN and mode 2 yields zero. For
 * out-of-range handling, mode 0 passes values through, mode 3 clamps them to the bounds, and mode
 * 1 discards them so that update stores nothing. With both bounds set to null, no value counts as
 * out of range.
 */
package com.renretec.linkserver.spc;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import org.junit.Test;

public class TestStatsPreprocessing extends BaseTestStats {

    @Test
    public void processingZeros() {
        props().setNullValuesProcessing(1);
        assertThat(stats.preprocess(null), is(Float.NaN));

        props().setNullValuesProcessing(2);
        assertThat(stats.preprocess(null), is(0F));
    }

    @Test
    public void filteringDoNothing() {
        props().setOutOfRangeValuesHandling(0);

        props().setMaxValue(10f);
        props().setMinValue(0f);

        assertThat(stats.preprocess(-0.1d), is(-0.1f));
        assertThat(stats.preprocess(10.1d), is(10.1f));

        props().setMaxValue(null);
        props().setMinValue(null);

        assertThat(stats.preprocess(-0.1d), is(-0.1f));
        assertThat(stats.preprocess(10.1d), is(10.1f));
    }

    @Test
    public void filteringNormalize() {
        // Mode 3 clamps each value to the nearest bound, so -0.1 becomes 0 and 10.1 becomes 10.
        props().setOutOfRangeValuesHandling(3);

        props().setMinValue(0f);
        props().setMaxValue(10f);

        assertThat(stats.preprocess(-0.1d), is(0f));
        assertThat(stats.preprocess(10.1d), is(10f));

        props().setMinValue(null);
        props().setMaxValue(null);

        assertThat(stats.preprocess(-0.1d), is(-0.1f));
        assertThat(stats.preprocess(10.1d), is(10.1f));
    }

    @Test
    public void filteringDiscard() {
        props().setOutOfRangeValuesHandling(1);

        props().setMinValue(0f);
        props().setMaxValue(10f);

        // Both samples fall outside 0..10, so neither reaches the minutely table.
        stats.update(-0.1f, SOME_MINUTE_IN_FUTURE);
        stats.update(10.1f, NEXT_MINUTE_IN_FUTURE);

        assertThat("Stats be empty", stats.getRawStats(StatsRate.MINUTELY).dataAsString(), is(""));
    }

    /**
     * Returns the properties held by stats; the tests edit them in place without calling
     * applyProperties.
     */
    private StatisticsChannelProperties props() {
        return stats.getProperties();
    }
}
