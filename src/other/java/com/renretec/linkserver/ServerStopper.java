/*
 * Command-line entry point that only stops the link server.
 */
package com.renretec.linkserver;

public class ServerStopper {

  public static void main(String[] args) {
    LinkServer.stop();
  }
}
