/*
 * Listens on one TCP port for trackers and hands each accepted socket to a new TrackerTcpThread
 * that shares this listener's driver and tracker configuration.
 */
package com.renretec.linkserver.plugin.device.tracker;

import com.renretec.linkserver.communication.SocketServerThread;

import java.io.IOException;
import java.net.Socket;

public class TrackersTcpServerThread extends SocketServerThread
{
  private final TrackerConfiguration config;
  private final TrackerDeviceDriver plugin;
  
  public TrackersTcpServerThread(TrackerDeviceDriver plugin, int port, TrackerConfiguration config  ) throws IOException
  {
    super(port, TrackerDeviceDriver.LOGGER, "vehicle trackers");
    this.plugin = plugin;
    this.config = config;
  }
  
  /**
   * Called once per accepted socket; each new thread shares this server's thread manager.
   */
  @Override
  protected Thread createConnectionThread(Socket socket) throws IOException
  {
    return new TrackerTcpThread(plugin, getThreadManager(), socket, config);
  }
  
}
