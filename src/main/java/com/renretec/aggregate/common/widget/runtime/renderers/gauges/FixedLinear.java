package com.renretec.aggregate.common.widget.runtime.renderers.gauges;

import eu.hansolo.steelseries.gauges.Linear;

/**
 * Linear gauge of the linear widget.
 */
public class FixedLinear extends Linear
{
}
