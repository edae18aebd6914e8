/*
 * Starts ten emulators against local port 6450, one every 100 ms, named x0 to x9 under owner admin
 * with an empty password; exceptions are ignored.
 */
package com.renretec.linkserver.deviceserver;

import com.renretec.linkserver.tests.ServerFixture;

public class DeviceServerLogin {
  public DeviceServerLogin() {
    try {
      new ServerFixture().setUpLogging();

      for (int i = 0; i < 10; i++) {
        Thread.currentThread();
        Thread.sleep(100);
        new DeviceServerEmulator(6450, "admin", "x" + i, "").start();
      }
    } catch (Exception e) {
    }
  }

  public static void main(String[] args) {
    new DeviceServerLogin();
  }
}
