/*
 * Base TCP listener thread. The subclass supplies an unbound ServerSocket through setServerSocket,
 * bind attaches it to the configured server IP (all addresses when empty) and the port, and
 * shutdown closes it. Accepting connections is left to subclasses, which can use reportError to
 * log a failure and pause 5000 ms.
 */
package com.renretec.linkserver.communication;

import com.renretec.aggregate.common.util.AggreGateServerThread;
import com.renretec.aggregate.common.util.AggreGateThread;
import com.renretec.linkserver.Server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.apache.log4j.Logger;

public abstract class AbstractSocketServerThread<T extends AggreGateThread> extends AggreGateServerThread<T> {
    private static final long RECOVERY_DURATION = 5000;

    private final int port;
    private final Logger logger;
    private final String objectName;
    private ServerSocket serverSocket;

    public AbstractSocketServerThread(int port, Logger logger, String objectName) {
        this.port = port;
        this.logger = logger;
        this.objectName = objectName;
        setName("Server for " + objectName + " (TCP port " + port + ")");
    }

    /**
     * Needs setServerSocket to have been called first with an unbound socket. Binding a socket
     * that is already bound throws.
     */
    public void bind() throws IOException {
        // An empty server IP gives a null address, which means the wildcard address.
        InetSocketAddress address = new InetSocketAddress(Server.getConfig().getServerIp().length() > 0 ? InetAddress.getByName(Server.getConfig().getServerIp()) : null, port);
        logger.info("Starting to listen " + objectName + " on " + address + " (TCP)");
        serverSocket.bind(address);
    }

    @Override
    public void shutdown() {
        // Closing the socket makes a blocked accept throw a SocketException, which ends any wait
        // on it.
        super.shutdown();

        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ex) {
                logger.info("Error closing " + objectName + " listening socket", ex);
            }
        }
    }

    /**
     * Sleeps the calling thread 5000 ms. An interrupt during the pause is set again on this
     * listener thread.
     */
    protected void reportError(Exception ex) {
        logger.warn("Error in " + objectName + " controller: ", ex);

        try {
            Thread.sleep(RECOVERY_DURATION);
        } catch (InterruptedException ex0) {
            interrupt();
        }
    }

    protected void setServerSocket(ServerSocket serverSocket) {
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

    protected ServerSocket getServerSocket() {
        return serverSocket;
    }

}
