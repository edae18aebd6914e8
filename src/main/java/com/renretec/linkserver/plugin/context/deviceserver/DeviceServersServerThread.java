/*
 * Listens on a TCP port for device server connections and hands each accepted channel, set to
 * non-blocking mode with keep-alive, to a new DeviceServerThread together with the plugin and the
 * thread manager. The constructor opens and binds the listening channel and, when SSL is
 * requested, loads the default SSL context and records its cipher suites. run accepts connections
 * until the thread is interrupted or the channel is closed, and shutdown closes the socket to end
 * a blocked accept.
 */
package com.renretec.linkserver.plugin.context.deviceserver;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.util.AggreGateServerThread;
import com.renretec.linkserver.Server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.log4j.Logger;

public class DeviceServersServerThread extends AggreGateServerThread {
  /**
   * Pending-connection queue length passed to bind; the operating system may cap it lower.
   */
  private static final int DS_SERVER_SOCKET_BACKLOG = 10000;
  
  /**
   * Stays null when SSL is off; run checks it to choose between plain and SSL connections.
   */
  private SSLContext sslContext;
  private String[] cipherSuites;
  
  private ServerSocketChannel serverSocket;
  
  private final DeviceServersContextPlugin deviceServersPlugin;
  
  public DeviceServersServerThread(DeviceServersContextPlugin deviceServersPlugin, int port, boolean useSsl) throws IOException, AggreGateException {
    this.deviceServersPlugin = deviceServersPlugin;
    
    setName("Device Servers listener (port " + port + ")");
    
    serverSocket = ServerSocketChannel.open();
    
    // An empty configured server IP gives a null address, which binds to the wildcard address on
    // every interface.
    InetSocketAddress address = new InetSocketAddress(Server.getConfig().getServerIp().length() > 0 ? InetAddress.getByName(Server.getConfig().getServerIp()) : null, port);
    
    Logger.getLogger("ag.device_server").info("Starting to listen for Device Server connections on " + address + (useSsl ? " using SSL" : ""));
    
    serverSocket.socket().bind(address, DS_SERVER_SOCKET_BACKLOG);
    
    serverSocket.socket().setReuseAddress(true);
    
    if (useSsl) {
      try {
        // The default context takes its key material from javax.net.ssl.keyStore, as the server's other SSL listeners do.
        sslContext = SSLContext.getDefault();
      } catch (Exception ex) {
        throw new AggreGateException(ex.getMessage(), ex);
      }
      
      // Each connection gets its own engine; all of them enable the engine's default cipher suites.
      cipherSuites = sslContext.createSSLEngine().getEnabledCipherSuites();
      Logger.getLogger("ag.device_server").debug("Enabling cipher suites: " + Arrays.toString(cipherSuites));
    }
  }
  
  @Override
  public void shutdown() {
    if (serverSocket != null) {
      try {
        // Closing from another thread makes a blocked accept in run throw
        // AsynchronousCloseException, which ends the loop.
        serverSocket.socket().close();
      } catch (IOException ex) {
        Logger.getLogger("ag.device_server").warn("Error closing DS server socket", ex);
      }
    }
    
    super.shutdown();
  }
  
  public void run() {
    while (!isInterrupted()) {
      try {
        SocketChannel channel = null;
        
        try {
          channel = serverSocket.accept();
        } catch (SocketTimeoutException ex) {
          // Timeout is OK, just loop again.
        }
        
        if (channel != null) {
          Logger.getLogger("ag.device_server").info("New connection to Device Servers port from " + channel.socket().getInetAddress().getHostAddress() + ":" + channel.socket().getPort());
          // Only the accepted channel is made non-blocking; the listening channel keeps blocking
          // accepts.
          channel.configureBlocking(false);
          channel.socket().setKeepAlive(true);
          
          SSLEngine engine = null;
          if (sslContext != null) {
            engine = sslContext.createSSLEngine();
            // Server mode, because the connecting device starts the handshake as the client.
            engine.setUseClientMode(false);
            engine.setEnabledCipherSuites(cipherSuites);
          }
          
          DeviceServerThread ds = new DeviceServerThread(deviceServersPlugin, getThreadManager(), channel, engine);
          ds.start();
        }
      } catch (AsynchronousCloseException ex) {
        break;
      } catch (Exception ex) {
        // Other failures are logged and the loop goes on, so one bad connection does not stop the
        // listener.
        Logger.getLogger("ag.device_server").warn("Error in Device Server socket controller: ", ex);
      }
    }
    
    // Run always ends by closing the socket. After a close from shutdown, a second close of the
    // channel has no effect.
    shutdown();
  }
}
