/*
 * Serves one network administration connection on its own thread. run builds a controller over the
 * accepted socket and calls its run repeatedly until the thread is interrupted or something
 * throws. Then it shuts the controller down, closes the socket and shuts the thread down.
 */
package com.renretec.linkserver.netadmin;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.util.AggreGateThread;
import com.renretec.aggregate.common.util.ThreadManager;

import java.io.IOException;
import java.net.Socket;

public class NetAdminThread extends AggreGateThread {

  protected Socket sourceSocket;

  public NetAdminThread(ThreadManager threadManager, Socket s) {
    super(threadManager);

    setName("NetAdmin/" + getOriginalName());

    sourceSocket = s;
  }

  @Override
  public void run() {
    NetAdminController controller = null;

    Log.NETADMIN.debug("New Net Admin thread started");

    try {
      // The controller is created inside the try, so a failing constructor still reaches the
      // finally, where only the socket is closed.
      controller = new NetAdminController(sourceSocket);

      while (true) {
        // The interrupt flag is checked only after each controller.run returns.
        controller.run();
        if (isInterrupted()) {
          break;
        }
      }

      Log.NETADMIN.info("Exiting Net Admin thread");
    } catch (Exception ex) {
      Log.NETADMIN.info("Interrupting Net Admin thread: ", ex);
    } finally {
      // Clears the interrupted flag
      Thread.interrupted();

      if (controller != null) {
        controller.shutdown();
      }
      try {
        sourceSocket.close();
      } catch (IOException ex) {
        Log.NETADMIN.debug("Error closing Net Admin socket: ", ex);
      }
      shutdown();
    }
  }
}
