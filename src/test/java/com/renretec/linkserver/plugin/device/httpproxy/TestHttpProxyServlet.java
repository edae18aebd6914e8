/*
 * Calls HttpProxyServlet's private readUntilSeparator by reflection on an empty queue, with the
 * command timeout shortened, and expects a SocketTimeoutException rather than a reply.
 */
package com.renretec.linkserver.plugin.device.httpproxy;

import com.renretec.linkserver.Server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Reading a proxied reply from a device that sends nothing.
 */
public class TestHttpProxyServlet
{
  /**
   * Fails the test if the read blocks instead of timing out.
   */
  @Test(timeout = 20000)
  public void testSilentDeviceTimesOut() throws Exception
  {
    int timeout = Server.getConfig().getTimeoutDsCommands();
    // Restored in finally so later code sees the previous value.
    Server.getConfig().setTimeoutDsCommands(1);
    Method read = HttpProxyServlet.class.getDeclaredMethod("readUntilSeparator", BlockingQueue.class, String.class);
    read.setAccessible(true);
    try
    {
      read.invoke(new HttpProxyServlet(), new LinkedBlockingQueue<Byte>(), "\r\n");
    }
    catch (InvocationTargetException ex)
    {
      // Reflection wraps the method's exception, so its cause is checked.
      assertTrue(ex.getCause() instanceof SocketTimeoutException);
      return;
    }
    finally
    {
      Server.getConfig().setTimeoutDsCommands(timeout);
    }
    // Reached only when the read returned normally.
    throw new AssertionError("Read returned without a reply");
  }
}
