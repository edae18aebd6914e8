/*
 * Runs a TLS accept loop for one server port. The constructor creates an unbound SSL server socket
 * from the default factory, enables the factory's default cipher suites and does not ask clients
 * for certificates, then hands the socket to the base class. run accepts connections until
 * interrupted or stopped and starts one thread per connection, which subclasses build in
 * createConnectionThread. Socket errors end the loop only while the server is stopping or
 * restarting; otherwise they are reported and accepting goes on, and shutdown runs once the loop
 * ends.
 */
package com.renretec.linkserver.communication;

import com.renretec.aggregate.common.util.AggreGateThread;
import com.renretec.linkserver.Server;

import java.io.IOException;
import java.net.SocketException;
import java.nio.channels.AsynchronousCloseException;
import java.util.Arrays;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

public abstract class SslSocketServerThread<T extends AggreGateThread> extends AbstractSocketServerThread<T> {

    public SslSocketServerThread(int port, Logger logger, String objectName) throws IOException {
        super(port, logger, objectName);
        SSLServerSocketFactory sslssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        // The socket is created unbound; the port goes to the base class constructor.
        SSLServerSocket serverSocket = (SSLServerSocket) sslssf.createServerSocket();
        // Set before any bind, since address reuse is only honoured when set ahead of binding.
        serverSocket.setReuseAddress(true);

        String[] ciphers = sslssf.getDefaultCipherSuites();
        logger.debug("Enabling cipher suites: " + Arrays.toString(ciphers));
        serverSocket.setEnabledCipherSuites(ciphers);
        serverSocket.setNeedClientAuth(false);
        setServerSocket(serverSocket);
    }

    /**
     * The returned thread must not be started yet; run starts it.
     */
    protected abstract Thread createConnectionThread(SSLSocket connectionSocket)  throws IOException ;

    @Override
    public void run() {
        while (!this.isInterrupted()) {
            try {
                SSLSocket socket = (SSLSocket) this.getServerSocket().accept();

                if (socket != null) {
                    getLogger().info("New connection to " + getObjectName() + " port from " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort());

                    Thread connectionController = createConnectionThread(socket);
                    connectionController.start();
                }

            } catch (AsynchronousCloseException ex) {
                if (Server.isStopping() || Server.isRestarting()) {
                    getLogger().info("Stopping " + getObjectName() + " controller: " + ex.toString());
                    break;
                } else {
                    reportError(ex);
                }
            } catch (SocketException ex) {
                if (Server.isStopping() || Server.isRestarting()) {
                    getLogger().info("Stopping " + getObjectName() + " controller: " + ex.toString());
                    break;
                } else {
                    reportError(ex);
                }
            } catch (Exception ex) {
                reportError(ex);
            }
        }

        // Reached after a break or an interrupt, so shutdown runs either way.
        shutdown();
    }

}
