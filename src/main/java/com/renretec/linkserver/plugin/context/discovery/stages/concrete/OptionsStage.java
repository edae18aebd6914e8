/*
 * Interactive stage for discovery options: it starts from a new DataTable in
 * DiscoveryOptions.tableFormat() and turns the edited table into a DiscoveryOptions object through
 * DiscoveryOptions.tableConverter().
 */
package com.renretec.linkserver.plugin.context.discovery.stages.concrete;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryOptions;
import com.renretec.linkserver.plugin.context.discovery.stages.DiscoveryActionStage;
import com.renretec.linkserver.plugin.context.discovery.stages.StageDefinition;

public class OptionsStage extends DiscoveryActionStage<DataTable, DiscoveryOptions>
{
    public OptionsStage(String titleString, StageDefinition aDescription)

    {
        super(titleString, new DataTable(DiscoveryOptions.tableFormat(), true), DiscoveryOptions.tableConverter(), aDescription);
    }
    
}
