/*
 * Keeps the command processor, caller controller and user name passed to the constructor and
 * returns them through getters, so a stage gets everything it needs for execution as one value.
 */
package com.renretec.linkserver.plugin.context.discovery.stages;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;

/**
 * Immutable bundle of the processor, caller and user that stages need while executing.
 */
public class StageExecutionEnvironment {
    
    private CallerController callerController;
    private String userName;
    private ServerActionCommandProcessor processor;

    /**
     * Arguments are stored as given, with no null checks, and each getter returns the stored
     * reference.
     */
    public StageExecutionEnvironment(ServerActionCommandProcessor aProcessor, CallerController aCallerController, String aUserName) {
        userName = aUserName;
        callerController = aCallerController;
        processor = aProcessor;
    }

    public CallerController getCallerController() {
        return callerController;
    }

    public String getUserName() {
        return userName;
    }
    
    public ServerActionCommandProcessor getProcessor() {
        return processor;
    }
    
}
