/*
 * Serves one Net Admin connection by reading a single line from the socket, running it through
 * ConsoleCommandProcessor with a resolver that returns every name unchanged, and printing the
 * result back.
 */
package com.renretec.linkserver.netadmin;

import com.renretec.aggregate.common.Log;
import com.renretec.linkserver.util.ConsoleCommandProcessor;
import com.renretec.linkserver.util.NetAdminReferenceResolver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;

public class NetAdminController {

  private BufferedReader inputReader;
  private PrintStream outputStream;

  public NetAdminController(Socket s) throws IOException {
    inputReader = new BufferedReader(new InputStreamReader(s.getInputStream()));
    outputStream = new PrintStream(s.getOutputStream());
  }

  private static NetAdminReferenceResolver RESOLVER = new NetAdminReferenceResolver() {
    @Override
    public String resolve(String name) {
      return name;
    }
  };

  public void run() {
    try {
      // Each run call handles only one command, and a null line from a closed stream is passed to
      // the processor as it is.
      outputStream.println(ConsoleCommandProcessor.process(inputReader.readLine(), RESOLVER, false));
    } catch (Exception ex) {
      Log.NETADMIN.warn("Error in Net Admin controller: ", ex);
      // After logging, sets the current thread's interrupt flag to signal the calling thread to
      // stop.
      Thread.currentThread().interrupt();
    }
  }

  public void shutdown() {
  }
}
