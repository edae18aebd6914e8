/*
 * Base UDP listener thread. bind opens a datagram socket on the configured server IP, or on all
 * local addresses when that is empty, at the given port. run then receives packets one at a time
 * and hands each to the subclass's process. Errors are logged and followed by a 5000 ms pause. An
 * IOException while the server is stopping or restarting ends the loop, and shutdown closes the
 * socket. bind or setServerSocket must supply the socket before run starts.
 */
package com.renretec.linkserver.communication;

import com.renretec.aggregate.common.util.AggreGateServerThread;
import com.renretec.aggregate.common.util.AggreGateThread;
import com.renretec.linkserver.Server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

public abstract class AbstractDatagramServerSocketThread<T extends AggreGateThread> extends AggreGateServerThread<T> {
    /**
     * Pause in milliseconds after a receive timeout or a reported error, before receiving again.
     */
    private static final long RECOVERY_DURATION = 5000;

    private final int port;
    private final Logger logger;
    private final String objectName;
    private DatagramSocket serverSocket;
    private final int bufferSize;

    public AbstractDatagramServerSocketThread(int port, Logger logger, String objectName, int bufferSize) {
        this.port = port;
        this.logger = logger;
        this.objectName = objectName;
        this.bufferSize = bufferSize;
        setName("Server for " + objectName + " (UDP port " + port + ")");
    }

    public void bind() throws IOException {
        // An empty server IP gives a null address, which InetSocketAddress treats as the wildcard
        // address.
        InetSocketAddress address = new InetSocketAddress(Server.getConfig().getServerIp().length() > 0 ? InetAddress.getByName(Server.getConfig().getServerIp()) : null, port);
        logger.info("Starting to listen " + objectName + " on " + address + " (UDP)");
        
        serverSocket = new DatagramSocket(address);
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                // A new buffer on each pass, so the packet given to process is never overwritten
                // by the next receive. A datagram longer than bufferSize is cut to that length.
                byte buf[] = new byte[bufferSize];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                serverSocket.receive(packet);
                process(packet);
            } catch (SocketTimeoutException ex) {
                try {
                    Thread.sleep(RECOVERY_DURATION);
                } catch (InterruptedException ex0) {
                    // Sets the interrupt flag again so the loop condition ends the thread.
                    interrupt();
                }
            } catch (IOException ex) {
                // Closing the socket makes receive throw. That is expected while the server stops
                // or restarts; at other times the error is reported and the loop goes on.
                if (!Server.isStopping() && !Server.isRestarting()) {
                    reportError(ex);
                } else {
                    getLogger().info("Stopping " + getObjectName() + " controller: " + ex.toString());
                    break;
                }
            } catch (Exception ex) {
                reportError(ex);
            }
        }

        // Reached on interrupt or on the stop break, so the socket is closed either way.
        shutdown();
    }
    
    protected abstract void process(DatagramPacket packet);

    @Override
    public void shutdown() {
        super.shutdown();

        if (serverSocket != null) {
            serverSocket.close();
        }
    }

    /**
     * Sleeps the calling thread, which is this listener when called from run, so repeated failures
     * are spaced 5000 ms apart.
     */
    protected void reportError(Exception ex) {
        logger.warn("Error in " + objectName + " controller: ", ex);

        try {
            Thread.currentThread().sleep(RECOVERY_DURATION);
        } catch (InterruptedException ex0) {
            interrupt();
        }
    }

    protected void setServerSocket(DatagramSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    protected int getPort() {
        return port;
    }

    protected Logger getLogger() {
        return logger;
    }

    protected String getObjectName() {
        return objectName;
    }

    protected DatagramSocket getServerSocket() {
        return serverSocket;
    }
}
