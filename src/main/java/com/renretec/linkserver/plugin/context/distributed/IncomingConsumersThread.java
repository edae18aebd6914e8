/*
 * SSL listener on the given port for consumer connections; each accepted socket is served by a new
 * IncomingConsumerThread that shares the listener's thread manager.
 */
package com.renretec.linkserver.plugin.context.distributed;

import com.renretec.linkserver.communication.SslSocketServerThread;

import java.io.IOException;

import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

public class IncomingConsumersThread extends SslSocketServerThread
{
  public IncomingConsumersThread(int port) throws IOException
  {
    super(port, Logger.getLogger("ag.context.distributed"), "consumers");
  }
  
  protected Thread createConnectionThread(SSLSocket socket)
  {
    return new IncomingConsumerThread(getThreadManager(), socket);
  }
}
