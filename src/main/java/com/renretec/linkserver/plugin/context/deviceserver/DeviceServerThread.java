/*
 * Serves one accepted device server connection on its own managed thread. run builds a
 * DeviceServerController for the socket and SSL engine and calls its run repeatedly until this
 * thread is interrupted. In every case it then shuts down the controller, if one was created, and
 * the thread.
 */
package com.renretec.linkserver.plugin.context.deviceserver;

import com.renretec.aggregate.common.util.AggreGateThread;
import com.renretec.aggregate.common.util.ThreadManager;

import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;

import org.apache.log4j.Logger;

public class DeviceServerThread extends AggreGateThread {
  private SocketChannel sourceSocketChannel;
  private SSLEngine sslEngine;
  private final DeviceServersContextPlugin deviceServersPlugin;

  public DeviceServerThread(
      DeviceServersContextPlugin deviceServersPlugin, ThreadManager threadManager, SocketChannel socketChannel, SSLEngine sslEngine) {
    super(threadManager);

    this.deviceServersPlugin = deviceServersPlugin;
    this.sslEngine = sslEngine;

    // Prefixes the thread's name with DS/ to mark device server threads.
    setName("DS/" + getOriginalName());

    sourceSocketChannel = socketChannel;
  }

  @Override
  public void run() {
    DeviceServerController controller = null;

    Logger.getLogger("ag.device_server").debug("New Device Server thread started");

    try {
      // If this constructor throws, controller stays null and only the thread's own shutdown runs.
      controller = new DeviceServerController(this, sourceSocketChannel, sslEngine);

      // Ok, here is a protocol adapter bound to this thread's source. Now let's start the operation loop...

      do {
        controller.run();
      } while (!isInterrupted());

      Logger.getLogger("ag.device_server").debug("Exiting Device Server thread");
    } catch (Exception ex) {
      Logger.getLogger("ag.device_server").info("Interrupting Device Server thread: ", ex);
    } finally {
      // Clears the pending interrupt status so the cleanup calls below do not see it.
      Thread.interrupted();

      if (controller != null) {
        controller.shutdown();
      }

      shutdown();
    }
  }

  public DeviceServersContextPlugin getDeviceServersPlugin() {
    return deviceServersPlugin;
  }
}
