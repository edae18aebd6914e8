/*
 * Declares one method that maps an incoming list of chart data to an aggregated list.
 */
package com.renretec.linkserver.plugin.context.netflow.interfaces;

import java.util.List;

public interface ChartDataAggregationInterface
{
    public List aggregateData(List incomingData);
}
