/*
 * Accepts connections on a plain or SSL server socket in a loop and hands each accepted socket to
 * a thread built by a subclass. The constructor creates an unbound socket and stores it through
 * setServerSocket. run keeps accepting until the thread is interrupted, or until the socket is
 * closed while the server is stopping or restarting, and then calls shutdown. Subclasses fix the
 * socket type S and supply createConnectionThread.
 */
package com.renretec.linkserver.communication;

import com.renretec.aggregate.common.util.AggreGateThread;
import com.renretec.linkserver.Server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.AsynchronousCloseException;
import java.util.Arrays;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.apache.log4j.Logger;

public abstract class SocketServerThread<T extends AggreGateThread, S extends Socket> extends AbstractSocketServerThread<T> {
  public static ServerSocket createPlainServerSocket() throws IOException {
    ServerSocketFactory ssf = ServerSocketFactory.getDefault();

    return ssf.createServerSocket();
  }

  /**
   * Builds an SSL server socket from the JVM's default SSL factory and keeps its default enabled
   * cipher suites, logging them at debug level. Clients are not asked to present certificates.
   */
  public static SSLServerSocket createSslServerSocket(Logger logger) throws IOException {
    SSLServerSocketFactory sslSocketFactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
    SSLServerSocket serverSocket = (SSLServerSocket) sslSocketFactory.createServerSocket();

    String[] ciphers = serverSocket.getEnabledCipherSuites();

    logger.debug("Enabling cipher suites: " + Arrays.toString(ciphers));

    serverSocket.setEnabledCipherSuites(ciphers);

    serverSocket.setNeedClientAuth(false);

    return serverSocket;
  }

  /**
   * A listener on a plain (not SSL) server socket.
   */
  public SocketServerThread(int port, Logger logger, String objectName) throws IOException {
    this(port, logger, objectName, false);
  }

  public SocketServerThread(int port, Logger logger, String objectName, boolean secure) throws IOException {
    super(port, logger, objectName);

    // The socket is still unbound here, so the reuse-address option takes effect when it is later
    // bound.
    ServerSocket serverSocket = secure ? SocketServerThread.createSslServerSocket(logger) : SocketServerThread.createPlainServerSocket();
    serverSocket.setReuseAddress(true);
    setServerSocket(serverSocket);

  }

  protected abstract Thread createConnectionThread(S socket) throws IOException;

  @Override
  public void run() {
    S socket = null;

    while (!isInterrupted()) {
      try {
        // Blocks until a client connects. The cast to S is unchecked, so a ClassCastException here
        // falls into the generic handler below.
        socket = (S) getServerSocket().accept();
        if (socket != null) {
          getLogger().info("New connection to " + getObjectName() + " port (" + getPort() + ") from " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort());

          // Each connection runs on its own thread, so the loop goes straight back to accept.
          Thread connectionController = createConnectionThread(socket);
          connectionController.start();
        }
      } catch (AsynchronousCloseException ex) {
        // A close during stop or restart ends the loop quietly. The same exception at any other
        // time is reported, and accepting is retried.
        if (!Server.isStopping() && !Server.isRestarting()) {
          reportError(ex);
        } else {
          getLogger().info("Stopping " + getObjectName() + " controller: " + ex.toString());
          break;
        }
      } catch (SocketException ex) {
        if (!Server.isStopping() && !Server.isRestarting()) {
          reportError(ex);
        } else {
          getLogger().info("Stopping " + getObjectName() + " controller: " + ex.toString());
          break;
        }
      } catch (Exception ex) {
        // Any other failure is reported, and the loop continues with the next accept.
        reportError(ex);
      }
    }

    // Runs once the loop ends, whether by interruption or by one of the breaks above.
    shutdown();

  }

}
