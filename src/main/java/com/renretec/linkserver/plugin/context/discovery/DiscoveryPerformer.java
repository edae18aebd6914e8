/*
 * Drives one discovery run through the stages of a StageHolder, then applies the discovery results
 * and reports the created devices to a listener. All stages share one StageExecutionEnvironment
 * built from the processor, the caller and the user name.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;
import com.renretec.linkserver.plugin.context.discovery.stages.ProcessStage;
import com.renretec.linkserver.plugin.context.discovery.stages.StageExecutionEnvironment;
import com.renretec.linkserver.plugin.context.discovery.stages.StageHolder;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.DiscoveryStage;

import java.util.List;

import org.apache.log4j.Logger;

public class DiscoveryPerformer {

    public static final String LOG_DISCOVERY = "ag.device.discovery";

    String userName;
    CallerController callerController;
    ServerActionCommandProcessor processor;
    StageHolder stages;

    public static Logger getLogger() {
	return Logger.getLogger(LOG_DISCOVERY);
    }

    /**
     * @param aCallerController 
     * @param aProcessor
     * @param userNameString
     * @param aStagedHolder
     */
    public DiscoveryPerformer(CallerController aCallerController, ServerActionCommandProcessor aProcessor, String userNameString, StageHolder aStagedHolder) {
	this.userName = userNameString;
	this.callerController = aCallerController;
	this.processor = aProcessor;

	this.stages = aStagedHolder;

    }

    /**
     * 
     * @param aListener
     * @return repository of discovery results that may be accessed after discovery is completed. Null if discovery has failed
     */
    public DiscoveryResultRepository execute(DiscoveryListener aListener) {
	StageExecutionEnvironment environment = new StageExecutionEnvironment(processor, callerController, userName);

	DiscoveryResultRepository discoveryResults = null;
	// After each stage the discovery stage's current result is read again, so it stays null until
	// that stage has produced one. A stage that asks to finish returns at once with those results
	// and skips apply, the feedback and the listener.
	for (Object stage : stages.getStages()) {
	    ProcessStage each = (ProcessStage) stage;
	    each.execute(environment);
	    DiscoveryStage stageDiscovery = stages.getDiscoveryStage();
	    discoveryResults = stageDiscovery.getResult();
	    if (each.shouldFinishProcess())
		return discoveryResults;
	}


	// The records that are applied come from a clone of the results stage's table.
	DataTable discoveryResultsTable = stages.getResultsStage().getResult().clone();

	List<DeviceContext> createdDevices = null;

	if (discoveryResults != null)
	    try {
		// On failure the error is logged and createdDevices stays null. The listener is still
		// called, and DiscoveryAction then offers no map.
		createdDevices = discoveryResults.apply(discoveryResultsTable.getRecords(), callerController, this.userName);
	    } catch (Exception ex) {
		getLogger().error("Error while applying discovery results", ex);
	    }
	else
	    getLogger().error("Discovery results is null");

	callerController.sendFeedback(Lres.get().getString("discoveryFinished"));

	aListener.processCreatedDevices(createdDevices, this.userName);

	return discoveryResults;
    }
}
