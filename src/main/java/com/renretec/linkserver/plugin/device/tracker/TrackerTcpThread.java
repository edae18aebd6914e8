/*
 * Serves one accepted tracker socket on its own thread. A TrackerController is built over the
 * socket's streams, connected and logged in, and the thread then polls once per second until it is
 * interrupted or the controller reports disconnection. However the loop ends, the finally block
 * disconnects the controller, closes the socket and shuts the thread down.
 */
package com.renretec.linkserver.plugin.device.tracker;

import com.renretec.aggregate.common.util.AggreGateThread;
import com.renretec.aggregate.common.util.ThreadManager;

import java.io.IOException;
import java.net.Socket;

public class TrackerTcpThread extends AggreGateThread
{
  private final Socket socket;
  private final TrackerConfiguration config;
  private final TrackerDeviceDriver plugin;

  public TrackerTcpThread(TrackerDeviceDriver plugin, ThreadManager threadManager, Socket socket, TrackerConfiguration config) throws IOException
  {
    super(threadManager);
    
    this.plugin = plugin;
    this.socket = socket;
    this.config = config;

    // TCP keep-alive lets the connection notice a peer that has gone silent on an idle link.
    socket.setKeepAlive(true);
    
    setName("TrackerTcpThread/" + socket.getInetAddress().getHostAddress() + "/" + getOriginalName());
  }

  @Override
  public void run()
  {
    TrackerDeviceDriver.LOGGER.debug("New tracker thread started");

    TrackerController controller = null;

    try
    {      
      controller = new TrackerController(plugin, socket.getInputStream(), socket.getOutputStream(), config);
      controller.connect();
      controller.login();

      while (!isInterrupted() && controller.isConnected())
      {
        Thread.sleep(1000);
      }

      TrackerDeviceDriver.LOGGER.debug("Exiting tracker thread");
    } catch (Exception ex)
    {
      // Errors, including an interrupt during sleep, are logged only at info level and end the
      // session.
      if (TrackerDeviceDriver.LOGGER.isInfoEnabled())
        TrackerDeviceDriver.LOGGER.info("Interrupting tracker thread: ", ex);
    } finally
    {
      try
      {
        if (controller != null)
          controller.disconnect();

        if (socket != null && socket.isConnected())
          socket.close();
      } catch (Exception ex)
      {
        TrackerDeviceDriver.LOGGER.warn("Error terminating connection to tracker", ex);
      }

      shutdown();
    }
  }
}
