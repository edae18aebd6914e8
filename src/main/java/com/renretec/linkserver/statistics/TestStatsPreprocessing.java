/*
 * Checks value preprocessing driven by ChannelProperties: how a null sample is mapped, and how
 * values outside the min/max bounds are passed through, clamped or dropped according to the
 * handling code. Settings are changed on the properties object that stats itself returns, and
 * preprocess or update is then called directly, with no applyProperties call in between. The
 * checks cover handling codes 0, 1 and 3, and for two of them also the case of null bounds.
 */
package com.renretec.linkserver.statistics;

import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

public class TestStatsPreprocessing extends BaseTestStats {

    @Test
    public void processingZeros() {
        // Null-handling code 1 turns a null sample into NaN, and code 2 turns it into zero.
        props().setNullValuesProcessing(1);
        assertThat(stats.preprocess(null), is(Double.NaN));
        props().setNullValuesProcessing(2);
        assertThat(stats.preprocess(null), is((double) 0));
    }

    @Test
    public void filteringDoNothing() {
        // Code 0 returns out-of-range values unchanged, whether or not bounds are set.
        props().setOutOfRangeValuesHandling(0);
        props().setMaxValue(10.0d);
        props().setMinValue((double) 0);

        assertThat(stats.preprocess(-0.1d), is(-0.1d));
        assertThat(stats.preprocess(10.1d), is(10.1d));

        props().setMaxValue(null);
        props().setMinValue(null);

        assertThat(stats.preprocess(-0.1d), is(-0.1d));
        assertThat(stats.preprocess(10.1d), is(10.1d));
    }

    @Test
    public void filteringNormalize() {
        // Code 3 clamps to the bounds, so -0.1 becomes 0 and 10.1 becomes 10; with both bounds
        // null nothing is clamped.
        props().setOutOfRangeValuesHandling(3);

        props().setMinValue((double) 0);
        props().setMaxValue(10.0d);
        assertThat(stats.preprocess(-0.1d), is((double) 0));
        assertThat(stats.preprocess(10.1d), is(10.0d));

        props().setMinValue(null);
        props().setMaxValue(null);
        assertThat(stats.preprocess(-0.1d), is(-0.1d));
        assertThat(stats.preprocess(10.1d), is(10.1d));
    }

    @Test
    public void filteringDiscard() {
        // Code 1 drops values outside [0, 10], so neither of the two updates leaves a minutely
        // record behind.
        props().setOutOfRangeValuesHandling(1);
        props().setMinValue((double) 0);
        props().setMaxValue(10.0d);

        stats.update(-0.1f, SOME_MINUTE_IN_FUTURE);
        stats.update(10.1f, NEXT_MINUTE_IN_FUTURE);
        assertThat("Stats be empty", stats.getRawStats(StatsRate.MINUTELY).dataAsString(), is(""));
    }

    /**
     * Returns the properties held by stats, so the tests edit the settings that preprocess
     * actually reads.
     */
    private ChannelProperties props() {
        return stats.getProperties();
    }
}
