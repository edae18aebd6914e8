/*
 * Tracks one step of a TCP exchange: a list of messages plus a failed flag that is set by
 * non-empty error messages or explicitly.
 */
package com.renretec.linkserver.plugin.device.ip.generic.tcp;

import java.util.LinkedList;
import java.util.List;

public class Stage
{
    
    private List<String> messages = new LinkedList<String>();
    
    private boolean failed = false;
    
    /**
     * A null or empty string does nothing, and a failure that is already set is never cleared by
     * this method.
     */
    public void addErrorMessage(String string)
    {
        boolean isError = string != null && !string.isEmpty();
        
        failed = failed || isError;
        
        if (!isError) return;
        
        addMessage(string);
    }
    
    /**
     * Stores the message without changing the failed state.
     */
    public void addMessage(String string)
    {
        messages.add(string);
    }
    
    public boolean isOk()
    {
        return !failed;
    }
    
    /**
     * Returns the most recently added message, or null if none was added.
     */
    public String getErrorMessage()
    {
        if (messages.isEmpty()) return null;
        
        return messages.get(messages.size() - 1);
    }
    
    public void setFailed()
    {
        this.failed = true;
    }
    
    public void setOk()
    {
        // Clears only the flag. Earlier messages stay in the list.
        this.failed = false;
    }
}
