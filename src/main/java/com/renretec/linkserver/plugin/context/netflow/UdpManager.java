/*
 * Separates receiving from parsing with a producer-consumer queue. The UdpListener thread calls
 * process for every datagram, which appends it to the shared queue and wakes the collector thread.
 * The collector's run loop takes all queued datagrams in one batch and drops those whose source
 * the flow filter marks disabled. It parses the rest with the UdpParser and passes non-empty
 * packets to the NetFlowPacketProcessor. start launches both threads and stop ends both, with the
 * collector woken by its interrupt.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.linkserver.plugin.context.netflow.interfaces.NetFlowPacketProcessor;
import com.renretec.linkserver.plugin.context.netflow.interfaces.UdpParser;
import com.renretec.linkserver.plugin.context.netflow.interfaces.UdpProcessor;
import com.renretec.linkserver.plugin.context.netflow.processors.FlowFilterProcessor;
import com.renretec.linkserver.plugin.context.netflow.protocol.FlowPacket;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class UdpManager implements UdpProcessor, Runnable
{
  /**
   * Guarded by its own monitor, which also carries the wait/notify signal between the listener
   * thread and the collector thread.
   */
  private final Queue<DatagramPacket> datagrams = new LinkedList<DatagramPacket>();

  /**
   * Receive timeout in milliseconds for the listener built by the port constructor, so a stopped
   * listener exits within 15 s.
   */
  public final static long SO_TIMEOUT = 15 * 1000;
  Thread thread;
  UdpListener listener;
  Boolean finished = null;

  private final UdpParser parser;
  private final NetFlowPacketProcessor consumer;

  public UdpManager(String name, UdpParser aNetflowParser, NetFlowPacketProcessor aNetflowConsumer, int portInteger, int bufferSizeInteger)
  {
    this(name, new UdpListener(portInteger, SO_TIMEOUT, bufferSizeInteger), aNetflowParser, aNetflowConsumer);
    NetFlowContextPlugin.LOGGER.info("Starting to listen netflow on 0.0.0.0/0.0.0.0:" + portInteger);
  }

  public UdpManager(String name, UdpListener aUdpListener, UdpParser aNetflowParser, NetFlowPacketProcessor aNetflowConsumer)
  {
    setListener(aUdpListener);
    parser = aNetflowParser;
    consumer = aNetflowConsumer;

    thread = new Thread(null, this, name + " Collector");
    thread.setDaemon(true);
  }

  private void setListener(UdpListener aUdpListener)
  {
    listener = aUdpListener;
    // Registers this manager as the listener's processor, so every received datagram arrives in
    // process.
    aUdpListener.setProcessor(this);
  }

  public void start()
  {
    // finished must be false before the collector starts, because run unboxes it on its first loop
    // test.
    finished = false;
    listener.start();
    thread.start();
    NetFlowContextPlugin.LOGGER.debug("UdpManager started");
  }

  public void stop()
  {
    finished = true;
    listener.stop();
    // The interrupt wakes a collector blocked in wait; getNewDatagrams then returns whatever is
    // queued, and the loop sees finished and ends.
    thread.interrupt();
  }

  @Override
  public void process(DatagramPacket p)
  {
    synchronized (datagrams)
    {
      datagrams.add(p);
      // Wakes the collector if it is waiting on the empty queue.
      datagrams.notify();
    }
  }

  @Override
  public void run()
  {
    // main loop
    while (! finished)
    {
      List<DatagramPacket> newDatagrams = getNewDatagrams();

      processNewDatagrams(newDatagrams);
    }
  }

  private void processNewDatagrams(List<DatagramPacket> newDatagrams)
  {
    for (DatagramPacket datagram : newDatagrams)
    {
      try
      {
        // Datagrams from sources marked disabled in the flow filter are dropped before parsing.
        // A datagram without an address has no source to filter on and is parsed directly.
        String source = datagram.getAddress() == null ? null : datagram.getAddress().getHostAddress().trim();
        if (source == null || ! FlowFilterProcessor.get().isDisabled(source))
        {
          FlowPacket packet = parser.createPacket(datagram);
          // A null or empty packet gives the consumer nothing.
          if (packet != null && ! packet.isEmpty())
          {
            consumer.process(packet);
          }
        }
      }
      catch (UdpParsingException ex)
      {
        // A parse failure is logged, and the rest of the batch is still processed.
        NetFlowContextPlugin.LOGGER.error("Error parsing Flow packet", ex);
      }
    }
  }

  private List<DatagramPacket> getNewDatagrams()
  {
    List<DatagramPacket> newDatagrams = new ArrayList<DatagramPacket>();
    synchronized (datagrams)
    {
      try
      {
        // datagrams queued while the previous batch was processed are taken without waiting
        if (datagrams.isEmpty())
        {
          // Returns on notify, interrupt or a spurious wakeup; the queue is drained below in every
          // case, and an empty list just sends run round again.
          datagrams.wait();
        }
      }
      catch (InterruptedException e)
      {
        NetFlowContextPlugin.LOGGER.debug(e);
      }
      while (! datagrams.isEmpty())
      {
        newDatagrams.add(datagrams.remove());
      }
    }
    return newDatagrams;
  }
}
