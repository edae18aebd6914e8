/*
 * SSL listener on the given port for provider connections. Each accepted socket gets a new
 * IncomingProviderThread.
 */
package com.renretec.linkserver.plugin.context.distributed;

import com.renretec.linkserver.communication.SslSocketServerThread;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

public class IncomingProvidersThread extends SslSocketServerThread
{
  private final long commandTimeout;
  private final List<Provider> incomingProviders;
  
  public IncomingProvidersThread(List<Provider> incomingProviders, int port, long commandTimeout) throws IOException
  {
    super(port, Logger.getLogger("ag.context.distributed"), "providers");
    
    this.incomingProviders = incomingProviders;
    this.commandTimeout = commandTimeout;
  }
  
  protected Thread createConnectionThread(SSLSocket socket)
  {
    // Every connection thread shares the same provider list and thread manager, and gets the
    // configured command timeout.
    return new IncomingProviderThread(incomingProviders, getThreadManager(), socket, commandTimeout);
  }
}
