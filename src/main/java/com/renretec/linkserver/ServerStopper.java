/*
 * Command-line entry point that stops the server and ignores its arguments.
 */
package com.renretec.linkserver;

public class ServerStopper {

  public static void main(String[] args) {
    Server.stop();
  }
  
}
