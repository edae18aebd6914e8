/*
 * Creates one stage per definition, in list order, and keeps the stages both in a list and in a
 * map keyed by definition, with typed shortcuts for the discovery and results stages. Each stage
 * receives this holder while the holder is still being built.
 */
package com.renretec.linkserver.plugin.context.discovery.stages;

import com.renretec.linkserver.plugin.context.discovery.stages.concrete.DiscoveryStage;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.DiscoveryStageDescription;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.ResultsStage;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.ResultsStageDescription;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StageHolder {

    private final Map<StageDefinition, ProcessStage<? extends Object>> stagesByDefinition;
    private final List<ProcessStage<? extends Object>> stages = new LinkedList<>();
    private final DiscoveryStageDescription discoveryStageDescription;
    private final ResultsStageDescription resultsStageDescription;

    public StageHolder(List<StageDefinition> aDefinitions, DiscoveryStageDescription aDiscoveryStageDescription,
                       ResultsStageDescription aResultsStageDescription) {
        stagesByDefinition = new LinkedHashMap<>();
        for (StageDefinition each : aDefinitions) {
            // createStage runs mid-construction: only stages of earlier definitions are in the map
            // and both shortcut descriptions are still null, so a stage must not look these up
            // here.
            ProcessStage stage = each.createStage(this);
            stages.add(stage);
            // Equal definitions share one map key, so the later stage wins lookups while both stay
            // in the stages list.
            stagesByDefinition.put(each, stage);
        }
        discoveryStageDescription = aDiscoveryStageDescription;
        resultsStageDescription = aResultsStageDescription;
    }

    public List<ProcessStage<? extends Object>> getStages() {
        return stages;
    }

    public ProcessStage getStage(AbstractStageDefinition aStageDescription) {
        return stagesByDefinition.get(aStageDescription);
    }

    public DiscoveryStage getDiscoveryStage() {
        // Gives null if the description is not among the definitions, and a ClassCastException if
        // a stage of another class is stored under it.
        return ((DiscoveryStage) getStage(discoveryStageDescription));
    }

    public ResultsStage getResultsStage() {
        return ((ResultsStage) getStage(resultsStageDescription));
    }

    public Set<StageDefinition> getStageDefinitions() {
        // Returns the map's live key view, in definition order.
        return stagesByDefinition.keySet();
    }

}
