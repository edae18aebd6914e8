/*
 * Wraps one tracker message, built from text or bytes, as a communication command.
 */
package com.renretec.linkserver.plugin.device.tracker;

import com.renretec.aggregate.common.communication.Command;

public class TrackerCommand extends Command {
    
    public TrackerCommand(String data) {
        super(data);
    }

    public TrackerCommand(byte[] data) {
        super(data);
    }

    /**
     * Every tracker message reports itself as asynchronous, whatever its content.
     */
    @Override
    public boolean isAsync() {
        return true;
    }
    
}
