/*
 * Drives one tracker connection over a pair of streams. Connecting installs a TrackerCommandParser
 * on the input stream, and login always succeeds with no exchange. Every incoming message is
 * marked asynchronous and goes to a TrackerCommandProcessor built from the same configuration.
 * Outgoing commands are written straight to the output stream; both sendCommand overloads are
 * synchronized on the controller.
 */
package com.renretec.linkserver.plugin.device.tracker;

import com.renretec.aggregate.common.communication.AbstractDeviceController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.RemoteDeviceErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TrackerController extends AbstractDeviceController<TrackerCommand, TrackerCommand> {
    
    private final InputStream inputStream;
    private final OutputStream outputStream;
    private final TrackerCommandProcessor processor;
    private final TrackerConfiguration config;

    public TrackerController(TrackerDeviceDriver plugin, InputStream inputStream, OutputStream outputStream, TrackerConfiguration config) {
        super(0, TrackerDeviceDriver.LOGGER);
        
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.config = config;
        this.processor = new TrackerCommandProcessor(plugin, config);
    }

    @Override
    protected boolean connectImpl() throws DisconnectionException, IOException, InterruptedException, RemoteDeviceErrorException, ContextException {
        
        // The parser is created here, not in the constructor, so getCommandParser() is null until
        // connect. The parser reads the separator back through getDescriptor().
        setCommandParser(new TrackerCommandParser(this, inputStream));
        
        return true;
    }

    @Override
    protected boolean loginImpl() throws ContextException {
        // Trackers need no login step, so login is reported as successful at once.
        return true;
    }

    @Override
    protected void disconnectImpl() throws IOException, InterruptedException, RemoteDeviceErrorException {
    }

    /**
     * The text is wrapped in a TrackerCommand and goes through the overload below, under the same
     * lock.
     */
    synchronized public TrackerCommand sendCommand(final String command) throws DisconnectionException, RemoteDeviceErrorException, ContextException, IOException, InterruptedException {
        return sendCommand(new TrackerCommand(command));
    }

    @Override
    synchronized public TrackerCommand sendCommand(final TrackerCommand cmd) throws DisconnectionException, IOException, InterruptedException, RemoteDeviceErrorException, ContextException {

        // The parser's state is reset before each send; the null check covers sends made before
        // connectImpl.
        if (getCommandParser() != null) {
	    getCommandParser().reset();
        }
        
        return super.sendCommand(cmd);
    }

    @Override
    protected void send(TrackerCommand cmd) throws DisconnectionException, IOException, InterruptedException {
        // The command serializes itself onto the output stream given at construction.
        cmd.send(this.outputStream);
    }

    @Override
    protected void processAsyncCommand(TrackerCommand cmd) {
        // Messages are handled by the processor built in the constructor.
        processor.process(cmd);
    }
    
    /**
     * This returns the configuration the controller was built with; the parser takes its separator
     * from it.
     */
    public TrackerConfiguration getDescriptor () {
        return config;
    }
    
}
