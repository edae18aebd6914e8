/*
 * Collects stages in the order they are started. Error messages always go to the most recent
 * stage, and the overall result fails if any stage failed.
 */
package com.renretec.linkserver.plugin.device.ip.generic.tcp;

import java.util.LinkedList;
import java.util.List;

public class StagedResult
{
    
    private List<Stage> stages = new LinkedList<Stage>();
    
    public void startStage(Stage aStage)
    {
        stages.add(aStage);
    }
    
    public void startStage()
    {
        startStage(new Stage());
    }
    
    public void addErrorMessage(String string)
    {
        // Requires startStage to have been called first. With no stages, getCurrentStage returns
        // null and this call throws.
        getCurrentStage().addErrorMessage(string);
    }
    
    public Stage getCurrentStage()
    {
        if (stages.isEmpty()) return null;
        
        return stages.get(stages.size() - 1);
    }
    
    /**
     * Returns true when no stage has been started.
     */
    public boolean isOk()
    {
        for (Stage each : stages)
        {
            if (!each.isOk()) return false;
        }
        return true;
    }
    
    /**
     * Scans stages from the first, so the earliest stage with a message supplies the error text.
     */
    public String getErrorMessage()
    {
        for (Stage each : stages)
        {
            String message = each.getErrorMessage();
            if (message != null && !message.isEmpty()) return message;
        }
        return null;
    }
    
}
