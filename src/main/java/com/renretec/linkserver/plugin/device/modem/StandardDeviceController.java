/*
 * Opens a link to a modem-type device over TCP or a serial port, picked by a numeric mode in the
 * connection properties, and hands its raw streams to subclasses that run the command exchange.
 * connectImpl fills the socket or serial port field and both stream fields. getInputStream wraps a
 * serial port's stream, on first call, in a polling reader. disconnectImpl tears down in a fixed
 * order: it stops that reader, closes the streams, closes the port in a helper thread bounded by
 * the timeout, then closes the socket; no login step is performed.
 */
package com.renretec.linkserver.plugin.device.modem;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.communication.AbstractDeviceController;
import com.renretec.aggregate.common.communication.Command;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.RemoteDeviceErrorException;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public abstract class StandardDeviceController<I extends Command, O extends Command> extends AbstractDeviceController<I, O>
{
  private final ConnectionProperties connectionProperties;

  private Socket socket;
  
  private SerialPort serialPort;
  
  private InputStream inputStream;
  
  private OutputStream outputStream;
  
  private SerialInputStream serialInputStream;
  
  public StandardDeviceController(ConnectionProperties connectionProperties)
  {
    super(connectionProperties.getTimeout(), Logger.getLogger("ag.device.modem"));
    
    this.connectionProperties = connectionProperties;
  }
  
  @Override
  protected boolean connectImpl() throws DisconnectionException, IOException, InterruptedException, RemoteDeviceErrorException, ContextException
  {
    switch (connectionProperties.getMode())
    {
      // TCP
      case 0:
      {
        socket = new Socket();
        socket.setKeepAlive(true);
        // The timeout, in milliseconds, bounds each blocking socket read; a read waiting longer
        // throws SocketTimeoutException instead of hanging the controller.
        socket.setSoTimeout(new Long(connectionProperties.getTimeout()).intValue());
        
        
        // The connect call has no timeout argument, so establishing the link waits on the system's
        // default rather than the configured timeout.
        socket.connect(new InetSocketAddress(InetAddress.getByName(connectionProperties.getAddress()), connectionProperties.getPort()));
        
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
        
        break;
      }
      
      // UDP
      case 1:
      {
        // Mode 1 fails before any field is set, so there is nothing for disconnectImpl to release.
        throw new ContextException("UDP mode is not supported for modems");
      }
      
      // Serial port
      case 2:
      {
        try
        {
          CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(connectionProperties.getPortName());
          
          // The second argument is how many milliseconds open waits for another owner to release
          // the port; the owner name joins a resource string and the port name.
          serialPort = (SerialPort) portIdentifier.open(Cres.get().getString("aggregate") + "_" + connectionProperties.getPortName(), new Long(connectionProperties.getTimeout()).intValue());
          serialPort.setSerialPortParams(connectionProperties.getBaudRate(), connectionProperties.getDatabits(), connectionProperties.getStopbits(), connectionProperties.getParity());
          // RXTX flow-control constants are separate bits, so OR-ing the input and output settings
          // enables both at once.
          serialPort.setFlowControlMode(connectionProperties.getFlowControlIn() | connectionProperties.getFlowControlOut());

          inputStream = serialPort.getInputStream();
          outputStream = serialPort.getOutputStream();
        }
        catch (PortInUseException ex)
        {
          // PortInUseException is caught first so its message gets the busy prefix; every other
          // failure, including an unknown port name, is rewrapped as IOException with its cause
          // kept.
          throw new IOException(Lres.get().getString("portIsBusy") + ex.getMessage(), ex);
        }
        catch (Exception ex)
        {
          throw new IOException(ex.getMessage(), ex);
        }
        
        break;
      }
      
      default:
      {
        throw new ContextException("Unknown connection mode: " + connectionProperties.getMode());
      }
    }
    
    return true;
  }

  @Override
  protected boolean loginImpl() throws ContextException
  {
    // No login is needed
    return true;
  }
  
  @Override
  protected void disconnectImpl() throws IOException, InterruptedException, RemoteDeviceErrorException
  {
    // The reader of a serial port stops before the port is closed
    if(serialInputStream != null)
    {
      // stop takes the reader's monitor, so it waits out a read already inside the port stream,
      // and wakes polling readers, which then return -1.
      serialInputStream.stop();
      // Cleared so a later getInputStream builds a fresh wrapper.
      serialInputStream = null;
    }
    
    if(inputStream != null)
    {
      try
      {
        inputStream.close();
      }
      catch (IOException ex)
      {
        // Close failures are only logged, so the remaining resources are still released.
        Logger.getLogger("ag.device").warn("Error closing device input stream", ex);
      }
    }

    if(outputStream != null)
    {
      try
      {
        outputStream.close();
      }
      catch (IOException ex)
      {
        Logger.getLogger("ag.device").warn("Error closing device output stream", ex);
      }
    }
    
    if(serialPort != null)
    {
      final CountDownLatch latch = new CountDownLatch(1);
      
      // Closing a serial port may hang, so it is done in a separate thread with a timeout
      new Thread("SerialPortCloser")
      {
        @Override
        public void run()
        {
          serialPort.close();
          // Counted down only after close returns, so the await below shows whether it finished.
          latch.countDown();
        }
        
      }.start();
      
      // If close takes longer than the timeout, disconnect goes on and the helper thread stays
      // blocked in close.
      if(!latch.await(connectionProperties.getTimeout(), TimeUnit.MILLISECONDS))
      {
        Logger.getLogger("ag.device").warn("Serial port '" + serialPort.getName() + "' was not closed in time");
      }
    }
    
    if(socket != null)
    {
      socket.close();
    }
  }

  protected InputStream getInputStream()
  {
    // Only serial streams are wrapped; one wrapper is reused so every caller shares its stopped
    // flag.
    if (serialPort != null && inputStream != null)
    {
      if (serialInputStream == null)
      {
        serialInputStream = new SerialInputStream(inputStream);
      }
      return serialInputStream;
    }
    return inputStream;
  }
  
  protected OutputStream getOutputStream()
  {
    return outputStream;
  }
  
  /**
   * A serial port read only once data has come: the port's read blocks in native code until then,
   * and neither an interrupt nor closing the port ends it. Once stopped it reads no more (end of
   * stream), so the port is closed with no reader in it.
   */
  private static class SerialInputStream extends FilterInputStream
  {
    /**
     * Milliseconds between checks of available().
     */
    private static final long POLL_PERIOD = 20;
    
    private boolean stopped;
    
    public SerialInputStream(InputStream in)
    {
      super(in);
    }
    
    @Override
    public synchronized int read() throws IOException
    {
      return awaitData() ? in.read() : -1;
    }
    
    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException
    {
      // The length is capped by available(), at least 1 here, so the port read returns at once;
      // asking for 64 bytes with 10 waiting reads at most 10.
      return awaitData() ? in.read(b, off, Math.min(len, in.available())) : -1;
    }
    
    private boolean awaitData() throws IOException
    {
      while (!stopped && in.available() == 0)
      {
        try
        {
          // wait releases the monitor, letting stop() enter and cut the poll short with notifyAll.
          wait(POLL_PERIOD);
        }
        catch (InterruptedException ex)
        {
          throw new InterruptedIOException();
        }
      }
      // Once stopped this yields false even if bytes are waiting, so reads report end of stream.
      return !stopped;
    }
    
    /**
     * Returns when no read is under way.
     */
    public synchronized void stop()
    {
      stopped = true;
      notifyAll();
    }
  }
}
