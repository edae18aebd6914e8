/*
 * Runs an accept loop on a TLS server socket and hands each accepted socket to a connection thread
 * supplied by the subclass. The constructor creates an unbound socket from the default SSL
 * factory, so bind() has to be called before the thread is started. shutdown() closes the socket,
 * which ends a blocked accept with an exception. If that exception arrives while the server is
 * stopping or restarting, the loop exits; otherwise the error is logged, the loop pauses and
 * listening resumes.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.util.AggreGateServerThread;
import com.renretec.aggregate.common.util.AggreGateThread;
import com.renretec.linkserver.Server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.AsynchronousCloseException;
import java.util.Arrays;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

public abstract class SslSocketServerThread<T extends AggreGateThread> extends AggreGateServerThread<T>
{
  /**
   * Pause in milliseconds after an unexpected accept error.
   */
  private static final long RECOVERY_DURATION = 5000L;
  
  private final int port;
  private final Logger logger;
  private final String objectName;
  private final SSLServerSocket serverSocket;
  
  public SslSocketServerThread(int port, Logger logger, String objectName) throws IOException
  {
    this.port = port;
    this.logger = logger;
    this.objectName = objectName;
      
    setName("Server for " + objectName + " (port " + port + ")");
      
    SSLServerSocketFactory sslssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
    this.serverSocket = (SSLServerSocket) sslssf.createServerSocket();
    
    // Set before binding, because address reuse only takes effect on a socket that is not yet
    // bound; this lets a restart rebind the port while old connections linger.
    serverSocket.setReuseAddress(true);
    
    String[] ciphers = serverSocket.getEnabledCipherSuites();
    
    logger.debug("Enabling cipher suites: " + Arrays.toString(ciphers));
    
    // The suites enabled by default are logged and then set again unchanged.
    serverSocket.setEnabledCipherSuites(ciphers);
       
    InetSocketAddress address = new InetSocketAddress(Server.getConfig().getServerIp().length() > 0 ? InetAddress.getByName(Server.getConfig().getServerIp()) : null, port);
    
    // Clients are not asked for certificates.
    serverSocket.setNeedClientAuth(false);
  }
  
  protected abstract Thread createConnectionThread(SSLSocket socket);
  
  public void bind() throws IOException
  {
    // An empty configured server IP gives a null address, which binds on all local interfaces.
    // Otherwise the host name is resolved, and a failed lookup throws from here.
    InetSocketAddress address = new InetSocketAddress(Server.getConfig().getServerIp().length() > 0 ? InetAddress.getByName(Server.getConfig().getServerIp()) : null, port);
    logger.info("Starting to listen " + objectName + " on " + address);
    serverSocket.bind(address);
  }
  
  @Override
  public void shutdown()
  {
    super.shutdown();
    
    if (serverSocket != null) {
      try {
        serverSocket.close();
      } catch (IOException ex) {
        logger.info("Error closing " + objectName + " listening socket", ex);
      }
    }
  }
  
  @Override
  public void run()
  {
    while (!isInterrupted())
    {
      try
      {
        SSLSocket socket = (SSLSocket) serverSocket.accept();

        if (socket != null)
        {
          logger.info("New connection to " + objectName + " port from " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort());

          // Each connection gets its own thread, started here, so the loop goes back to accept at
          // once.
          Thread connectionController = createConnectionThread(socket);
          
          connectionController.start();
        }
      }
      catch (AsynchronousCloseException ex)
      {
        // These exceptions are expected when shutdown closes the socket during a stop or restart.
        // At any other time they are treated as errors and the loop keeps going.
        if (Server.isStopping() || Server.isRestarting())
        {
          logger.info("Stopping " + objectName + " controller: " + ex.toString());
          break;
        }
        else
        {
          reportError(ex);
        }
      }
      catch (SocketException ex)
      {
        if (Server.isStopping() || Server.isRestarting())
        {
          logger.info("Stopping " + objectName + " controller: " + ex.toString());
          break;
        }
        else
        {
          reportError(ex);
        }
      }
      catch (Exception ex)
      {
        reportError(ex);
      }
    }
    
    // Reached after a stop-time break or an interruption; this closes the socket even when
    // shutdown was not already called.
    shutdown();
  }
  
  /**
   * Logs and pauses five seconds so a repeatedly failing accept does not spin the loop;
   * interruption ends the pause early and keeps the thread's interrupt status set.
   */
  private void reportError(Exception ex)
  {
    logger.warn("Error in " + objectName + " controller: ", ex);
    
    try
    {
      Thread.currentThread().sleep(RECOVERY_DURATION);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
