/*
 * Cuts the controller's input stream into TrackerCommand objects, one per separator-delimited
 * message.
 */
package com.renretec.linkserver.plugin.device.tracker;

import com.renretec.aggregate.common.communication.SimpleCommandParser;
import com.renretec.aggregate.common.util.SyntaxErrorException;

import java.io.InputStream;
import java.nio.channels.Channels;

public class TrackerCommandParser extends SimpleCommandParser<TrackerCommand> {
    
    public TrackerCommandParser(TrackerController controller, InputStream stream) {
        // Only the first character of the configured separator is used, narrowed to a byte. An
        // empty separator makes charAt(0) throw here.
        super(Channels.newChannel(stream), null, (byte)controller.getDescriptor().getMessageSeparator().charAt(0));
    }

    @Override
    protected TrackerCommand createCommandFromBufferContent() throws SyntaxErrorException {
        
        return new TrackerCommand(getData());
        
    }

}
