/*
 * Feeds InbandFilterChannel from an in-memory Device Server side and a mocked controller whose
 * DeviceServer has inband passthrough on or off. readAll makes a fixed number of reads into fresh
 * buffers of a chosen size and joins what came back. This lets a case show how the filter hands
 * data over across several small buffers. Writes from the client side go into the fake side's
 * toDs.
 */
package com.renretec.linkserver.plugin.context.deviceserver;

import static org.junit.Assert.assertArrayEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renretec.aggregate.common.data.DeviceServer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

import org.junit.Test;

/**
 * Data read from a Device Server through the inband filter: inbands it sends are taken out of the
 * data, or forwarded whole in passthrough mode.
 */
public class TestInbandFilterChannel
{
  /**
   * Cast because 0xFF does not fit a signed byte; the value is -1.
   */
  private static final byte FF = (byte) 0xFF;
  
  /**
   * Hands out the Device Server's bytes as far as the reader's buffer allows; keeps what is written.
   */
  private static class DeviceServerSide implements ByteChannel
  {
    /**
     * Each read advances this buffer's position; once it is empty, read returns 0 rather than -1.
     */
    private final ByteBuffer fromDs;
    private final ByteArrayOutputStream toDs = new ByteArrayOutputStream();
    
    DeviceServerSide(byte... fromDs)
    {
      this.fromDs = ByteBuffer.wrap(fromDs);
    }
    
    @Override
    public int read(ByteBuffer dst)
    {
      // Copies no more than fits in the reader's buffer, so small buffers get the data in pieces.
      int n = Math.min(dst.remaining(), fromDs.remaining());
      for (int i = 0; i < n; i++)
      {
        dst.put(fromDs.get());
      }
      return n;
    }
    
    @Override
    public int write(ByteBuffer src)
    {
      int n = src.remaining();
      while (src.hasRemaining())
      {
        toDs.write(src.get());
      }
      return n;
    }
    
    @Override
    public boolean isOpen()
    {
      return true;
    }
    
    @Override
    public void close()
    {
    }
  }
  
  private static DeviceServerController controller(boolean passthrough)
  {
    DeviceServer ds = new DeviceServer();
    ds.setInbandpassthrough(passthrough);
    DeviceServerController controller = mock(DeviceServerController.class);
    when(controller.getDeviceServer()).thenReturn(ds);
    // The context mock answers every call with Mockito defaults.
    when(controller.getDeviceServerContext()).thenReturn(mock(DeviceServerContext.class));
    return controller;
  }
  
  private static byte[] readAll(InbandFilterChannel channel, int bufferSize, int reads) throws Exception
  {
    ByteArrayOutputStream res = new ByteArrayOutputStream();
    for (int i = 0; i < reads; i++)
    {
      ByteBuffer buf = ByteBuffer.allocate(bufferSize);
      int n = channel.read(buf);
      // max(n, 0) keeps a -1 end of data from being passed to write as a length.
      res.write(buf.array(), 0, Math.max(n, 0));
    }
    return res.toByteArray();
  }
  
  @Test
  public void inbandEventBeforeAnyCommandLeavesTheData() throws Exception
  {
    // With passthrough off and no command written, the bytes between 'a' and 'b' are removed, and
    // one 64-byte read gives "ab".
    InbandFilterChannel channel = new InbandFilterChannel(new DeviceServerSide((byte) 'a', FF, (byte) 2, (byte) 'J', (byte) '1', (byte) 13, (byte) 'b'), controller(false));
    
    assertArrayEquals("ab".getBytes(), readAll(channel, 64, 1));
  }
  
  @Test
  public void forwardedInbandLargerThanTheBufferIsHandedOverWhole() throws Exception
  {
    DeviceServerSide ds = new DeviceServerSide(FF, (byte) 2, (byte) 'A', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) 13);
    // Passthrough on, so an inband is forwarded rather than dropped.
    InbandFilterChannel channel = new InbandFilterChannel(ds, controller(true));
    // The client's command, with its own ID, goes out first, so the reply is forwarded with that ID
    channel.write(ByteBuffer.wrap(new byte[] { FF, (byte) 2, (byte) 'Q', (byte) '|', (byte) 'c', (byte) '1', (byte) 13 }));
    
    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    expected.write(FF);
    expected.write(2);
    expected.write("A123456|c1".getBytes());
    expected.write(13);
    // The forwarded inband is 13 bytes: FF, 2, "A123456|c1" and 13, the device's reply with the
    // command's "|c1" added before its last byte. It exceeds one 8-byte buffer, so four reads (32
    // bytes of room) must join into it whole and in order.
    assertArrayEquals(expected.toByteArray(), readAll(channel, 8, 4));
  }
}
