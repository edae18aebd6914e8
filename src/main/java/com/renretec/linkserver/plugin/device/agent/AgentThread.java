/*
 * Handles one accepted agent connection on its own thread. The constructor turns on TCP
 * keep-alive, names the thread after the remote host address and wraps the socket in a
 * BlockingChannel. run() builds an AgentDevice with the configured command timeout and gives it
 * and the channel to an AgentController, then calls start, connect and login in that order. If any
 * step throws, it disconnects the controller and closes the socket; in every case it ends with
 * shutdown().
 */
package com.renretec.linkserver.plugin.device.agent;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.util.AggreGateThread;
import com.renretec.aggregate.common.util.BlockingChannel;
import com.renretec.aggregate.common.util.ThreadManager;

import java.io.IOException;
import java.net.Socket;

public class AgentThread extends AggreGateThread {

  private final Socket socket;
  private final BlockingChannel dataChannel;
  private final long commandTimeout;
  private final boolean autoRegistration;

  public AgentThread(ThreadManager threadManager, Socket socket, long commandTimeout, boolean autoRegistration) throws IOException {
    super(threadManager);
    this.socket = socket;
    this.commandTimeout = commandTimeout;
    this.autoRegistration = autoRegistration;
    this.socket.setKeepAlive(true);
    // The thread name carries the remote host address so log lines can be traced to one agent.
    setName("AgentThread/" + socket.getInetAddress().getHostAddress() + "/" + getOriginalName());
    this.dataChannel = new BlockingChannel(socket);
  }

  @Override
  public void run() {
    AgentController controller = null;
    Log.DEVICE_AGENT.debug("New agent thread started");


    try {
      AgentDevice agent = new AgentDevice(Lres.get().getString("agent") + ": " + socket.getInetAddress().getHostAddress());
      agent.setCommandTimeout(commandTimeout);
      controller   = new AgentController(agent, dataChannel, autoRegistration);
      controller.start();
      controller.connect();
      controller.login();
      Log.DEVICE_AGENT.debug("Exiting agent thread");
    } catch (Exception ex) {
      Log.DEVICE_AGENT.info("Interrupting agent thread: ", ex);
      try {
        if (controller != null) {
          controller.disconnect();
        }
        if (socket != null) {
          if (socket.isConnected()) {
            socket.close();
          }
        }
      } catch (Exception ex1) {
        Log.DEVICE_AGENT.warn("Error terminating connection to agent", ex1);
      }
    } finally {
        // Clears any pending interrupt flag before shutdown(); the returned status is ignored.
        Thread.interrupted();
        shutdown();
    }

  }

}
