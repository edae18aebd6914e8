/*
 * Sends three commands through a controller with a 5000 ms timeout and no device context. ATE0
 * waits for a standard reply. A bare AT must reply exactly OK. ATI6 is read until OK, so its
 * multi-line reply must keep a line feed.
 */
package com.renretec.linkserver.plugin.device.modem;

import com.renretec.linkserver.tests.ServerTestCase;

import org.apache.log4j.Logger;

public class ModemControllerTest extends ServerTestCase
{
  public void testModemController() throws Exception
  {
    ConnectionProperties cp = new ConnectionProperties();
    cp.setMode(0);
    cp.setPortName("COM3");
    cp.setBaudRate(57600);
    cp.setAddress("localhost");
    cp.setPort(10001);
    cp.setTimeout(5000L);
    
    ModemController mc = new ModemController(cp, null);
    
    ModemCommand cmd = new ModemCommand("ATE0");
    cmd.setWaitStandardReply(true);
    ModemCommand rep = mc.sendCommand(cmd);
    
    Logger.getLogger("ag.device").info("ATE0: " + rep.getContent());
    assertNotNull(rep);
    
    rep = mc.sendCommand(new ModemCommand("AT"));
    assertEquals("OK", rep.getContent());
    
    rep = mc.sendCommand(new ModemCommand("ATI6", "OK"));
    // An expected reply keeps LF bytes in the buffer, so a multi-line answer contains a line feed.
    assertTrue(rep.getContent().indexOf("\n") != -1);
    
    Logger.getLogger("ag.device").info("Result: " + rep.getContent());
    
    Thread.sleep(1000000L);
  }
}
