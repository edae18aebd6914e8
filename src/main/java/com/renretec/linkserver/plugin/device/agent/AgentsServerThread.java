/*
 * Listens on the given port for agent connections through SocketServerThread, logging to the
 * device-agent log, and turns each accepted socket into an AgentThread that shares this server's
 * thread manager and gets the stored command timeout and auto-registration flag.
 */
package com.renretec.linkserver.plugin.device.agent;

import com.renretec.aggregate.common.Log;
import com.renretec.linkserver.communication.SocketServerThread;

import java.io.IOException;
import java.net.Socket;

public class AgentsServerThread extends SocketServerThread {

  private final long commandTimeout;
  private final boolean autoRegistration;

  public AgentsServerThread(int port, long commandTimeout, boolean autoRegistration) throws IOException {
    super(port, Log.DEVICE_AGENT, "agents");
    this.commandTimeout = commandTimeout;
    this.autoRegistration = autoRegistration;
  }

  @Override
  protected Thread createConnectionThread(Socket socket) throws IOException {
    return new AgentThread(getThreadManager(), socket, commandTimeout, autoRegistration);
  }
}
